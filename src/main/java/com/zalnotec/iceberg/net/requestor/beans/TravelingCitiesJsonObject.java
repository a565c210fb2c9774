package com.zalnotec.iceberg.net.requestor.beans;

import com.zalnotec.iceberg.net.requestor.restclient.responseobjects.ResponseObject;

import java.util.List;

public class TravelingCitiesJsonObject extends ResponseObject {
    public String tag;
    public boolean error;
    public String message;
    /**
     * A bare list under data, not an object like the other replies.
     */
    public List<Data> data;

    //a city with stays: label is "City, Country"
    public static class Data extends ResponseObject {
        public int id;
        public String label;
    }
}
