/*
 * Each call builds a separate JsonMapper, so changing one returned mapper leaves the others
 * untouched.
 */
package com.zalsavo.faar.json;

import org.codehaus.jackson.map.DeserializationConfig;

/**
 * Builds the mapper for the server protocol: properties a bean does not know are skipped.
 */
public final class ProtocolMapperFactory {

    private ProtocolMapperFactory() {
    }

    public static JsonMapper create() {
        JsonMapper mapper = new JsonMapper();
        // With this feature off, JSON can gain fields that the beans lack without breaking reads.
        mapper.getObjectMapper().configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return mapper;
    }
}
