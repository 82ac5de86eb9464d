package com.zalsavo.faar.protocol.profile;

import java.io.Serializable;

/**
 * The user a content request is made for (ContentRequest).
 */
public class Profile implements Serializable {
}
