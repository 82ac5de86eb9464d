/*
 * Fans out content events and permission changes by iterating its own registry of receivers and
 * calling each one in turn on the caller's thread. A receiver that throws is logged and skipped.
 * It is the UserContextContentEventListener type that BackwardCompatibleProcessorFactory hands out
 * for permission changes.
 */
package com.dorrizo.usercontext.internal.core.content.privateapi;

import com.zalsavo.faar.plugin.PluginManager;
import com.zalsavo.faar.service.user.a.UserAccount;
import com.zalsavo.faar.service.util.WeakListenerRegistry;
import com.dorrizo.usercontext.protocol.ContentEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A listenerRegistry that passes each {@link ContentEvent} and each permission change on to the
 * registered content connector receivers.
 */
public class UserContextContentEventNotifierImpl extends WeakListenerRegistry<InternalContentConnectorReceiver>
        implements UserContextContentEventListener {

    private final static Logger LOG = LoggerFactory.getLogger(UserContextContentEventNotifierImpl.class);

    public UserContextContentEventNotifierImpl(UserAccount userAccount) {
    }

    public void setProcessors(UserAccount userAccount, PluginManager pluginManager) {
    }

    @Override
    public void notifyContent(ContentEvent contentEvent) {
        // Each receiver gets its own try, so with three receivers and the second throwing, the
        // first and third still get the event.
        for (InternalContentConnectorReceiver eachReceiver : this) {
            try {
                eachReceiver.contentEvent(contentEvent);
            } catch (Exception e) {
                LOG.warn("Receiver failed: {}", eachReceiver, e);
            }
        }
    }

    @Override
    public void notifyPermissionChanged() {
        for (InternalContentConnectorReceiver eachReceiver : this) {
            try {
                eachReceiver.permissionChanged();
            } catch (Exception e) {
                LOG.warn("Receiver failed: {}", eachReceiver, e);
            }
        }
    }
}
