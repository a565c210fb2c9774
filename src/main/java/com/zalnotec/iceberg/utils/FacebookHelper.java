/*
 * Wraps the Facebook SDK for login, profile fetch, publish-permission login and link sharing. init
 * must run first: it sets up the SDK and creates the static CallbackManager. setLoginButton, login
 * and share all register their callbacks with that manager, so before init they pass null.
 * setLoginButton either waits for a login or, when a token already exists, fetches the profile on
 * click. Both paths send a Graph "me" request, and getUser turns its JSON into a FacebookUser for
 * the listener.
 */
package com.zalnotec.iceberg.utils;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookHelper {
    private static final String PERMISSION_EMAIL = "email";
    private static final String PERMISSION_PUBLISH = "publish_actions";

    /**
     * Shared by all methods and replaced on every init call, so callbacks registered before a
     * later init stay on the older manager.
     */
    private static CallbackManager fbManager;

    /**
     * Initialises the SDK only if it is not yet initialised, but always returns a new
     * CallbackManager that becomes the shared one.
     */
    public static CallbackManager init(Activity c) {
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(c);
        }

        return fbManager = CallbackManager.Factory.create();
    }

    public static LoginButton setLoginButton(LoginButton fbLogin, final OnUserInfoFetchedListener listener, Fragment fragment) {
        if (fragment != null) {
            fbLogin.setFragment(fragment);
        }
        // With no current token, the button is set up for a normal login that asks for email read
        // permission. The profile is fetched once that login succeeds.
        if (AccessToken.getCurrentAccessToken() == null) {
            fbLogin.setReadPermissions(PERMISSION_EMAIL);
            fbLogin.registerCallback(fbManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    // Without a listener nothing is fetched, since the profile would have no
                    // receiver.
                    if (listener != null) {
                        GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                listener.onUserInfoFetched(getUser(object));
                            }
                        });
                        Bundle parameters = new Bundle();
                        String coma = ",";
                        // Limits the Graph response to four fields, giving the value
                        // "id,email,first_name,last_name".
                        parameters.putString("fields", FacebookUser.JSON_ID + coma + FacebookUser.JSON_EMAIL + coma + FacebookUser.JSON_FIRST_NAME + coma + FacebookUser.JSON_LAST_NAME);
                        request.setParameters(parameters);
                        // The call returns at once; the listener is called from onCompleted when
                        // the response arrives.
                        request.executeAsync();
                    }
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onError(FacebookException e) {
                    e.printStackTrace();
                }
            });
        } else {
            // With a token already present, no login callback is registered. Instead, a click
            // fetches the profile straight away with the existing token.
            fbLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                listener.onUserInfoFetched(getUser(object));
                            }
                        });
                        Bundle parameters = new Bundle();
                        String coma = ",";
                        parameters.putString("fields", FacebookUser.JSON_ID + coma + FacebookUser.JSON_EMAIL + coma + FacebookUser.JSON_FIRST_NAME + coma + FacebookUser.JSON_LAST_NAME);
                        request.setParameters(parameters);
                        request.executeAsync();
                    }
                }
            });
        }
        return fbLogin;
    }

    private static FacebookUser getUser(JSONObject json) {
        // A null object reaches the listener as a null user.
        if (json == null) { // the request failed
            return null;
        }
        FacebookUser user = new FacebookUser();
        try {
            user.eMail = json.optString(FacebookUser.JSON_EMAIL, null); // not given without the email permission
            // getString throws when a field is absent. The catch then leaves this field and the
            // later ones null, and the partly filled user is still returned. The email is read
            // first with optString, so a missing email never stops the rest.
            user.id = json.getString(FacebookUser.JSON_ID);
            user.fName = json.getString(FacebookUser.JSON_FIRST_NAME);
            user.lName = json.getString(FacebookUser.JSON_LAST_NAME);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return user;
    }

    /**
     * @param l - OnContinueListener.onContinue() will be run in case of success.
     */
    public static void login(Fragment f, final OnContinueListener l) {
        // Registers on the LoginManager singleton with the shared manager before the login starts,
        // so this login's result reaches the callback. Cancel and error never call the listener.
        LoginManager.getInstance().registerCallback(fbManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                if (l != null) {
                    l.onContinue();
                }
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException e) {
                e.printStackTrace();
            }
        });
        // Requests only the publish permission, with no read permissions.
        LoginManager.getInstance().logInWithPublishPermissions(f, Arrays.asList(PERMISSION_PUBLISH));
    }

    public static void logout() {
        LoginManager.getInstance().logOut();
    }

    /**
     * On success, shows a short toast in the fragment's activity. Cancel does nothing and errors
     * are only printed.
     */
    public static void share(final Fragment f, String title, String description, String link) {
        ShareDialog shareDialog = new ShareDialog(f);
        shareDialog.registerCallback(fbManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                Toast.makeText(f.getActivity(), "You shared this post", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException e) {
                e.printStackTrace();
            }
        });
        shareDialog.show(composeContent(title, description, link));
    }

    /**
     * Builds link content from the three strings, parsing link into a Uri for the content URL.
     */
    private static ShareLinkContent composeContent(String title, String description, String link) {
        return new ShareLinkContent.Builder()
                .setContentDescription(description)
                .setContentTitle(title)
                .setContentUrl(Uri.parse(link))
                .build();
    }

    /**
     * Filled by getUser. The JSON_ constants serve both as the Graph field names requested and as
     * the keys read back.
     */
    public static class FacebookUser {
        public static final String JSON_ID = "id";
        public static final String JSON_EMAIL = "email";
        public static final String JSON_LAST_NAME = "last_name";
        public static final String JSON_FIRST_NAME = "first_name";

        public String eMail;
        public String id;
        public String fName;
        public String lName;
    }

    /**
     * Receives null when the Graph request returned no object.
     */
    public interface OnUserInfoFetchedListener {
        public void onUserInfoFetched(FacebookUser u);
    }

    public interface OnContinueListener {
        public void onContinue();
    }
}
