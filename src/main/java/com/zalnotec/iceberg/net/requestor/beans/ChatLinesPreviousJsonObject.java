/*
 * Unlike the active and pending replies, previous chat lines sit one level deeper, in data.result,
 * each with its id and its sender and receiver users.
 */
package com.zalnotec.iceberg.net.requestor.beans;

import com.zalnotec.iceberg.net.requestor.restclient.responseobjects.ResponseObject;

import java.util.List;

public class ChatLinesPreviousJsonObject extends ResponseObject {
    public String tag;
    public boolean error;
    public String message;
    public Data data;

    public static class Data extends ResponseObject {
        public List<ChatLine> result;

        public static class ChatLine extends ResponseObject {
            public int id;
            public ChatLineUser sender;
            public ChatLineUser receiver;
        }
    }
}
