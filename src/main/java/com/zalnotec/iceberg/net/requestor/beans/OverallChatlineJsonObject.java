package com.zalnotec.iceberg.net.requestor.beans;

import com.zalnotec.iceberg.net.requestor.restclient.responseobjects.ResponseObject;

import java.util.List;

/**
 * The user's chat lines. expiresOn and createdOn stay as the server's text and are not parsed
 * here.
 */
public class OverallChatlineJsonObject extends ResponseObject {
    public String tag;
    public boolean error;
    public String message;
    public Data data;

    public static class Data extends ResponseObject {
        public List<Chatline> chatLines;

        public static class Chatline extends ResponseObject {
            public int id;
            public int endedBy;
            public int expired;
            public String expiresOn;
            public String createdOn;
        }
    }
}
