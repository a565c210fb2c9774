package com.zalnotec.iceberg.net.requestor.beans;

import com.zalnotec.iceberg.net.requestor.restclient.responseobjects.ResponseObject;

import java.util.List;

/**
 * Blocked users come as a bare list of id, nickname and avatar, not wrapped in ChatLineUser like
 * the other chat-line replies.
 */
public class ChatLinesBlockedJsonObject extends ResponseObject {
    public String tag;
    public boolean error;
    public String message;
    public List<Blocked> data;

    public static class Blocked extends ResponseObject {
        public int id;
        public String nickname;
        public String avatar;
    }
}
