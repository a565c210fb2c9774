package com.zalnotec.iceberg.net.requestor.beans;

import com.zalnotec.iceberg.net.requestor.restclient.responseobjects.ResponseObject;

import java.util.List;
import java.util.Map;

/**
 * Property details reply: texts, contacts, attribute maps, images, reviews and the events held at
 * the property.
 */
public class PropertyDetailsJsonObject extends ResponseObject {
    public String tag;
    public boolean error;
    public String message;
    public Data data;

    public static class Data extends ResponseObject {
        public int id;
        public String name;
        public String briefIntroduction;
        public String description;
        public String directions;
        public String country;
        public City city;
        public String address1;
        public String generalPolicies;
        public String paymentPolicies;
        public String cancellationPolicies;
        public String phoneNumber;
        public String workEmail;
        public String faxNumber;
        public Attributes attributes;
        public List<Image> images;
        public List<Review> reviews;
        /**
         * Events in the feed's Events shape, so the Events helpers work on them too.
         */
        public List<CityEventsJsonObject.Data.Events> events;

        public static class Attributes extends ResponseObject {
            /**
             * These maps keep the reply's keys and values as given. free_options keeps its
             * snake_case name because Jackson binds by field name.
             */
            public Map<String, String> includesMap;
            public Map<String, String> free_options;
        }

        public static class Image extends ResponseObject {
            public File files;

            public static class File extends ResponseObject {
                public String original;
                public String small;
                public String thumbnail;
            }
        }

        public static class Review extends ResponseObject {
            public User user;
            public String comments;
            /**
             * The rating arrives as text and is not parsed here.
             */
            public String rating;
            public String createdOn;

            public static class User extends ResponseObject {
                public String avatar;
                public String nickname;
            }
        }
    }
}
