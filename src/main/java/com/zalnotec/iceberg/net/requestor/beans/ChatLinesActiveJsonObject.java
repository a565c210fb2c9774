package com.zalnotec.iceberg.net.requestor.beans;

import com.zalnotec.iceberg.net.requestor.restclient.responseobjects.ResponseObject;

import java.util.List;

/**
 * Parsed reply listing active chat lines, each with its sender and receiver users and a count of
 * unviewed messages; data is a bare list with no Data wrapper.
 */
public class ChatLinesActiveJsonObject extends ResponseObject {
    public String tag;
    public boolean error;
    public String message;
    public List<ChatLine> data;

    public static class ChatLine extends ResponseObject {
        public int id;
        public ChatLineUser sender;
        public ChatLineUser receiver;
        public int unviewedMessages;
    }
}
