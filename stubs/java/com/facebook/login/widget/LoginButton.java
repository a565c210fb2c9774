// Stand-in for the Facebook Android SDK's LoginButton: a Button whose click logs in through
// LoginManager and delivers the result to the callback registered on it.
package com.facebook.login.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class LoginButton extends Button {
    private Fragment fragment;
    private List<String> permissions = Collections.emptyList();
    private CallbackManager callbackManager;
    private FacebookCallback<LoginResult> callback;
    private OnClickListener externalListener;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a registered callback a click does not log in here, whereas the SDK's
                // button starts the login regardless.
                if (callback != null) {
                    LoginManager.getInstance().registerCallback(callbackManager, callback);
                    LoginManager.getInstance().logInWithReadPermissions(fragment, permissions);
                }
                if (externalListener != null) {
                    externalListener.onClick(v);
                }
            }
        });
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public void setReadPermissions(String... permissions) {
        this.permissions = Arrays.asList(permissions);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callbackManager = callbackManager;
        this.callback = callback;
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        externalListener = listener;
    }
}
