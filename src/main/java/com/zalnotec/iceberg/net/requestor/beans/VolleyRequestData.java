/*
 * Bundles what one Volley request needs: a base URL, a path prefix, an HTTP method code, a header
 * map, a MultiHttpParams attribute list and the class the JSON reply is parsed into. The fill
 * methods in VolleyRequestDataFactory clear and refill the attributes in place. Static helpers
 * supply header maps, the default POST method and a timestamp in seconds.
 */
package com.zalnotec.iceberg.net.requestor.beans;

import android.util.Base64;

import com.android.volley.Request;
import com.zalnotec.iceberg.net.requestor.maps.MultiHttpParams;

import java.util.HashMap;
import java.util.Map;

public class VolleyRequestData {
    //fields
    private String baseUrl;
    private String requestPrefixPath;
    //request method type used to make the request
    private int requestMethodType = -2;
    private MultiHttpParams attributes;
    //class the json response is parsed into
    private Class jsonResponseObjectClass;
    private Map<String,String> mapHeaders;

    public VolleyRequestData(String baseUrl, String requestPrefixPath, int requestMethodType, Map<String, String> mapHeaders,Class jsonResponseObjectClass) {

        this.baseUrl = baseUrl;
        this.requestPrefixPath = requestPrefixPath;
        this.requestMethodType = requestMethodType;
        this.mapHeaders = mapHeaders;
        // Each instance gets its own fresh, empty parameter list, so attributes are never null
        // after construction.
        this.attributes = new MultiHttpParams();
        this.jsonResponseObjectClass = jsonResponseObjectClass;
    }

    public String getRequestPrefixPath() {
        return requestPrefixPath;
    }

    public MultiHttpParams getAttributes() {
        return attributes;
    }

    public void putAttribute(String key, String value) {
        this.attributes.add(key,value);
    }

    public void cleanAttributes() {
        // Does nothing when the list is already empty.
        if (attributes != null && attributes.size() > 0) {
            this.attributes.clear();
        }
    }
   public static Map<String,String> getDefaultVolleyHeaders() {
        Map<String,String> headers = new HashMap<String, String>();
        // Basic auth value: the credential string's bytes are Base64-encoded with NO_WRAP, so no
        // line break ends up inside the header.
        headers.put("Authorization","Basic " + Base64.encodeToString("USERNAME:PASSWORD".getBytes(),Base64.NO_WRAP));
       headers.put("Content-Type", "application/json");
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        headers.put("Accept","application/json");
        return headers;
    }

    /**
     * Returns a new mutable map on each call, so callers can add headers without touching other
     * requests.
     */
    public static Map<String, String> getEmptyVolleyHeaders() {
        Map<String,String> headers = new HashMap<String, String>();
        return headers;
    }

    public Map<String, String> getRequestHeaders() {
       return mapHeaders;
    }

    public static int getDefaultRequestMethodType() {
        return Request.Method.POST;
    }

    public int getRequestMethodType() {
        return requestMethodType;
    }

    public void setRequestMethodType(int requestMethodType) {
        this.requestMethodType = requestMethodType;
    }

    public Class getJsonResponseObjectClass() {
        return jsonResponseObjectClass;
    }

    public String getBaseUrl() {
       return baseUrl;
    }
    //gets current timestamp in seconds
    public static long getCurrentTimestamp() {
        // Integer division truncates, so 1234567 ms gives 1234 seconds.
        return System.currentTimeMillis() / 1000L;
    }
}
