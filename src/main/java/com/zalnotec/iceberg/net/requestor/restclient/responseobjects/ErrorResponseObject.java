package com.zalnotec.iceberg.net.requestor.restclient.responseobjects;

/**
 * Error reply of the server: {"error":true,"tag":...,"message":...}.
 */
public class ErrorResponseObject extends ResponseObject {
    /**
     * The same three fields every reply bean carries, so any error body parses into this class.
     */
    public String tag;
    public boolean error;
    public String message;

    public String getTag() {
        return tag;
    }

    public String getMessage() {
        return message;
    }
}
