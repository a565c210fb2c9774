package com.zalnotec.iceberg.net.requestor.beans;

import com.zalnotec.iceberg.net.requestor.restclient.responseobjects.ResponseObject;

/**
 * Image urls in three sizes, in the shape KeyMoments carries them.
 */
public class Files extends ResponseObject {
    public String gallery;
    public String original;
    public String thumbnail;
}
