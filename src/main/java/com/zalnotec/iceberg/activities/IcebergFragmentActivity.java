package com.zalnotec.iceberg.activities;

import android.support.v4.app.FragmentActivity;

import com.zalnotec.iceberg.events.ShowProgressEvent;
import com.zalnotec.iceberg.events.SignOutEvent;
import com.zalnotec.iceberg.utils.WebUtils;

import de.greenrobot.event.EventBus;
import galdabex.LoadingDialog;

/**
 * Base activity: while started it is registered (sticky) on EventBus, shows the shared
 * progress dialog on ShowProgressEvent and signs out on SignOutEvent.
 */
public class IcebergFragmentActivity extends FragmentActivity {

    private LoadingDialog loadingDialog;

    @Override
    protected void onStart() {
        super.onStart();
        // fragments may have registered this activity already (onActivityResult)
        if (!EventBus.getDefault().isRegistered(this)) {
            // registerSticky immediately delivers the latest sticky ShowProgressEvent, including
            // one posted during onCreate.
            EventBus.getDefault().registerSticky(this);
        }
    }

    @Override
    protected void onStop() {
        // While stopped the activity gets no events, and the dialog is not left over a hidden
        // screen.
        EventBus.getDefault().unregister(this);
        hideProgress();
        super.onStop();
    }

    public void onEventMainThread(ShowProgressEvent event) {
        if (event.isShow()) {
            // Created lazily, once per activity.
            if (loadingDialog == null) loadingDialog = LoadingDialog.createDialog(this);
            // Never shows the dialog on a finishing activity, whose window may be going away.
            if (!loadingDialog.isShowing() && !isFinishing()) loadingDialog.show();
        } else {
            hideProgress();
            // a delivered "hide" is not kept for the next screen
            EventBus.getDefault().removeStickyEvent(event);
        }
    }

    public void onEventMainThread(SignOutEvent event) {
        WebUtils.logOut(this);
    }

    private void hideProgress() {
        if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
    }
}
