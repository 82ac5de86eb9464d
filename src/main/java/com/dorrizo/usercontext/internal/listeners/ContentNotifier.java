/*
 * Registers ContentListener instances, each paired with a ContentListenerWrapper, and delivers a
 * ContentEvent to every listener the Notifier base returns.
 */
package com.dorrizo.usercontext.internal.listeners;

import com.dorrizo.usercontext.ContentListener;
import com.dorrizo.usercontext.privateapi.util.Notifier;
import com.dorrizo.usercontext.protocol.ContentEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContentNotifier extends Notifier<ContentListener> {

    private static Logger logger = LoggerFactory.getLogger(ContentNotifier.class);

    @Override
    public final synchronized void addListener(ContentListener listener) {
        addListener(listener, new ContentListenerWrapper(listener));
    }

    public final void notifyContentEvent(ContentEvent event) {
        for (ContentListener listener:getListeners()){
            // A failing listener is logged here, so it cannot stop later listeners from receiving
            // the event.
            try {
                listener.contentEvent(event);
            } catch (Exception e) {
                logger.error("Listener failed", e);
            }
        }
    }
}
