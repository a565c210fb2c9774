package com.zalnotec.iceberg.net.requestor.restclient.responseobjects;

/**
 * Base response object, child classes got set of fields from JSON response.
 */
public class ResponseObject {
}
