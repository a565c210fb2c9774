/*
 * Runs UniversalRestClient requests through Volley against a JDK HttpServer on a free local port.
 * The server's handler records the method, URI, content type and body of the last request, and
 * answers with the status and body last set by reply. run executes a request, idles the main
 * looper until a listener fires, and keeps either the bean or the three error strings. The tests
 * cover how server errors, non-JSON bodies and HTTP errors are reported, how a good body becomes a
 * bean, how form fields are encoded, and how a multipart upload is laid out.
 */
package com.zalnotec.iceberg.net.requestor.restclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.Request;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zalnotec.iceberg.net.requestor.beans.SignInJsonObject;
import com.zalnotec.iceberg.net.requestor.beans.UpdateProfileJsonObject;
import com.zalnotec.iceberg.net.requestor.beans.VolleyRequestData;
import com.zalnotec.iceberg.net.requestor.restclient.responseobjects.ResponseObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

//UniversalRestClient through Volley against a local server reached by the iceberg.server setting
@RunWith(RobolectricTestRunner.class)
public class UniversalRestClientTest {

    /**
     * Requests reach the local server only through the iceberg.server property; the recorded URIs
     * show that the /mobile-api path of this base is kept.
     */
    private static final String BASE = "https://www.service.example/mobile-api";

    private HttpServer server;
    /**
     * These fields are volatile because the handler reads and writes them on the server's thread
     * while the test thread sets and checks them.
     */
    private volatile int replyStatus;
    private volatile String replyBody;
    private volatile String requestMethod, requestUri, requestType;
    private volatile byte[] requestBody;

    // what the listener got: the bean, or the three error strings
    private boolean answered;
    /**
     * Written by the listener while the test thread idles the main looper, so these fields stay on
     * one thread.
     */
    private ResponseObject bean;
    private String[] error;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port; a backlog of 0 means the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requestMethod = exchange.getRequestMethod();
                requestUri = exchange.getRequestURI().toString();
                // getFirst gives null if the request has no Content-Type header.
                requestType = exchange.getRequestHeaders().getFirst("Content-Type");
                requestBody = readAll(exchange.getRequestBody());
                // reply must have been called before any request; otherwise replyBody is null and
                // the handler fails.
                byte[] out = replyBody.getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                // The length is the UTF-8 byte count, which is the exact body size the client
                // reads.
                exchange.sendResponseHeaders(replyStatus, out.length);
                OutputStream os = exchange.getResponseBody();
                os.write(out);
                os.close();
            }
        });
        server.start();
        // The client builds its URLs from this property.
        System.setProperty("iceberg.server", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        // Cleared so that later tests in the same JVM do not point at a stopped server.
        System.clearProperty("iceberg.server");
        server.stop(0);
    }

    @Test
    public void serverAndTransportErrorsReachTheErrorListener() throws Exception {
        // An error flag with a known tag is turned into a readable message, with the tag and the
        // server's message passed through second and third.
        reply(200, "{\"error\":true,\"tag\":\"invalid-username-or-password\",\"message\":\"Wrong password\"}");
        exec(Request.Method.POST, "/sign-in/", SignInJsonObject.class, null);
        assertArrayEquals(new String[]{"Invalid email or password.", "invalid-username-or-password", "Wrong password"}, error);

        // An unknown tag falls back to a generic message.
        reply(200, "{\"error\":true,\"tag\":\"no-such-tag\",\"message\":\"x\"}");
        exec(Request.Method.POST, "/sign-in/", SignInJsonObject.class, null);
        assertEquals("Internal Server Error", error[0]);

        // A plain-text fatal-error body, even with status 200, is reported as a procedure error.
        reply(200, "Fatal error in Service/User/Process line 12");
        exec(Request.Method.POST, "/sign-in/", SignInJsonObject.class, null);
        assertEquals("Server error in procedure", error[0]);

        // Any other body that is not JSON is reported as unreadable.
        reply(200, "<html>not json</html>");
        exec(Request.Method.POST, "/sign-in/", SignInJsonObject.class, null);
        assertEquals("Unable to read response", error[0]);

        // A non-2xx status is reported with its code, even when the body is valid JSON.
        reply(500, "{}");
        exec(Request.Method.GET, "/profiles/1/?t=tok", SignInJsonObject.class, null);
        assertEquals("Error response 500", error[0]);
    }

    @Test
    public void goodBodyBecomesTheNamedBeanAndFormParamsAreSent() throws Exception {
        // Unknown keys ("unknown", "extra") must not break parsing, and the nested city and
        // weather objects must be filled.
        reply(200, "{\"error\":false,\"tag\":\"ok\",\"unknown\":{\"a\":1},\"data\":{\"id\":7,\"accessToken\":\"tok7\","
                + "\"nickname\":\"Ann\",\"sq\":\"4.50\",\"extra\":[1,2],\"city\":{\"id\":3,\"label\":\"Oslo\","
                + "\"weather\":{\"temperature\":\"12\",\"weather\":\"Rain\"}}}}");
        // The same key is added twice, to check that repeated form fields are all sent.
        VolleyRequestData data = exec(Request.Method.POST, "/sign-in/?t=abc", SignInJsonObject.class, new String[][]{
                {"email", "ann@mail.example"}, {"chatLines[]", "1"}, {"chatLines[]", "2"}});

        assertNull(error);
        SignInJsonObject signIn = (SignInJsonObject) bean;
        assertEquals(7, signIn.data.id);
        assertEquals("tok7", signIn.data.accessToken);
        assertEquals("Ann", signIn.data.nickname);
        assertEquals("Oslo", signIn.data.city.label);
        assertEquals("Rain", signIn.data.city.weather.weather);
        assertEquals("POST", requestMethod);
        assertEquals("/mobile-api/sign-in/?t=abc", requestUri);
        // Fields are sent in the order they were added, with '@' encoded as %40 and brackets as
        // %5B%5D.
        assertEquals("email=ann%40mail.example&chatLines%5B%5D=1&chatLines%5B%5D=2", new String(requestBody, "UTF-8"));
        // Each key keeps a list of values, so putAttribute adds a value instead of replacing the
        // previous one.
        assertEquals(2, data.getAttributes().get("chatLines[]").size());

        reply(200, "{\"error\":false}");
        // With no bean class given, the success listener still fires, with null.
        exec(Request.Method.DELETE, "/users/7/block/9/?t=abc", null, null);
        assertTrue(answered);
        assertNull(bean);
        assertNull(error);
        assertEquals("DELETE", requestMethod);
    }

    @Test
    public void multipartRequestCarriesTextPartsAndTheFile() throws Exception {
        File photo = File.createTempFile("avatar", ".jpg");
        FileOutputStream fos = new FileOutputStream(photo);
        // The file content is arbitrary bytes that include 0xFF, so the check below shows that the
        // file bytes arrive unchanged.
        fos.write(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9});
        fos.close();
        // Here the id arrives as the string "7".
        reply(200, "{\"error\":false,\"data\":{\"id\":\"7\",\"nickname\":\"Annie\",\"city\":{\"id\":3,\"label\":\"Oslo\"}}}");

        // Built directly with empty headers, unlike exec, which uses the default headers.
        VolleyRequestData data = new VolleyRequestData(BASE, "/users/7/?t=abc", Request.Method.POST,
                VolleyRequestData.getEmptyVolleyHeaders(), UpdateProfileJsonObject.class);
        data.putAttribute("nickname", "Annie");
        data.putAttribute("about", "Hi there");
        run(data, photo);

        assertNull(error);
        assertEquals("Annie", ((UpdateProfileJsonObject) bean).data.nickname);
        assertEquals("Oslo", ((UpdateProfileJsonObject) bean).data.city.label);
        assertEquals("/mobile-api/users/7/?t=abc", requestUri);
        assertTrue(requestType, requestType.startsWith("multipart/form-data; boundary="));
        // The boundary is taken after the first '='; this works because the header has no other
        // '=' before it.
        String boundary = requestType.substring(requestType.indexOf('=') + 1);
        // ISO-8859-1 maps each byte to exactly one char, so the binary file bytes can be matched
        // as text.
        String body = new String(requestBody, "ISO-8859-1");
        assertTrue(body, body.contains("--" + boundary + "\r\nContent-Disposition: form-data; name=\"nickname\"\r\n\r\nAnnie\r\n"));
        assertTrue(body, body.contains("name=\"about\"\r\n\r\nHi there\r\n"));
        // The file part is named avatar, carries the temp file's name and has the image/jpeg type.
        assertTrue(body, body.contains("name=\"avatar\"; filename=\"" + photo.getName() + "\"\r\nContent-Type: image/jpeg\r\n\r\n"
                + new String(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9}, "ISO-8859-1") + "\r\n"));
        // The body ends with the closing boundary marker.
        assertTrue(body, body.endsWith("--" + boundary + "--\r\n"));
        photo.delete();
    }

    private void reply(int status, String body) {
        replyStatus = status;
        replyBody = body;
    }

    /**
     * Builds a request with the default headers and optional form fields. The data is returned so
     * a test can inspect its attributes.
     */
    private VolleyRequestData exec(int method, String path, Class<? extends ResponseObject> cls, String[][] params)
            throws InterruptedException {
        VolleyRequestData data = new VolleyRequestData(BASE, path, method, VolleyRequestData.getDefaultVolleyHeaders(), cls);
        if (params != null)
            for (String[] p : params)
                data.putAttribute(p[0], p[1]);
        run(data, null);
        return data;
    }

    // runs the request (multipart when a file is given) and idles the main looper until the listener fired
    private void run(VolleyRequestData data, File file) throws InterruptedException {
        // Reset so that the answer from an earlier request in the same test is not mistaken for
        // this one.
        answered = false;
        bean = null;
        error = null;
        UniversalRestClient client = new UniversalRestClient(RuntimeEnvironment.getApplication());
        client.setVolleyRequestData(data);
        client.setVolleyResponseListener(new VolleyResponseListener() {
            @Override
            public <T extends ResponseObject> void onResponseListener(T responseObject) {
                answered = true;
                bean = responseObject;
            }

            @Override
            public void onResponseErrorListener(String message, String tagSry, String detailSrv) {
                answered = true;
                error = new String[]{message, tagSry, detailSrv};
            }
        });
        if (file == null)
            client.exec();
        else
            client.execWithFile(file);
        // Waits up to 10 s. Each pass idles the main looper, where Volley delivers its result,
        // then sleeps 10 ms so the network threads can progress.
        long end = System.currentTimeMillis() + 10000;
        while (!answered && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // If no listener fired, the test fails and names the request path.
        assertTrue("no answer from " + data.getRequestPrefixPath(), answered);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Stops at the end of the stream, when read returns -1.
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
