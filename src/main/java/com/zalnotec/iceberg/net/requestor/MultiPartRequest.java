/*
 * Volley request that sends its parameters and an optional file as a multipart/form-data body and
 * hands the server's reply to the listener as a string. getBodyContentType announces the boundary
 * that getBody writes between parts, so both read the same field. Subclasses change only the file
 * part's field name through getFilePartName. The whole body, file included, is built in memory
 * before sending.
 */
package com.zalnotec.iceberg.net.requestor;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.util.Map;

//multipart/form-data request: each param as a text part, plus the file (profile avatar) when given
public class MultiPartRequest extends Request<String> {

    /**
     * Made once per request from the clock; the header and the body both read it, so they agree.
     */
    private final String boundary = "IcebergBoundary" + System.currentTimeMillis();
    private final Response.Listener<String> listener;
    private final File file;

    public MultiPartRequest(int method, String url, Response.Listener<String> listener,
                            Response.ErrorListener errorListener, File file) {
        super(method, url, errorListener);
        this.listener = listener;
        this.file = file;
    }

    //form field name of the file part
    protected String getFilePartName() {
        // Overridden by the add-event and key-moments requests, which use image and photo.
        return "avatar";
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            Map<String, String> params = getParams();
            if (params != null) {
                // Each text part is the dash-prefixed boundary, a Content-Disposition line naming
                // the field, a blank line, then the value, all CRLF-separated.
                for (Map.Entry<String, String> param : params.entrySet()) {
                    out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + param.getKey()
                            + "\"\r\n\r\n" + param.getValue() + "\r\n").getBytes("UTF-8"));
                }
            }
            if (file != null) {
                // Guessed from the file name's extension; an unknown or missing extension yields
                // null, and the part is then sent as application/octet-stream.
                String type = URLConnection.guessContentTypeFromName(file.getName());
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + getFilePartName()
                        + "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: "
                        + (type == null ? "application/octet-stream" : type) + "\r\n\r\n").getBytes("UTF-8"));
                InputStream in = new FileInputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    // Copies the file in 8 KB chunks until read returns -1 at end of file.
                    for (int n; (n = in.read(buffer)) > 0; )
                        out.write(buffer, 0, n);
                } finally {
                    in.close();
                }
                // CRLF ends the file data before the closing boundary line.
                out.write("\r\n".getBytes("UTF-8"));
            }
            // Closing boundary with trailing dashes; written even with no params and no file,
            // leaving a body of this one line.
            out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        } catch (IOException e) {
            // getBody may throw only AuthFailureError, so I/O failures such as an unreadable file
            // are rethrown unchecked.
            throw new RuntimeException("Unable to build the multipart body", e);
        }
        return out.toByteArray();
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            // Decodes with the charset named in the Content-Type header, or Volley's default when
            // none is given.
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            // An unsupported named charset falls back to the platform default.
            parsed = new String(response.data);
        }
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        listener.onResponse(response);
    }
}
