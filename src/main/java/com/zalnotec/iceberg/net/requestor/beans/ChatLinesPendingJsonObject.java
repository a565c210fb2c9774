package com.zalnotec.iceberg.net.requestor.beans;

import com.zalnotec.iceberg.net.requestor.restclient.responseobjects.ResponseObject;

import java.util.List;

/**
 * Pending chat lines carry only their id and the receiver user, with data as a bare list rather
 * than a Data wrapper.
 */
public class ChatLinesPendingJsonObject extends ResponseObject {
    public String tag;
    public boolean error;
    public String message;
    public List<ChatLine> data;

    public static class ChatLine extends ResponseObject {
        public int id;
        public ChatLineUser receiver;
    }
}
