/*
 * A single-method interface the app implements to get each ContentEvent.
 */
package com.dorrizo.usercontext;

import com.dorrizo.usercontext.protocol.ContentEvent;

/**
 * Receives the content events delivered to the app.
 */
public interface ContentListener {

    void contentEvent(ContentEvent event);
}
