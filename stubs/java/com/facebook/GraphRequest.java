// Stand-in for the Facebook Android SDK's GraphRequest: the "me" request answers, on the main
// thread, with the requested fields of the account handed to LoginManager.setAccount.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.login.LoginManager;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(me(), new GraphResponse());
            }
        });
    }

    private JSONObject me() {
        JSONObject me = new JSONObject();
        JSONObject account = LoginManager.getAccount();
        if (accessToken == null || account == null || !account.optString("id").equals(accessToken.getUserId())) {
            // A missing token or a mismatched account yields an empty object here, where the SDK's
            // request would carry an error in its response and a null object.
            return me;
        }
        // Without a fields parameter this answers with id, email and both names, while the Graph
        // API by default returns only id and name.
        String fields = parameters.getString("fields", "id,email,first_name,last_name");
        try {
            for (String field : fields.split(",")) {
                if (account.has(field)) {
                    me.put(field, account.get(field));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return me;
    }
}
