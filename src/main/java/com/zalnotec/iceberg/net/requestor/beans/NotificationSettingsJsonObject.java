package com.zalnotec.iceberg.net.requestor.beans;

import com.zalnotec.iceberg.net.requestor.restclient.responseobjects.ResponseObject;

public class NotificationSettingsJsonObject extends ResponseObject {
    public String tag;
    public boolean error;
    public String message;
    public NotificationSettings data;

    //1 = the user gets this kind of notification, 0 = not
    public static class NotificationSettings extends ResponseObject {
        /**
         * These snake_case names are the reply's keys. Jackson binds by field name, so renaming a
         * field breaks parsing.
         */
        public int participant_joined;
        public int participant_pending;
        public int participant_cancelled;
        public int event_cancelled;
        public int event_comment_posted;
        public int chat_line_request_received;
        public int chat_line_message;

        //setting keys in the order the settings screen lists them
        public static String[] getFields() {
            // Each entry equals a field name above, so a setting added to one list must be added
            // to the other.
            return new String[]{"participant_joined", "participant_pending", "participant_cancelled",
                    "event_cancelled", "event_comment_posted", "chat_line_request_received", "chat_line_message"};
        }
    }
}
