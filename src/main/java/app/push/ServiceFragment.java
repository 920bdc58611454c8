package app.push;

import android.os.Bundle;

import app.common.ServiceClient;

import com.galvonex.prepaidcard.MainActivity;

/**
 * A service page: the named service of the SSO site, opened as a web page with the SPA cache
 * version that MainActivity fetched at start.
 */
public class ServiceFragment extends WebFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        arguments.putString("FragmentURL", ServiceClient.getInstance().getEndpointUrl(ServiceClient.SSO_URL, mainActivity)
                + arguments.getString("FragmentServiceName") + "?ver=" + mainActivity.spaVersion);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        MainActivity.currentPage = 1013;
    }
}
