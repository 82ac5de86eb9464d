/*
 * UserContextContentEventNotifierImpl calls both methods on each registered receiver, and
 * permissionChanged carries no data about the change.
 */
package com.dorrizo.usercontext.internal.core.content.privateapi;

import com.dorrizo.usercontext.protocol.ContentEvent;

/**
 * A content connector's end: gets the content events and the permission changes of the SDK.
 */
public interface InternalContentConnectorReceiver {

    void contentEvent(ContentEvent contentEvent);

    void permissionChanged();
}
