package com.zalsavo.faar.service.places;

import com.zalsavo.faar.protocol.PrivatePlace;

import java.util.List;

/**
 * Source of the private places.
 */
public interface PlaceDispatcher {
    List<PrivatePlace> getPrivatePlaces();
}
