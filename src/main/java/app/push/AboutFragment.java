/*
 * Builds the about page from its layout, fills in the app name and a version line formatted from
 * the installed package's version name, and retitles the host activity each time the page starts.
 */
package app.push;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvonex.prepaidcard.R;

/**
 * Shows the app's name and its installed version.
 */
public class AboutFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_about, null);
        String versionName = "";
        try {
            // Any failure of the package lookup leaves versionName empty, so the version line is
            // still formatted, just with an empty value.
            versionName = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0).versionName;
        } catch (Exception e) {
        }
        ((TextView) v.findViewById(R.id.about_app_name)).setText(R.string.app_name);
        ((TextView) v.findViewById(R.id.about_version)).setText(getResources().getString(R.string.text_version, versionName));
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        mainActivity.setTitle(getResources().getString(R.string.title_about));
    }
}
