/*
 * Parses a user profile reply into public fields, with nested types for relations, chat line
 * state, city and average ratings. Most fields are filled directly from matching JSON keys. The
 * ratings are the exception: each rating key goes through a @JsonProperty setter that accepts
 * either a boolean or a number and stores a double. ChatLine and Relations are inner classes of
 * Data, while Ratings is static.
 */
package com.zalnotec.iceberg.net.requestor.beans;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zalnotec.iceberg.net.requestor.restclient.responseobjects.ResponseObject;

//user profile json class
public class UserProfileJsonObject extends ResponseObject {
    public String tag;
    public boolean error;
    public String message;

    public Data data;

    public static class Data extends ResponseObject {
        public int id;
        public String nickname;
        public String avatar;
        public String about;
        public String location;
        public String gender;
        public String hosted;
        public String nationality;
        public String presence;
        public boolean locationHidden;
        public String privacyAcceptingChatLineRequests;
        public boolean premium;
        public String property;
        public String joined;
        public String sq;
        public boolean profileHidden;
        /**
         * Filled through the Ratings setters rather than by direct field assignment.
         */
        public Ratings averageRatings;

        @IgnorePreferences public Relations relations;
        @IgnorePreferences public City city;
        @IgnorePreferences public ChatLine chatLine;

        public class ChatLine extends ResponseObject{
            public int id;
            public ChatLineUser sender;
            public ChatLineUser receiver;
            public String status;
            public int endedBy;
            public int expired;
        }



        public class Relations extends ResponseObject{
            public boolean blocked;
            public boolean blocking;
            public boolean ignored;
            public boolean ignoring;
        }

        /**
         * Each rating arrives under its plain key (attended, likability, creativity, presence,
         * recommendability) and lands in the matching m-prefixed double. A boolean value becomes
         * 0.0, and anything else is parsed from its text form.
         */
        public static class Ratings extends ResponseObject {

            public double mAttended;
            @JsonProperty("attended")
            public void setAttended(Object attended) {
                // The boolean check must come first, because Double.valueOf on the text true or
                // false would throw.
                if (attended instanceof Boolean) {
                    this.mAttended = 0d;
                    return;
                }
                this.mAttended = Double.valueOf(attended.toString());
            }

            public double mLikability;
            @JsonProperty("likability")
            public void setLikability(Object likability) {
                if (likability instanceof Boolean) {
                    this.mLikability = 0d;
                    return;
                }
                this.mLikability = Double.valueOf(likability.toString());
            }

            public double mCreativity;
            @JsonProperty("creativity")
            public void setCreativity(Object creativity) {
                if (creativity instanceof Boolean) {
                    this.mCreativity = 0d;
                    return;
                }
                this.mCreativity = Double.valueOf(creativity.toString());
            }

            public double mPresence;
            @JsonProperty("presence")
            public void setPresence(Object presence) {
                if (presence instanceof Boolean) {
                    this.mPresence = 0d;
                    return;
                }
                this.mPresence = Double.valueOf(presence.toString());
            }

            public double mRecommendability;
            @JsonProperty("recommendability")
            public void setRecommendability(Object recommendability) {
                if (recommendability instanceof Boolean) {
                    this.mRecommendability = 0d;
                    return;
                }
                this.mRecommendability = Double.valueOf(recommendability.toString());
            }
        }

    }

}
