/*
 * Single factory point for a JsonConverter over the protocol mapper; each call returns a new
 * converter.
 */
package com.zalsavo.faar.service.util.privateapi;

import com.zalsavo.faar.json.ProtocolMapperFactory;
import com.zalsavo.faar.service.util.JsonConverter;

public final class ObjectMapperFactory {

    private ObjectMapperFactory() {
    }

    /**
     * A converter over the protocol mapper.
     */
    public static JsonConverter createWrapper() {
        return new JsonConverter(ProtocolMapperFactory.create());
    }
}
