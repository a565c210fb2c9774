package com.zalnotec.iceberg.net.requestor.beans;

import com.zalnotec.iceberg.net.requestor.restclient.responseobjects.ResponseObject;

//signed-in user; StorageManager stores each field of data in the preferences under its name
public class SignInJsonObject extends ResponseObject {
    public String tag;
    public boolean error;
    public String message;
    public Data data;

    public static class Data extends ResponseObject {
        public int id;
        /**
         * These names are the stored preference keys, so renaming a field moves its value to
         * another key.
         */
        public String accessToken;
        public String email;
        public String firstName;
        public String lastName;
        public String nickname;
        public String avatar;
        public String sq;
        public String about;
        public String privacyProfile;
        public String privacyLocation;
        public String privacyAcceptingChatLineRequests;
        public String membership;
        public String nationality;
        public String hosted;
        public String joined;
        /**
         * A nested bean is not a value a preference can hold, so storage skips it.
         */
        @IgnorePreferences public City city;
    }
}
