// Stand-in for the Facebook Android SDK's LoginManager: a plain sign-in, no network. Login
// succeeds only for the account handed in with setAccount; otherwise it is cancelled.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;

public class LoginManager {
    private static final int REQUEST_CODE = 64206;
    private static final LoginManager instance = new LoginManager();
    private static JSONObject account;
    private CallbackManager callbackManager;

    public static LoginManager getInstance() {
        return instance;
    }

    /** The Facebook account that can log in (tests, start command); id null = none. */
    public static void setAccount(String id, String email, String firstName, String lastName) {
        if (id == null) {
            account = null;
            return;
        }
        try {
            account = new JSONObject().put("id", id).put("email", email)
                    .put("first_name", firstName).put("last_name", lastName);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static JSONObject getAccount() {
        return account;
    }

    public void registerCallback(CallbackManager manager, final FacebookCallback<LoginResult> callback) {
        callbackManager = manager;
        manager.registerCallback(REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    callback.onSuccess(new LoginResult(AccessToken.getCurrentAccessToken()));
                } else {
                    callback.onCancel();
                }
            }
        });
    }

    /**
     * The fragment and permissions are ignored, and the result reaches the registered callback at
     * once without any login activity being started, as the SDK would.
     */
    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        logIn();
    }

    public void logInWithPublishPermissions(Fragment fragment, Collection<String> permissions) {
        logIn();
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private void logIn() {
        boolean ok = account != null;
        if (ok) {
            AccessToken.setCurrentAccessToken(new AccessToken(account.optString("id")));
        }
        if (callbackManager != null) {
            callbackManager.onActivityResult(REQUEST_CODE, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        }
    }
}
