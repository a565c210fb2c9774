// Stand-in for the Facebook Android SDK's AccessToken: the token of the signed-in account.
package com.facebook;

public class AccessToken {
    private static AccessToken current;
    private final String userId;

    public AccessToken(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        // The token is kept only in memory here; the SDK also persists it.
        current = token;
    }
}
