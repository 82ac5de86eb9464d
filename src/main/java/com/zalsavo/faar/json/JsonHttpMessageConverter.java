/*
 * Spring REST converter that shares the given JsonMapper's ObjectMapper, so that mapper's settings
 * apply to every body it reads and writes.
 */
package com.zalsavo.faar.json;

import org.springframework.http.converter.json.MappingJacksonHttpMessageConverter;

/**
 * Converts REST request and response bodies with the given mapper.
 */
public class JsonHttpMessageConverter extends MappingJacksonHttpMessageConverter {

    public JsonHttpMessageConverter(JsonMapper mapper) {
        setObjectMapper(mapper.getObjectMapper());
    }
}
