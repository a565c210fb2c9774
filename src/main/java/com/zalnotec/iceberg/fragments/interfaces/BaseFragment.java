package com.zalnotec.iceberg.fragments.interfaces;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/** Base of the main screen's fragments. */
public class BaseFragment extends Fragment {

    /** The hosting activity (MainActivity). */
    public FragmentActivity getMainActivity() {
        return getActivity();
    }
}
