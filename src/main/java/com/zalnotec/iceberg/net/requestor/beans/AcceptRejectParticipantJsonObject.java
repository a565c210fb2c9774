/*
 * Reply with only a tag, an error flag and a message, and no data field to read.
 */
package com.zalnotec.iceberg.net.requestor.beans;

import com.zalnotec.iceberg.net.requestor.restclient.responseobjects.ResponseObject;

public class AcceptRejectParticipantJsonObject extends ResponseObject {
    public String tag;
    public boolean error;
    public String message;
}
