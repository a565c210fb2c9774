/*
 * Holds the parsed reply to a profile update: a tag, an error flag, a message, and a nested Data
 * object with the user's account, privacy, presence and notification fields. Both classes extend
 * ResponseObject and expose only public fields, so values are read straight off the object.
 */
package com.zalnotec.iceberg.net.requestor.beans;

import com.zalnotec.iceberg.net.requestor.restclient.responseobjects.ResponseObject;

public class UpdateProfileJsonObject extends ResponseObject {
    //fields
    public String tag;
    public boolean error;
    public String message;
    public Data data;

    //subclasses
    public static class Data extends ResponseObject {
        //fields
        public String id;
        public String firstName;
        public String lastName;
        public String nickname;
        public String gender;
        public String nationality;
        public String email;
        public String membership;
        public String presence;
        public String presenceSetting;
        public String createdOn;
        public String about;
        public boolean premium;
        public String sq;
        public String userStatus;
        public String privacyProfile;
        public String privacyLocation;
        public String avatar;
        public String privacyAcceptingChatLineRequests;
        public String loginType;
        public boolean isMeetAdmin;
        public String adminStatus;
        /**
         * Counts are primitive ints, so a count that is never set reads as 0 rather than null.
         */
        public int unviewedNotificationsCount;
        public int unviewedChatLinesNotificationsCount;
        @IgnorePreferences public City city;

    }

}
