/*
 * Parsed reply for a single booking: the property with its address and policies, guest and night
 * counts, arrival and departure, the balance due on arrival, each item's price and the distinct
 * rooms booked.
 */
package com.zalnotec.iceberg.net.requestor.beans;

import com.zalnotec.iceberg.net.requestor.restclient.responseobjects.ResponseObject;

import java.util.List;

public class BookingDetailsJsonObject extends ResponseObject {
    public String tag;
    public boolean error;
    public String message;
    public Data data;

    public static class Data extends ResponseObject {
        public Property property;
        public int guestsCount;
        public int nightsCount;
        public String balanceOnArrival;
        public String arrival;
        public String departure;
        public boolean isInPast;
        public List<BookingItem> bookingItems;
        public List<DistinctRoom> distinctRooms;

        public static class Property extends ResponseObject {
            public String name;
            public String address1;
            public String city;
            public String country;
            public String cancellationPolicies;
            public String generalPolicies;
            public String paymentPolicies;
        }

        public static class BookingItem extends ResponseObject {
            public String itemPrice;
        }

        public static class DistinctRoom extends ResponseObject {
            public String name;
            /**
             * Same nested files.original list as in the available-rooms reply, but without Room's
             * getOriginalImage helper, so callers check each link of the chain for null
             * themselves.
             */
            public AvailableRoomsJsonObject.Data.Room.ImageObject imageObject;
        }
    }
}
