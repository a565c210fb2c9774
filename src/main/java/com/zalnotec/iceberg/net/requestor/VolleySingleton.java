package com.zalnotec.iceberg.net.requestor;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

//the app's one request queue; the system property iceberg.server redirects every request to that server
public class VolleySingleton {

    private static VolleySingleton instance;
    private final Context context;
    private final RequestQueue requestQueue;

    private VolleySingleton(Context context) {
        this.context = context;
        requestQueue = Volley.newRequestQueue(context, new HurlStack(new HurlStack.UrlRewriter() {
            @Override
            public String rewriteUrl(String originalUrl) {
                // The property is read each time a request is performed, so changing it takes
                // effect without building a new queue.
                return rewrite(originalUrl, System.getProperty("iceberg.server"));
            }
        }));
    }

    //a new application (as in each Robolectric test) gets a new queue; the one before is not stopped,
    //so requests it holds still get their replies when a caller of another application switches queues
    public static synchronized VolleySingleton getInstance(Context context) {
        // The application context is kept, so a static instance never holds on to an Activity
        // passed in.
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new VolleySingleton(app);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }

    //replaces scheme and host of the url by the server's, keeps path and query
    static String rewrite(String url, String server) {
        int start = url.indexOf("://");
        // With no property, an empty one, or a url without "://", the url is returned unchanged.
        if (server == null || server.isEmpty() || start < 0)
            return url;
        int path = start + 3;
        while (path < url.length() && "/?#".indexOf(url.charAt(path)) < 0)
            path++;
        // One trailing slash of the server is dropped, because the kept part starts with "/", "?"
        // or "#".
        return (server.endsWith("/") ? server.substring(0, server.length() - 1) : server) + url.substring(path);
    }
}
