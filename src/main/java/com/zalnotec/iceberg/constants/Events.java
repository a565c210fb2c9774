/*
 * Fixed text labels for user actions such as logins, joins, shares, comments and chatline changes.
 */
package com.zalnotec.iceberg.constants;

public interface Events {

    String CITY_SELECTED = "City Selected";
    String JOINED_EVENT = "Joined event";
    String CANCELED_EVENT = "Canceled Event";
    String REPORTED_EVENT = "Reported Event";
    String LOGIN = "Login";
    String REGULAR_LOGIN = "Regular";
    String FACEBOOK_LOGIN = "Facebook";
    String GOOGLE_LOGIN = "Google";
    /**
     * The four chatline states are bare words without a chatline prefix; CHATLINE supplies that
     * category label separately.
     */
    String CHATLINE_OPENED = "Opened";
    String CHATLINE_CLOSED = "Closed";
    String CHATLINE_ACCEPTED = "Accepted";
    String CHATLINE_DECLINED = "Declined";
    String CHATLINE = "Chatline";
    String UNJOINED_EVENT = "Unjoined event";
    String EVENT_CREATED = "Event Created";
    String PASSWORD_RECOVERY = "Password Recovery";
    String FACEBOOK_SHARE = "Facebook Share";
    String WHATSAPP_SHARE = "Whatsapp Share";
    String TWITTER_SHARE = "Twitter Share";
    String EMAIL_SHARE = "Email Share";
    String EVENT = "Event";
    String EVENT_FEED ="Event Feed";
    String BOOK = "Book";
    String ADDED_COMMENT="Added Comment";
}
