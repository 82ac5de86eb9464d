package com.zalsavo.faar.protocol;

/**
 * A place the user's own applications created.
 */
public class PrivatePlace extends Place {
}
