/*
 * Keeps ConnectorPermissionChangeListener instances through the Notifier base class and sends a
 * permission-changed flag to each one it returns. Each listener is registered together with a
 * ConnectorPermissionListenerWrapper. A listener that throws is logged, and the remaining
 * listeners are still called.
 */
package com.dorrizo.usercontext.internal.listeners;

import com.dorrizo.usercontext.ConnectorPermissionChangeListener;
import com.dorrizo.usercontext.privateapi.util.Notifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectorPermissionNotifier extends Notifier<ConnectorPermissionChangeListener>{

    private static Logger logger = LoggerFactory.getLogger(ConnectorPermissionNotifier.class);

    @Override
    public final synchronized void addListener(ConnectorPermissionChangeListener listener) {
        addListener(listener, new ConnectorPermissionListenerWrapper(listener));
    }

    /**
     * The Boolean is passed to listeners unchanged, null included.
     */
    public final void notifyConnectorPermissionChanged(Boolean permissionchanged) {
       for (ConnectorPermissionChangeListener listener:getListeners()){
            try {
                listener.permissionChanged(permissionchanged);
            } catch (Exception e) {
                logger.error("Listener failed", e);
            }
        }
    }
}
