package com.zalnotec.iceberg.net.requestor.beans;

import com.zalnotec.iceberg.net.requestor.restclient.responseobjects.ResponseObject;

//image search result: items[] with the image link and its thumbnail
public class GoogleImagesResponse extends ResponseObject {
    /**
     * Stays null if the reply has no items key, so check it before iterating.
     */
    public Items[] items;

    public static class Items extends ResponseObject {
        public String link;
        public Image image;

        public static class Image extends ResponseObject {
            public String thumbnailLink;
        }
    }
}
