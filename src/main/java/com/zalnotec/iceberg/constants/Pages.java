/*
 * Display names for screens and pop-ups, one constant per screen.
 */
package com.zalnotec.iceberg.constants;

public interface Pages {
    /**
     * LOGIN, EVENT_FEED, CHATLINE and BOOK also exist in Events, and BOOKING_DETAILS in Extras,
     * with different values. A class implementing two of these interfaces cannot use such a name
     * unqualified, because the field is ambiguous.
     */
    String LOGIN = "Login Screen";
    String EVENT_FEED = "Events Feed Screen";
    String EVENT_FEED_SELECT_CITY = "Events Feed Select City Screen";
    String MAP_SCREEN = "Map Screen";
    String CHATLINE = "Chat Line Screen";
    String CHATLINE_HISTORY = "Chat Line History Screen";
    String NOTIFICATIONS = "Notifications Screen";
    String NOTIFICATION_SETTING = "Notification Settings Screen";
    String PROFILE = "Profile Screen";
    String PROFILE_EDIT = "Profile Edit Screen";
    /**
     * These four match UserEventsAdapter's tabs in order: proposed, joined, pending, previous.
     */
    String PROPOSED_EVENTS = "Proposed Events Screen";
    String JOINED_EVENTS = "Joined Events Screen";
    String PENDING_EVENTS = "Pending Events Screen";
    String PREVIOUS_EVENTS = "Previous Events Screen";
    String PROPOSE_EVENT = "Propose Event Screen";
    String PROPOSE_EVENT_SEARCH_ADDRESS = "Propose Event Search Address Screen";
    String USER_DETAILS_POP_UP = "User Details Pop-up";
    String EVENT_DETAILS = "Event Details Screen";
    String TERMS = "Terms and Conditions Screen";
    String PRIVACY_POLICY_SCREEN = "Privacy Policy Screen";
    String BOOK = "Book Screen";
    String PROPERTY_SEARCH = "Property Search Screen";
    String PROPERTY_REVIEW = "Property Review Screen";
    String PROPERTY_GALLERY = "Property Gallery Screen";
    String PROPERTY_DETAILS = "Property Details Screen";
    String PREVIOUS_BOOKINGS = "Previous Bookings Screen";
    String UPCOMING_BOOKINGS = "Upcoming Bookings Screen";
    String BOOKING_DETAILS = "Booking Details Screen";
}
