/*
 * Serializes any object to JSON with a mapper newly created by ProtocolMapperFactory on each call.
 * On any failure it logs the object and returns a fixed message string instead of throwing.
 */
package com.zalsavo.gojira.util;

import com.zalsavo.faar.json.ProtocolMapperFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonPrinter<T> {

private static final Logger logger = LoggerFactory.getLogger(JsonPrinter.class);


    public static String toJson(final Object object) {
        try {
            return ProtocolMapperFactory
                    .create()
                    .writeValueAsString(object);
        } catch (final Exception e) {
            logger.error("Unable to pretty print: {}", object);
        }
        return "Json formatting failed!!!";
    }
}
