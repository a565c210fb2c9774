package com.zalnotec.iceberg.net.requestor.beans;

import com.zalnotec.iceberg.net.requestor.restclient.responseobjects.ResponseObject;

/**
 * All the chat line replies share this class, so a change here affects each of them.
 */
public class ChatLineUser extends ResponseObject {
    public int id;
    public String nickname;
    public String avatar;
    public City city;

    //city id is compared as a string here
    public static class City extends ResponseObject {
        public String id;
    }
}
