package app.push;

import android.app.Fragment;
import android.content.Context;
import android.view.View;

import com.galvonex.prepaidcard.MainActivity;

/**
 * Base of the pages that MainActivity hosts. mainActivity is the hosting activity, set on attach.
 */
public class BaseFragment extends Fragment {

    protected MainActivity mainActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mainActivity = (MainActivity) context;
    }

    public final View findViewByResId(int id) {
        return getActivity().findViewById(id);
    }
}
