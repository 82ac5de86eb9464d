package com.dorrizo.usercontext.internal.core.content.privateapi;

import com.zalsavo.faar.service.util.Listenable;
import com.dorrizo.usercontext.protocol.ContentEvent;

/**
 * A listener that can be notified of incoming {@link ContentEvent}.
 */
public interface UserContextContentEventListener extends Listenable<InternalContentConnectorReceiver> {

    /**
     * Callback to listeners for each {@link com.dorrizo.usercontext.protocol.ContentEvent} that occurs
     */
    void notifyContent(ContentEvent contentEvent);

    /**
     * Gives no details of the change, so a listener has to look up any permission state it needs.
     */
    void notifyPermissionChanged();
}
