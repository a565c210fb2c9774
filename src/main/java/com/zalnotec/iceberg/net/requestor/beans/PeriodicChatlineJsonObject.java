package com.zalnotec.iceberg.net.requestor.beans;

import com.zalnotec.iceberg.net.requestor.restclient.responseobjects.ResponseObject;

import java.util.List;

/**
 * Polled messages, in the same Message shape as a full chat line's list.
 */
public class PeriodicChatlineJsonObject extends ResponseObject {
    public String tag;
    public boolean error;
    public String message;
    public List<ConcreteChatlineJsonObject.Data.Message> data;
}
