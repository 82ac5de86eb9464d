/*
 * Wraps a JsonMapper so that reading and writing JSON fail softly. Any failure becomes a null
 * result and a logged warning, so callers must treat null as "no value".
 */
package com.zalsavo.faar.service.util;

import com.zalsavo.faar.json.JsonMapper;
import com.zalsavo.faar.json.JsonWriteException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JSON conversion that reports failures as null instead of exceptions.
 */
public class JsonConverter {
    private static final Logger LOG = LoggerFactory.getLogger(JsonConverter.class);

    private final JsonMapper mapper;

    public JsonConverter(JsonMapper mapper) {
        this.mapper = mapper;
    }

    /**
     * Returns null when the text is empty or not JSON of the given type.
     */
    public <T> T readValue(String json, Class<T> type) {
        try {
            // The mapper takes the type first and the text second, the reverse of this method's
            // parameters.
            return mapper.readValue(type, json);
        } catch (Exception e) {
            LOG.warn("Cannot read {} from JSON: {}", type.getSimpleName(), json, e);
            return null;
        }
    }

    /**
     * Returns null when the value cannot be written.
     */
    public String writeValueAsString(Object value) {
        try {
            return mapper.writeValueAsString(value);
        } catch (JsonWriteException e) {
            LOG.warn("Cannot write JSON", e);
            return null;
        }
    }
}
