// Stand-in for the Facebook Android SDK's ShareDialog: records what it was asked to share
// (getLastShared) and reports success to the callback registered on it.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    private static final int REQUEST_CODE = 64207;
    private static ShareLinkContent lastShared;
    private CallbackManager callbackManager;

    public ShareDialog(Fragment fragment) {
    }

    public static ShareLinkContent getLastShared() {
        return lastShared;
    }

    public void registerCallback(CallbackManager manager, final FacebookCallback<Sharer.Result> callback) {
        callbackManager = manager;
        manager.registerCallback(REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    callback.onSuccess(new Sharer.Result());
                } else {
                    callback.onCancel();
                }
            }
        });
    }

    /**
     * No dialog is shown: the content is kept for getLastShared and success is reported at once,
     * where the SDK's dialog lets the user post or cancel.
     */
    public void show(ShareLinkContent content) {
        lastShared = content;
        if (callbackManager != null) {
            callbackManager.onActivityResult(REQUEST_CODE, Activity.RESULT_OK, null);
        }
    }
}
