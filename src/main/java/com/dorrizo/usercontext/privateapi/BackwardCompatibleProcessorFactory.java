/*
 * Hands out two listener registries, one for place events and one for private-place changes, plus
 * a content-event listener used for permission changes. The third is returned as a listener, not
 * as a registry to register with.
 */
package com.dorrizo.usercontext.privateapi;

import com.zalsavo.faar.service.util.WeakListenerRegistry;
import com.dorrizo.usercontext.internal.core.content.privateapi.UserContextContentEventListener;
import com.dorrizo.usercontext.internal.place.privateapi.UserContextPlaceEventListener;
import com.dorrizo.usercontext.internal.place.privateapi.UserContextPlaceListener;

/**
 * The notifiers the connectors register their listeners with.
 */
public interface BackwardCompatibleProcessorFactory {

    WeakListenerRegistry<UserContextPlaceEventListener> getPlaceEventNotifier();

    WeakListenerRegistry<UserContextPlaceListener> getPlaceNotifier();

    UserContextContentEventListener getBackwardCompatiblePermissionChangeNotifier();
}
