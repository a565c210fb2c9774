/*
 * Parsed reply listing rooms for booking in a map, together with the down-payment percentage and
 * service charge. Each room carries per-date availability in a nested map and an image object,
 * whose first original URL getOriginalImage returns.
 */
package com.zalnotec.iceberg.net.requestor.beans;

import com.zalnotec.iceberg.net.requestor.restclient.responseobjects.ResponseObject;

import java.util.List;
import java.util.Map;

public class AvailableRoomsJsonObject extends ResponseObject {
    public String tag;
    public boolean error;
    public String message;
    public Data data;

    public static class Data extends ResponseObject {
        public Map<String, Room> rooms;
        public Downpayment downpayment;

        public static class Downpayment extends ResponseObject {
            public String percentage;
            public String serviceCharge;
        }

        public static class Room extends ResponseObject {
            public int id;
            public String typeLabel;
            public String description;
            public boolean isPrivate;
            public String availabilityEndDate;
            /**
             * One entry per date, each giving that date's price, final price and limit.
             */
            public Map<String, AviRoom> dates;
            public ImageObject imageObject;

            /**
             * Returns null when imageObject, files or original is missing or the list is empty, so
             * callers need only one null check.
             */
            public String getOriginalImage() {
                if (imageObject == null || imageObject.files == null || imageObject.files.original == null
                        || imageObject.files.original.isEmpty())
                    return null;
                return imageObject.files.original.get(0);
            }

            //a room's availability and price on one date
            public static class AviRoom extends ResponseObject {
                public String price;
                public String finalPrice;
                public int limit;
            }

            public static class ImageObject extends ResponseObject {
                public Files files;

                public static class Files extends ResponseObject {
                    public List<String> original;
                }
            }
        }
    }
}
