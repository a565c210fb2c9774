/*
 * Shows the landing page's sign-up and sign-in buttons and passes each click's view id to the host
 * activity, which must implement OnFragmentInteractionListener. It also implements the page-change
 * callback and uses it to hide the soft keyboard.
 */
package com.zalnotec.iceberg.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.zalnotec.iceberg.R;
import com.zalnotec.iceberg.interfaces.OnFragmentInteractionListener;
import com.zalnotec.iceberg.interfaces.OnLandingActivityStateListener;

// Middle page of the landing pager: "Sign up" / "Sign in" buttons that move the pager.
public class LandingPageFragment extends Fragment implements OnLandingActivityStateListener, View.OnClickListener {

    /**
     * Kept so the page-change callback has a window token for hiding the keyboard.
     */
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_landing_page, container, false);
        rootView.findViewById(R.id.btn_sign_up_landing_page_fragment).setOnClickListener(this);
        rootView.findViewById(R.id.btn_sign_in_landing_page_fragment).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onPageChangeListener() {
        // back from a sign in/up form: put the keyboard away
        if (getActivity() != null && rootView != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        }
    }

    /**
     * Passes the button's view id so the activity can tell sign-up from sign-in; a host that lacks
     * the listener interface makes the cast throw.
     */
    @Override
    public void onClick(View v) {
        ((OnFragmentInteractionListener) getActivity()).onFragmentInteraction(v.getId());
    }
}
