package com.zalnotec.iceberg.net.requestor.beans;

import com.zalnotec.iceberg.net.requestor.restclient.responseobjects.ResponseObject;

/**
 * City as the replies nest it; weather values arrive as text, not numbers.
 */
public class City extends ResponseObject {
    public int id;
    public String label;
    public String photo;
    public Weather weather;

    public static class Weather extends ResponseObject {
        public String temperature;
        public String weather;
    }
}
