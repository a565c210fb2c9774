package com.zalnotec.iceberg.net.requestor.beans;

import com.zalnotec.iceberg.net.requestor.restclient.responseobjects.ResponseObject;

import java.util.List;

/**
 * One chat line: its messages and its end state. Message.user is an int id, not a bean.
 */
public class ConcreteChatlineJsonObject extends ResponseObject {
    public String tag;
    public boolean error;
    public String message;
    public Data data;

    public static class Data extends ResponseObject {
        public List<Message> messages;
        public ChatLine chatLine;

        public static class Message extends ResponseObject {
            public int id;
            public int user;
            public String message;
        }

        public static class ChatLine extends ResponseObject {
            /**
             * Both stay 0 when the reply omits them, since they are plain ints.
             */
            public int endedBy;
            public int expired;
        }
    }
}
