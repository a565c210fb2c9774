package com.zalnotec.iceberg.net.requestor;

import com.android.volley.Response;

import java.io.File;

//multipart request whose file part is the event image ("image")
public class MultiPartRequestAddEvent extends MultiPartRequest {

    public MultiPartRequestAddEvent(int method, String url, Response.Listener<String> listener,
            Response.ErrorListener errorListener, File file) {
        super(method, url, listener, errorListener, file);
    }

    @Override
    protected String getFilePartName() {
        // Only the field name differs; the body layout is MultiPartRequest's.
        return "image";
    }
}
