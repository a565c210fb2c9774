package com.zalnotec.iceberg.net.requestor.restclient;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.zalnotec.iceberg.net.requestor.restclient.responseobjects.ResponseObject;

import java.io.IOException;

//turns a server response into its bean; beans declare only the properties the app reads
public class JsonResponseParser {

    @SuppressWarnings("unchecked")
    public <T extends ResponseObject> T createObjectFromJson(String json, Class<T> cls) throws IOException {
        // a raw Object.class (a reply nobody reads, e.g. a key-moment delete) gets a bare ResponseObject
        Class<?> type = ResponseObject.class.isAssignableFrom(cls) ? cls : ResponseObject.class;
        // Keys the bean lacks are skipped. Bean fields missing from the JSON keep their Java
        // defaults: 0, false or null.
        return (T) new JacksonNonBlockingObjectMapperFactory().createObjectMapper()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false).readValue(json, type);
    }
}
