package com.zalnotec.iceberg.net.requestor.beans;

import com.zalnotec.iceberg.net.requestor.restclient.responseobjects.ResponseObject;

//new account: the same user data as a sign-in reply
public class SignUpJsonObject extends ResponseObject {
    public String tag;
    public boolean error;
    public String message;
    /**
     * Same Data type as sign-in, so both replies parse into one shape.
     */
    public SignInJsonObject.Data data;
}
