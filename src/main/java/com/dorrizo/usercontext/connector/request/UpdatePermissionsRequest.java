package com.dorrizo.usercontext.connector.request;

/**
 * Updates the permissions the user granted.
 */
public class UpdatePermissionsRequest {
}
