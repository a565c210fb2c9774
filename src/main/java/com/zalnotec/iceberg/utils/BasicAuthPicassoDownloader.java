package com.zalnotec.iceberg.utils;

import android.content.Context;
import android.net.Uri;

import com.squareup.picasso.UrlConnectionDownloader;
import com.zalnotec.iceberg.net.requestor.beans.VolleyRequestData;

import java.io.IOException;
import java.net.HttpURLConnection;

/** Picasso downloader that sends the same Basic Authorization header as the REST calls. */
public class BasicAuthPicassoDownloader extends UrlConnectionDownloader {

    public BasicAuthPicassoDownloader(Context context) {
        super(context);
    }

    @Override
    protected HttpURLConnection openConnection(Uri path) throws IOException {
        // Keeps the base class's connection setup and only adds the header. The header is read
        // again for every image, so a changed value applies to the next load.
        HttpURLConnection connection = super.openConnection(path);
        // trimmed: Base64.DEFAULT ends the header value with a line break
        connection.setRequestProperty("Authorization", VolleyRequestData.getDefaultVolleyHeaders().get("Authorization").trim());
        return connection;
    }
}
