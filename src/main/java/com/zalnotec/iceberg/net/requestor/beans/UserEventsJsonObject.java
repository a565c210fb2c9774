/*
 * Models a paged reply that lists a user's events. data.result.meta carries the paging counters,
 * and data.result.events splits the events into previous, proposed, joined and pending lists, each
 * using the CityEventsJsonObject.Data.Events element type.
 */
package com.zalnotec.iceberg.net.requestor.beans;

import com.zalnotec.iceberg.net.requestor.restclient.responseobjects.ResponseObject;

import java.util.List;

public class UserEventsJsonObject extends ResponseObject  {
    public String tag;
    public boolean error;
    public String message;
    public Data data;

    public static class Data extends ResponseObject {
        public Result result;

        public static class Result extends ResponseObject {
            public Meta meta;
            public Events events;

            /**
             * Paging counters kept as sent; nothing here checks that page stays within totalPages.
             */
            public static class Meta extends ResponseObject {
                public int totalRows;
                public int page;
                public int limit;
                public int totalPages;
            }

            /**
             * All four lists share one element type, so items from any group can be handled the
             * same way; a list that is never set stays null.
             */
            public static class Events extends ResponseObject {
                public List<CityEventsJsonObject.Data.Events> previous;
                public List<CityEventsJsonObject.Data.Events> proposed;
                public List<CityEventsJsonObject.Data.Events> joined;
                public List<CityEventsJsonObject.Data.Events> pending;

            }
        }

    }

}
