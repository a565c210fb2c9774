package com.zalnotec.iceberg.net.requestor.restclient.responseobjects;

/**
 * Object used to deserialize signUp response from JSON to JAVA object.
 */
public class SignUpResponse extends ResponseObject {

    /**
     * Date and time of the user creation.
     */
    private String createOn;

    /**
     * Returned as the raw string from the JSON and not parsed into a date.
     */
    public String getCreateOn() {
        return createOn;
    }
}
