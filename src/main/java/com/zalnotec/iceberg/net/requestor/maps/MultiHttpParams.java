package com.zalnotec.iceberg.net.requestor.maps;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

//request parameters where a key may carry several values
public class MultiHttpParams extends LinkedHashMap<String, List<String>> {

    /**
     * Keys keep their first-insertion order, and each key's values keep the order they were added
     * in.
     */
    public void add(String key, String value) {
        List<String> values = get(key);
        if (values == null) {
            values = new ArrayList<>();
            put(key, values);
        }
        values.add(value);
    }

    //form-url-encoded body, a repeated key once per value
    public byte[] encodeParameters(String paramsEncoding) {
        StringBuilder encoded = new StringBuilder();
        try {
            for (Map.Entry<String, List<String>> entry : entrySet()) {
                for (String value : entry.getValue()) {
                    if (encoded.length() > 0)
                        encoded.append('&');
                    // Both key and value are encoded, and a null value is sent as "key=". For
                    // example, add("t","a b") twice gives "t=a+b&t=a+b".
                    encoded.append(URLEncoder.encode(entry.getKey(), paramsEncoding)).append('=')
                            .append(URLEncoder.encode(value == null ? "" : value, paramsEncoding));
                }
            }
            return encoded.toString().getBytes(paramsEncoding);
        } catch (UnsupportedEncodingException e) {
            // An unknown charset name surfaces as an unchecked exception.
            throw new RuntimeException("Encoding not supported: " + paramsEncoding, e);
        }
    }
}
