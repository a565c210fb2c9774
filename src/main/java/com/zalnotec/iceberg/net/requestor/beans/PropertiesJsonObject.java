package com.zalnotec.iceberg.net.requestor.beans;

import com.zalnotec.iceberg.net.requestor.restclient.responseobjects.ResponseObject;

import java.util.List;

/**
 * Property search reply. Paging sits beside the results in searchResults.meta, and the page number
 * arrives as text.
 */
public class PropertiesJsonObject extends ResponseObject {
    public String tag;
    public boolean error;
    public String message;
    public Data data;

    public static class Data extends ResponseObject {
        public SearchResults searchResults;

        public static class SearchResults extends ResponseObject {
            public SearchData data;
            public Meta meta;

            public static class Meta extends ResponseObject {
                public int pagesCount;
                public String page;
            }

            public static class SearchData extends ResponseObject {
                /**
                 * Both result lists use the Primary shape, and a list the reply omits stays null.
                 */
                public List<Primary> primary;
                public List<Primary> secondary;

                //one property of the search results
                public static class Primary extends ResponseObject {
                    public int id;
                    public String name;
                    /**
                     * The price is an int here, while the room minimum prices below stay strings.
                     */
                    public int price;
                    public Rooms rooms;
                    public List<Image> images;

                    public static class Rooms extends ResponseObject {
                        public MinPrice dorms;
                        public MinPrice privates;
                    }

                    public static class MinPrice extends ResponseObject {
                        /**
                         * Lowest price as the server's text, not parsed here.
                         */
                        public String minPrice;
                    }

                    public static class Image extends ResponseObject {
                        public String large;
                        public String small;
                    }
                }
            }
        }
    }
}
