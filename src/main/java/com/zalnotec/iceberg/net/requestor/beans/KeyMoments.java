package com.zalnotec.iceberg.net.requestor.beans;

import com.zalnotec.iceberg.net.requestor.restclient.responseobjects.ResponseObject;

public class KeyMoments extends ResponseObject {
    /**
     * Ids here are strings, unlike the int ids of the event beans.
     */
    public String id;
    public String name;
    public String privacy;
    public Files files;
    public User user;

    public static class User extends ResponseObject {
        public String id;
        public String avatar;
        public String nickname;
    }
}
