/*
 * Wraps one Jackson ObjectMapper. Reads pass IOException through, while writes turn it into
 * JsonWriteException.
 */
package com.zalsavo.faar.json;

import java.io.IOException;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Reads and writes JSON with one Jackson ObjectMapper.
 */
public class JsonMapper {

    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Takes the type first and the JSON second, the reverse of Jackson's own readValue.
     */
    public <T> T readValue(Class<T> type, String json) throws IOException {
        return objectMapper.readValue(json, type);
    }

    public String writeValueAsString(Object value) throws JsonWriteException {
        try {
            return objectMapper.writeValueAsString(value);
        } catch (IOException e) {
            throw new JsonWriteException(e);
        }
    }

    public ObjectMapper getObjectMapper() {
        // Returns the live mapper, so configuring it changes every later read and write.
        return objectMapper;
    }
}
