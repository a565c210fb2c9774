/*
 * Key names for values passed in Bundles between screens. TAB_INDEX, SHOULD_REMOVE_ON_UNJOIN,
 * SHOULD_REMOVE_ON_CANCEL_REQUEST and EMPTY_VIEW are written by UserEventsAdapter. Keys match by
 * exact string, and a Bundle keeps one value per key, so values must stay distinct and be changed
 * only together with every writer and reader.
 */
package com.zalnotec.iceberg.constants;

public interface Extras {

    public static final String EXTRA_CITY_NAME = "EXTRA_CITY_NAME";
    public static final String EXTRA_CITY_ID = "EXTRA_CITY_ID";
    /*
     * General
     */
    public static final String TAB_INDEX = "TAB_INDEX";
    /**
     * The value is lower case, unlike its name, so code should use the constant and never a typed
     * literal.
     */
    public static final String EVENT_INDEX = "event_index";
    /**
     * UserEventsAdapter sets this to true only for the joined tab, and the next key only for the
     * pending tab.
     */
    public static final String SHOULD_REMOVE_ON_UNJOIN = "SHOULD_REMOVE_ON_UNJOIN";
    public static final String SHOULD_REMOVE_ON_CANCEL_REQUEST = "SHOULD_REMOVE_ON_CANCEL_REQUEST";
    public static final String ACIVITY_UPDATE_NOTIFICATION_MANUALY = "ACIVITY_UPDATE_NOTIFICATION_MANUALY";
    public static final String ENABLE_EVENT_REMOVED_ANIMATION_ON_UNJOIN = "ENABLE_EVENT_REMOVED_ANIMATION_ON_UNJOIN";
    public static final String SHOULD_UPDATE = "should_update";
    public static final String SHOULD_REMOVE = "SHOULD_REMOVE";
    /**
     * Carries already resolved text, not a string resource id.
     */
    public static final String EMPTY_VIEW = "EMPTY_VIEW";
    /**
     * The value differs from the constant's name, so a literal written from the name would miss
     * it.
     */
    public static final String IS_JOINED = "if_goined";
    public static final String USER_ID = "USER_ID";
    public static final String USER_SQ = "USER_SQ";
    public static final String USER_DATA = "USER_DATA";


    public static final String BLOCKED_USER_ID = "BLOCKED_USER_ID";
    public static final String BLOCKED_USER_AVATAR = "BLOCKED_USER_AVATAR";
    public static final String USER_BLOCKED = "USER_BLOCKED";

    public static final String NOTIFICATION_ID = "NOTIFICATION_ID";

    public static final String BOOKING_DETAILS = "BOOKING_DETAILS";

    /*
     * User Details
     */
    public static final String USER_NAME = "USER_NAME";
    public static final String USER_AVATAR = "USER_AVATAR";

    /*
     * Chatline Details
     */
    public static final String EXTRA_CHATLINE_ID = "CHATLINE_ID";
    public static final String EXTRA_CHATLINE_OPONENT_ID = "CHATLINE_OPONENT_ID";
    public static final String EXTRA_CHATLINE_OPONENT_NAME = "CHATLINE_OPONENT_NAME";
    public static final String EXTRA_CHATLINE_OPONENT_AVATAR = "CHATLINE_OPONENT_AVATAR";
    public static final String EXTRA_CHATLINE_SHOW_BADGE = "CHATLINE_SHOW_BADGE";

    /*
     * Events
     */
    public static final String EVENT_ID = "EVENT_ID";
    public static final String EVENT_DETAILS_BODY_OFFSET = "body_offset";
    public static final String TIP_TYPE = "TIP_TYPE";
    public static final String EXTRA_SHOW_KEY_MOMENTS = "SHOW_KEY_MOMENTS";
    /**
     * The value is unrelated to the name, so search for the constant, not the string.
     */
    public static final String EXTRA_EVENT_SHOW_ANIMS = "EVENT_CUSTOM";

    /*
     * Service
     */
    public static final String SERVICE_ACTIVITY_BACKGROUND = "SERVICE_ACTIVITY_BACKGROUND";
    public static final String SERVICE_RESPONSE = "SERVICE_RESPONSE";
    public static final String SERVICE_PAUSED = "SERVICE_PAUSED";
    public static final String SERVICE_FRAGMENT = "SERVICE_FRAGMENT";
    public static final String SERVICE_BROADCAST_ACTION = "BROADCAST_ACTION";

    /**
     * Book
     */
    public static final String EXTRA_ROOMS = "EXTRA_ROOMS";
    public static final String EXTRA_ROOM_ID = "EXTRA_ROOM_ID";
    public static final String EXTRA_IMG_POS = "EXTRA_IMG_POS";

    public static final String EXTRA_BOOK_TITLE = "EXTRA_BOOK_TITLE";
    public static final String EXTRA_BOOK_ID = "EXTRA_BOOK_ID";
    /**
     * Stored under the short lower-case key shown, not one matching the constant's name.
     */
    public static final String EXTRA_STATUS = "status";

    public static final String EXTRA_BOOK_CHECKIN = "EXTRA_BOOK_CHECKIN";
    public static final String EXTRA_BOOK_CHECKOUT = "EXTRA_BOOK_CHECKOUT";
    public static final String EXTRA_BOOK_PRICE = "EXTRA_BOOK_PRICE";

    public static final String EXTRA_BOOK_GUESTS = "EXTRA_BOOK_GUESTS";



    public static final String LOCATION_Y = "LOCATION_Y";


    public static final String USE_ADDRESS = "USE_ADDRESS";
    public static final String EXTRA_LOCATION = "LOCATION";
    public static final String BOTTOM = "BOTTOM";
    public static final String ADDRESS = "ADDRESS";

}
