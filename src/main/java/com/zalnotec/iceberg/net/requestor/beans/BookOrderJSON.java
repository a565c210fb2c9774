/*
 * Plain holders with no behaviour for the room, payment card, guest and user sections of a booking
 * order; unlike the reply beans they do not extend ResponseObject.
 */
package com.zalnotec.iceberg.net.requestor.beans;

//parts of a booking order, sent as JSON request parameters
public class BookOrderJSON {

    /**
     * One room line of the order: guest count, room id and details, and its prices.
     */
    public static class RoomInfo {
        public int guestsCount;
        public String roomDetails;
        public int roomId;
        /**
         * Prices are strings here, as in the reply beans.
         */
        public String pricePerBed;
        public String pricePerDay;
        public String totalPrice;
    }

    public static class CardInfo {
        public String cardHolder;
        public String cardNumber;
        public String cardType;
        public String expiryMonth;
        public String expiryYear;
        public String securityCode;
    }

    public static class GuestInfo {
        public String firstName;
        public String lastName;
        public String email;
        public String gender;
        public String estimatedArrivalTime;
        public String password;
        public String contact;
        public String age;
        public String nationality;
    }

    public static class UserInfo {
        public int id;
        public String accessToken;
    }
}
