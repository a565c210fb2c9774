/*
 * Sends one HTTP request described by the stored VolleyRequestData through the shared Volley queue
 * and reports the outcome to the stored VolleyResponseListener. Callers must set both before
 * calling exec or one of the three file-upload variants. Each variant builds a request whose URL
 * is the base URL plus the prefix path, whose headers fall back to defaults, and whose fields come
 * from the request attributes. A successful body is first scanned as text for two error markers
 * and only then parsed into the configured response class; transport failures become a short
 * message that includes the HTTP status when there is one.
 */
package com.zalnotec.iceberg.net.requestor.restclient;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.zalnotec.iceberg.net.requestor.MultiPartRequest;
import com.zalnotec.iceberg.net.requestor.MultiPartRequestAddEvent;
import com.zalnotec.iceberg.net.requestor.MultiPartRequestKeyMoments;
import com.zalnotec.iceberg.net.requestor.VolleySingleton;
import com.zalnotec.iceberg.net.requestor.beans.VolleyRequestData;
import com.zalnotec.iceberg.net.requestor.maps.MultiHttpParams;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UniversalRestClient
{

    /**
     * Matched as a plain substring, so spacing matters: a body containing "error":true takes the
     * server-error path, while one containing "error": true with a space does not match and goes
     * on to the next check.
     */
    private static final String REGEX_ERROR_STR = "\"error\":true";
    /**
     * Any body containing this text anywhere is reported as a generic procedure error, but only
     * when REGEX_ERROR_STR did not match first.
     */
    private static final String REGEX_ERROR_STR2 = "Service/User/Process";
    private String TAG = getClass().getSimpleName();
    /**
     * Used only to reach the shared request queue through VolleySingleton.getInstance.
     */
    private Context context;
    /**
     * Read when Volley invokes the callbacks and overrides below, not captured at queue time, so
     * replacing it after an exec call but before the request runs changes the headers, parameters
     * and response class that request uses.
     */
    private VolleyRequestData volleyRequestData;
    /**
     * Must be set before any exec variant runs; every response and error path calls it without a
     * null check.
     */
    private VolleyResponseListener volleyResponseListener;
    /**
     * Assigned from the built request just before queueing and read later in onResponse, so when
     * calls overlap the response log shows the most recently queued URL.
     */
    private String logUrl;
    /**
     * Created anew for each body that matches REGEX_ERROR_STR, so the error callback can take its
     * info text from that same body.
     */
    private VolleyExceptionHandler volleyExceptionHandler;

    /**
     * Конструктор класса
     * @param context - контекст приложения
     */
    public UniversalRestClient(Context context)
    {
        this.context = context;
    }

    /**
     * Задать исходные параметры
     * @param volleyRequestData - параметры запроса
     */
    public void setVolleyRequestData(VolleyRequestData volleyRequestData)
    {
        this.volleyRequestData = volleyRequestData;
    }

    /**
     * Установить колбек для получения ответа сервера
     * @param volleyResponseListener
     */
    public void setVolleyResponseListener(VolleyResponseListener volleyResponseListener)
    {
        this.volleyResponseListener = volleyResponseListener;
    }

    /**
     * Выполнить созданный в VolleyRequestData запрос
     * @param f - передаваемый файл
     */
    public void execWithFile(File f)
    {
        // A stored method type of -2 is replaced with the default from VolleyRequestData, and the
        // new value is written back, so later calls on the same data object see the default as
        // well.
        if (volleyRequestData.getRequestMethodType() == -2)
            volleyRequestData.setRequestMethodType(VolleyRequestData.getDefaultRequestMethodType());

        // The URL is a plain concatenation with no separator inserted: a base of "a/" and a prefix
        // of "b" give "a/b", while "a" and "b" give "ab".
        MultiPartRequest sr = new MultiPartRequest(volleyRequestData.getRequestMethodType(),
                (volleyRequestData.getBaseUrl() + volleyRequestData.getRequestPrefixPath()),
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        Log.d(TAG, logUrl + " onResponse: " + response);
                        // Order of checks: the "error":true marker wins first, then the procedure
                        // marker, and only a body with neither is parsed. A null response skips
                        // both checks and goes straight to parsing.
                        if ((response != null) && (response.indexOf(UniversalRestClient.REGEX_ERROR_STR) != -1))
                        {
                            volleyExceptionHandler = new VolleyExceptionHandler(response);
                            // Unlike exec, the file variants pass only the resolved info text and
                            // leave the tag and detail arguments as empty strings.
                            volleyResponseListener.onResponseErrorListener(
                                    volleyExceptionHandler.getExceptionInfo(), "",  "");
                        }
                        else if ((response != null) && (response.indexOf(UniversalRestClient.REGEX_ERROR_STR2) !=
                                                        -1))
                            volleyResponseListener.onResponseErrorListener("Server error in procedure", "", "");

                        else
                        {
                            try
                            {
                                // A raw Class is used because the listener's generic method
                                // accepts any ResponseObject subtype; when no class is configured,
                                // the listener receives null instead of a parsed object.
                                Class jsonResponseObjectClass = volleyRequestData.getJsonResponseObjectClass();

                                if (jsonResponseObjectClass != null)
                                {
                                    volleyResponseListener.onResponseListener(new JsonResponseParser().createObjectFromJson(
                                            response, jsonResponseObjectClass));
                                }
                                else
                                    volleyResponseListener.onResponseListener(null);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                                // Exceptions from parsing, and also from the listener's own
                                // onResponseListener because it runs inside this try, are reported
                                // here as "Unable to read response".
                                volleyResponseListener.onResponseErrorListener("Unable to read response", "", "");
                            }
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        Log.e(TAG, "onErrorResponse error: " + error.getClass().getName());
                        String errorMsg = "Connection problems";
                        try
                        {
                            // networkResponse is absent when there was no HTTP reply, for example
                            // on a timeout or with no connection. The resulting exception is
                            // swallowed, so the message stays "Connection problems"; a reply with
                            // status 404 gives "Error response 404".
                            int statusCode = error.networkResponse.statusCode;
                            if (statusCode != 0)
                                errorMsg = "Error response " + statusCode;
                        }
                        catch (Exception ex)
                        {
                        }
                        volleyResponseListener.onResponseErrorListener(errorMsg, "",  "");
                    }
                },
                f
        )
        {
            @Override
            protected Map<String, String> getParams()
            {
                // Flattens the multi-valued attributes to one value per key, sending only the
                // first value: {id:[5,6], tag:[]} becomes {id:"5", tag:""}, and a null list also
                // maps to an empty string.
                Map<String, String> map = new HashMap<>();

                // A null attribute map yields an empty map, not null.
                MultiHttpParams attr = volleyRequestData.getAttributes();
                if (attr != null)
                {
                    for (Map.Entry<String, List<String>> item : attr.entrySet()) {
                        String value = "";
                        List<String> itemParamList = item.getValue();
                        if (itemParamList != null)
                        {
                            if (!itemParamList.isEmpty())
                            {
                                value = itemParamList.get(0);
                            }
                        }
                        map.put(item.getKey(), value);
                    }
                }

                if (map == null)
                    new NullPointerException("Attributes can't be null. Please use 'putAttribute' in " +
                            "VolleyRequestData instance for add attributes in request body");
                return map;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                // Headers set on the request replace the defaults entirely rather than being
                // merged with them; the defaults are used only when none were set.
                Map<String, String> map = volleyRequestData.getRequestHeaders();
                if (map == null)
                    map = VolleyRequestData.getDefaultVolleyHeaders();
                return map;
            }
        };

        // Add the request to the RequestQueue.
        logUrl = sr.getUrl();
        // logUrl was assigned just above, before logging and queueing, so this log line and the
        // later onResponse log both use the final URL of the built request.
        logParams(volleyRequestData.getAttributes());
        // Queueing is the last step, so every field the callbacks read is already set before
        // Volley can deliver a response.
        VolleySingleton.getInstance(context).addToRequestQueue(sr);
    }

    /**
     * Выполнить созданный в VolleyRequestData запрос
     * @param f - передаваемый файл
     */
    public void execWithKeyMomentPhoto(File f)
    {
        // Same flow as execWithFile; only the request class differs, MultiPartRequestKeyMoments,
        // and it receives the same file argument.
        if (volleyRequestData.getRequestMethodType() == -2)
            volleyRequestData.setRequestMethodType(VolleyRequestData.getDefaultRequestMethodType());

        MultiPartRequestKeyMoments sr = new MultiPartRequestKeyMoments(volleyRequestData.getRequestMethodType(),
                (volleyRequestData.getBaseUrl() + volleyRequestData.getRequestPrefixPath()),
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        Log.d(TAG, logUrl + " onResponse: " + response);
                        // Same classification order as in execWithFile: the error marker first,
                        // then the procedure marker, then parsing.
                        if ((response != null) && (response.indexOf(UniversalRestClient.REGEX_ERROR_STR) != -1))
                        {
                            volleyExceptionHandler = new VolleyExceptionHandler(response);
                            // As in the other file variants, the tag and detail arguments are
                            // empty strings.
                            volleyResponseListener.onResponseErrorListener(
                                    volleyExceptionHandler.getExceptionInfo(), "",  "");
                        }
                        else if ((response != null) && (response.indexOf(UniversalRestClient.REGEX_ERROR_STR2) !=
                                -1))
                            volleyResponseListener.onResponseErrorListener("Server error in procedure", "", "");

                        else
                        {
                            try
                            {
                                Class jsonResponseObjectClass = volleyRequestData.getJsonResponseObjectClass();

                                if (jsonResponseObjectClass != null)
                                {
                                    volleyResponseListener.onResponseListener(new JsonResponseParser().createObjectFromJson(
                                            response, jsonResponseObjectClass));
                                }
                                else
                                    volleyResponseListener.onResponseListener(null);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                                volleyResponseListener.onResponseErrorListener("Unable to read response", "", "");
                            }
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        Log.e(TAG, "onErrorResponse error: " + error.getClass().getName());
                        String errorMsg = "Connection problems";
                        try
                        {
                            // A missing networkResponse leaves "Connection problems", as in
                            // execWithFile.
                            int statusCode = error.networkResponse.statusCode;
                            if (statusCode != 0)
                                errorMsg = "Error response " + statusCode;
                        }
                        catch (Exception ex)
                        {
                        }
                        volleyResponseListener.onResponseErrorListener(errorMsg, "",  "");
                    }
                },
                f
        )
        {
            @Override
            protected Map<String, String> getParams()
            {
                // Sends only the first value of each attribute key, with an empty string for a
                // null or empty list.
                Map<String, String> map = new HashMap<>();

                MultiHttpParams attr = volleyRequestData.getAttributes();
                if (attr != null)
                {
                    for (Map.Entry<String, List<String>> item : attr.entrySet()) {
                        String value = "";
                        List<String> itemParamList = item.getValue();
                        if (itemParamList != null)
                        {
                            if (!itemParamList.isEmpty())
                            {
                                value = itemParamList.get(0);
                            }
                        }
                        map.put(item.getKey(), value);
                    }
                }

                if (map == null)
                    new NullPointerException("Attributes can't be null. Please use 'putAttribute' in " +
                            "VolleyRequestData instance for add attributes in request body");
                return map;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                // Headers set on the request fully replace the defaults.
                Map<String, String> map = volleyRequestData.getRequestHeaders();
                if (map == null)
                    map = VolleyRequestData.getDefaultVolleyHeaders();
                return map;
            }
        };

        // Add the request to the RequestQueue.
        logUrl = sr.getUrl();
        logParams(volleyRequestData.getAttributes());
        VolleySingleton.getInstance(context).addToRequestQueue(sr);
    }

    /**
     * Выполнить созданный в VolleyRequestData запрос
     * @param f - передаваемый файл
     */
    public void execWithEventImage(File f)
    {
        // Same flow as execWithFile, but the request is built with MultiPartRequestAddEvent.
        if (volleyRequestData.getRequestMethodType() == -2)
            volleyRequestData.setRequestMethodType(VolleyRequestData.getDefaultRequestMethodType());

        MultiPartRequestAddEvent sr = new MultiPartRequestAddEvent(volleyRequestData.getRequestMethodType(),
                (volleyRequestData.getBaseUrl() + volleyRequestData.getRequestPrefixPath()),
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        Log.d(TAG, logUrl + " onResponse: " + response);
                        // A body with both markers is treated as the first kind, because
                        // REGEX_ERROR_STR is tested first.
                        if ((response != null) && (response.indexOf(UniversalRestClient.REGEX_ERROR_STR) != -1))
                        {
                            volleyExceptionHandler = new VolleyExceptionHandler(response);
                            volleyResponseListener.onResponseErrorListener(
                                    volleyExceptionHandler.getExceptionInfo(), "",  "");
                        }
                        else if ((response != null) && (response.indexOf(UniversalRestClient.REGEX_ERROR_STR2) !=
                                -1))
                            volleyResponseListener.onResponseErrorListener("Server error in procedure", "", "");

                        else
                        {
                            try
                            {
                                Class jsonResponseObjectClass = volleyRequestData.getJsonResponseObjectClass();

                                if (jsonResponseObjectClass != null)
                                {
                                    // With no response class configured, the listener is called
                                    // with null.
                                    volleyResponseListener.onResponseListener(new JsonResponseParser().createObjectFromJson(
                                            response, jsonResponseObjectClass));
                                }
                                else
                                    volleyResponseListener.onResponseListener(null);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                                volleyResponseListener.onResponseErrorListener("Unable to read response", "", "");
                            }
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        Log.e(TAG, "onErrorResponse error: " + error.getClass().getName());
                        String errorMsg = "Connection problems";
                        try
                        {
                            // Falls back to "Connection problems" when there is no HTTP reply to
                            // read a status from.
                            int statusCode = error.networkResponse.statusCode;
                            if (statusCode != 0)
                                errorMsg = "Error response " + statusCode;
                        }
                        catch (Exception ex)
                        {
                        }
                        volleyResponseListener.onResponseErrorListener(errorMsg, "",  "");
                    }
                },
                f
        )
        {
            @Override
            protected Map<String, String> getParams()
            {
                // First value per key; a null or empty value list becomes an empty string.
                Map<String, String> map = new HashMap<>();

                MultiHttpParams attr = volleyRequestData.getAttributes();
                if (attr != null)
                {
                    for (Map.Entry<String, List<String>> item : attr.entrySet()) {
                        String value = "";
                        List<String> itemParamList = item.getValue();
                        if (itemParamList != null)
                        {
                            if (!itemParamList.isEmpty())
                            {
                                value = itemParamList.get(0);
                            }
                        }
                        map.put(item.getKey(), value);
                    }
                }

                if (map == null)
                    new NullPointerException("Attributes can't be null. Please use 'putAttribute' in " +
                            "VolleyRequestData instance for add attributes in request body");
                return map;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                Map<String, String> map = volleyRequestData.getRequestHeaders();
                if (map == null)
                    map = VolleyRequestData.getDefaultVolleyHeaders();
                return map;
            }
        };

        // Add the request to the RequestQueue.
        logUrl = sr.getUrl();
        logParams(volleyRequestData.getAttributes());
        VolleySingleton.getInstance(context).addToRequestQueue(sr);
    }

    /**
     * Выполнить созданный в VolleyRequestData запрос
     */
    public void exec()
    {
        // The only variant without a file; it also sets its own retry policy and sends attributes
        // as an encoded body instead of through getParams.
        if (volleyRequestData.getRequestMethodType() == -2)
            volleyRequestData.setRequestMethodType(VolleyRequestData.getDefaultRequestMethodType());

        // A plain StringRequest, so the body comes from the getBody override below.
        StringRequest sr = new StringRequest(volleyRequestData.getRequestMethodType(),
                (volleyRequestData.getBaseUrl() + volleyRequestData.getRequestPrefixPath()),
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        Log.d(TAG, logUrl + " onResponse: " + response);
                        if ((response != null) && (response.indexOf(UniversalRestClient.REGEX_ERROR_STR) != -1))
                        {
                            volleyExceptionHandler = new VolleyExceptionHandler(response);
                            // Only this path forwards the server's tag and message as well as the
                            // info text. Each of the three getters parses the response body again
                            // on its own.
                            volleyResponseListener.onResponseErrorListener(
                                    volleyExceptionHandler.getExceptionInfo(),
                                    volleyExceptionHandler.getExceptionTag(),
                                    volleyExceptionHandler.getExceptionMessage());
                        }
                        else if ((response != null) && (response.indexOf(UniversalRestClient.REGEX_ERROR_STR2) !=
                                                        -1))
                            volleyResponseListener.onResponseErrorListener("Server error in procedure", "", "");

                        else
                        {
                            try
                            {
                                Class jsonResponseObjectClass = volleyRequestData.getJsonResponseObjectClass();

                                if (jsonResponseObjectClass != null)
                                {
                                    volleyResponseListener.onResponseListener(new JsonResponseParser().createObjectFromJson(
                                            response, jsonResponseObjectClass));
                                }
                                else
                                    volleyResponseListener.onResponseListener(null);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                                // Exceptions from parsing or from the listener's success handler
                                // end up here.
                                volleyResponseListener.onResponseErrorListener("Unable to read response", "", "");
                            }
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        Log.e(TAG, "onErrorResponse error: " + error.getClass().getName());
                        String errorMsg = "Connection problems";
                        try
                        {
                            // A missing networkResponse keeps the message "Connection problems".
                            int statusCode = error.networkResponse.statusCode;
                            if (statusCode != 0)
                                errorMsg = "Error response " + statusCode;
                        }
                            catch (Exception ex)
                            {
                            }
                            volleyResponseListener.onResponseErrorListener(errorMsg, "",  "");
                        }
                    } )
        {
            // Replaces the form-parameter body: every value of each attribute key is handed to
            // MultiHttpParams for encoding, instead of only the first value as in the file
            // variants.
            @Override
            public byte[] getBody() throws AuthFailureError
            {
                MultiHttpParams attr = volleyRequestData.getAttributes();
                // An absent or empty attribute map gives a null body, so no body is sent.
                // Otherwise the charset comes from getParamsEncoding, which StringRequest inherits
                // from Volley's Request and which defaults to UTF-8.
                if ((attr != null) && (attr.size() > 0))
                    return attr.encodeParameters(getParamsEncoding());
                return null;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                Map<String, String> map = volleyRequestData.getRequestHeaders();
                if (map == null)
                    map = VolleyRequestData.getDefaultVolleyHeaders();
                return map;
            }
        };

        // Add the request to the RequestQueue.
        logUrl = sr.getUrl();
        logParams(volleyRequestData.getAttributes());
        // A 7000 ms timeout, zero retries and a backoff multiplier of zero, so a slow reply fails
        // once after seven seconds. The file variants set no policy here.
        sr.setRetryPolicy(new DefaultRetryPolicy(7000, 0, 0));
        VolleySingleton.getInstance(context).addToRequestQueue(sr);

    }

    /**
     * Writes one debug line with the URL and then one line with every key:value pair, listing each
     * value of a multi-valued key separately: {id:[5,6]} gives id:"5",id:"6",.
     */
    private void logParams(Map<String, List<String>> params) {
        try {
            // A null map throws here before anything is logged. A null value list throws inside
            // the loop after the URL line. In both cases the catch prints the stack trace and the
            // request is still queued.
            Set<Map.Entry<String, List<String>>> set = params.entrySet();
            Iterator<Map.Entry<String, List<String>>> i = set.iterator();
            Log.d(TAG, "request: " + logUrl);
            StringBuilder allStr = new StringBuilder();
            while (i.hasNext()) {
                Map.Entry<String, List<String>> me = i.next();
                List<String> listValues = me.getValue();
                for (String val: listValues) {
                    allStr.append(me.getKey() + ":\"" + val + "\",");
                }

            }
            Log.d(TAG, allStr.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
