package com.zalnotec.iceberg.fragments.interfaces;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/** Base of the main screen's fragments. */
public class BaseFragment extends Fragment {

    private FragmentActivity mainActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // getActivity() returns null once detached, but this field keeps the last activity.
        mainActivity = getActivity();
    }

    /** The activity (MainActivity) the fragment was attached to; kept for replies that come back after it left. */
    public FragmentActivity getMainActivity() {
        return mainActivity;
    }
}
