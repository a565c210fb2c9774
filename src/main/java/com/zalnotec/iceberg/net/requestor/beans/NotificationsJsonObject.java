package com.zalnotec.iceberg.net.requestor.beans;

import com.zalnotec.iceberg.net.requestor.restclient.responseobjects.ResponseObject;

import java.util.List;

public class NotificationsJsonObject extends ResponseObject {
    public String tag;
    public boolean error;
    public String message;
    public List<Notification> data;

    //id of the user the notification is about
    public static int getUniqueId(Notification.Ref ref) {
        // A missing ref gives 0, which cannot be told apart from a ref whose userId is 0.
        return ref == null ? 0 : ref.userId;
    }

    //nickname of the user the notification is about
    public static String getUniqueName(Notification.Ref ref) {
        // A missing ref gives null, the same as a ref without a nickname.
        return ref == null ? null : ref.nickname;
    }

    public static class Notification extends ResponseObject {
        public int id;
        public String type;
        public String message;
        public Ref ref;
        public AdditionalData additionalData;

        //the same notification when polled again
        @Override
        public boolean equals(Object o) {
            // Equality and hash use only id, so a re-polled copy with a changed message still
            // counts as the same notification in sets and list lookups.
            return o instanceof Notification && ((Notification) o).id == id;
        }

        @Override
        public int hashCode() {
            return id;
        }

        public static class Ref extends ResponseObject {
            public int userId;
            public String nickname;
            public int chatLineId;
            public int eventId;
            public String requestMessage;
        }

        public static class AdditionalData extends ResponseObject {
            public String userAvatar;
            public String eventCity;
        }
    }
}
