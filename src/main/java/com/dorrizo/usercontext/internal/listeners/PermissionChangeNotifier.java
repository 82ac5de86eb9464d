/*
 * Registers PermissionChangeListener instances through the Notifier base class, each paired with a
 * PermissionListenerWrapper. It then hands a ContextConnectorPermissions value to every listener
 * that getListeners returns.
 */
package com.dorrizo.usercontext.internal.listeners;

import com.dorrizo.usercontext.PermissionChangeListener;
import com.dorrizo.usercontext.privateapi.util.Notifier;
import com.dorrizo.usercontext.protocol.ContextConnectorPermissions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PermissionChangeNotifier extends Notifier<PermissionChangeListener>{

    private static Logger logger = LoggerFactory.getLogger(PermissionChangeNotifier.class);

    @Override
    public final synchronized void addListener(PermissionChangeListener listener) {
        addListener(listener, new PermissionListenerWrapper(listener));
    }

    public final void notifyPermissionChanged(ContextConnectorPermissions permissions) {
       for (PermissionChangeListener listener:getListeners()){
            // Catching per listener keeps one exception from cutting off delivery to the listeners
            // after it.
            try {
                listener.permissionChanged(permissions);
            } catch (Exception e) {
                logger.error("Listener failed", e);
            }
        }
    }
}
