/*
 * Builds a Jackson ObjectMapper that omits null fields when serializing and registers each
 * supplied StdDeserializer under its value class. Each deserializer is wrapped so that a
 * JsonMappingException in that deserializer yields null for that value instead of failing the
 * whole read. Call setJsonDeserializers before createObjectMapper, because the list is read only
 * when a mapper is built.
 */
package com.zalnotec.iceberg.net.requestor.restclient;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Class JacksonNonBlockingObjectMapperFactory создает объект-конвертер из полученного JSON объекта в класс по описанию
 * из Jackson
 * Используется ObjectMapper
 */
public class JacksonNonBlockingObjectMapperFactory
{
    /**
     * Starts empty, so a mapper built without calling setJsonDeserializers has no custom
     * deserializers.
     */
    private List<StdDeserializer> jsonDeserializers = new ArrayList<>();

    public ObjectMapper createObjectMapper()
    {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL); // ignore nulls
        SimpleModule customJacksonModule = new SimpleModule("customJacksonModule", new Version(1, 0, 0, null));

        // Each deserializer is keyed by its own getValueClass(), so it replaces Jackson's default
        // handling for that exact class.
        for (final StdDeserializer jsonDeserializer : jsonDeserializers)
        {
            customJacksonModule.addDeserializer(jsonDeserializer.getValueClass(),
                    new NonBlockingDeserializer<>(jsonDeserializer));
        }

        objectMapper.registerModule(customJacksonModule);

        return objectMapper;
    }

    /**
     * Keeps the caller's list by reference rather than copying it, so later changes to that list
     * affect mappers built afterwards; returns this so calls can be chained.
     */
    public JacksonNonBlockingObjectMapperFactory setJsonDeserializers(List<StdDeserializer> _jsonDeserializers)
    {
        jsonDeserializers = _jsonDeserializers;
        return this;
    }

    private static class NonBlockingDeserializer<T> extends JsonDeserializer<T>
    {
        private StdDeserializer<T> delegate;

        public NonBlockingDeserializer(StdDeserializer<T> _delegate)
        {
            delegate = _delegate;
        }

        @Override
        public T deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException
        {
            T o = null;
            try
            {
                // Only JsonMappingException is caught; other IOExceptions, such as a
                // JsonParseException from malformed input, still propagate to the caller.
                o = delegate.deserialize(jp, ctxt);
            }
            catch (JsonMappingException e)
            {
                // mapping errors yield null instead of failing the whole parse
            }
            return o;
        }
    }

}
