/*
 * A GeofenceDispatcher that does nothing. It drops listeners and place events, always reports an
 * empty event list, and passes every location request's callback to Callbacks.rejectUnsupported.
 */
package com.zalsavo.faar.service.place;

import com.zalsavo.faar.protocol.OrganizationPlaceEvent;
import com.zalsavo.faar.service.RunnerListener;
import com.zalsavo.faar.service.ServiceCallback;
import com.zalsavo.faar.service.location.LocationRequest;
import com.qualcomm.util.callback.Callbacks;

import java.util.Collections;
import java.util.List;

/**
 * Stub version
 */
public final class OrganizationPlaceStub implements GeofenceDispatcher
{
  @Override
  public final void addListener(RunnerListener<OrganizationPlaceEvent> listener)
  {

  }

  @Override
  public final List<OrganizationPlaceEvent> getEvents()
  {
    // Collections.emptyList() is immutable, so callers cannot add to the result.
    return Collections.emptyList();
  }

  @Override
  public final void addPlaceEvent(OrganizationPlaceEvent event)
  {

  }

  @Override
  public final void requestLocation(LocationRequest request, ServiceCallback<LocationRequest> callback)
  {
		// The callback is handed on to be rejected instead of being left unanswered.
		Callbacks.rejectUnsupported(callback);
  }
}
