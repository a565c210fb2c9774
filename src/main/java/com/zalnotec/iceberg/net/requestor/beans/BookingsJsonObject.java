/*
 * Parsed bookings split by the server into future and past lists, each booking with its id, dates,
 * total and the property's name and image.
 */
package com.zalnotec.iceberg.net.requestor.beans;

import com.zalnotec.iceberg.net.requestor.restclient.responseobjects.ResponseObject;

import java.util.List;

public class BookingsJsonObject extends ResponseObject {
    public String tag;
    public boolean error;
    public String message;
    public Data data;

    public static class Data extends ResponseObject {
        public List<Booking> future;
        public List<Booking> past;

        public static class Booking extends ResponseObject {
            public int id;
            public String arrival;
            public String departure;
            public String total;
            public boolean isInPast;
            public Property property;

            public static class Property extends ResponseObject {
                public String name;
                public Image image;

                public static class Image extends ResponseObject {
                    /**
                     * A single URL string here, not the list of originals found in the room image
                     * objects.
                     */
                    public String original;
                }
            }
        }
    }
}
