/*
 * An empty class whose public no-argument constructor is its only member.
 */
package com.dorrizo.usercontext.connector.mapper;

/**
 * Maps between service and connector types; constructed for its mappers, holds no state.
 */
public class ConnectorMapper {

    public ConnectorMapper() {
    }
}
