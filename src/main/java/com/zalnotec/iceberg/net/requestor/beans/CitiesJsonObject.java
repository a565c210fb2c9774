/*
 * Parsed cities inside data.result, each with an int id, a label and a photo; ChatLineUser's city
 * id, by contrast, is held as a string.
 */
package com.zalnotec.iceberg.net.requestor.beans;

import com.zalnotec.iceberg.net.requestor.restclient.responseobjects.ResponseObject;

import java.util.List;

public class CitiesJsonObject extends ResponseObject {
    public String tag;
    public boolean error;
    public String message;
    public Data data;

    public static class Data extends ResponseObject {
        public List<Result> result;

        public static class Result extends ResponseObject {
            public int id;
            public String label;
            public String photo;
        }
    }
}
