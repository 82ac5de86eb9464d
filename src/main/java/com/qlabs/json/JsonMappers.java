package com.qlabs.json;

import com.zalsavo.faar.json.JsonMapper;
import com.zalsavo.faar.json.ProtocolMapperFactory;

/**
 * The shared protocol mapper.
 */
public final class JsonMappers {

    private static final JsonMapper MAPPER = ProtocolMapperFactory.create();

    private JsonMappers() {
    }

    public static JsonMapper get() {
        return MAPPER;
    }
}
