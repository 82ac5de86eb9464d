/*
 * Completes a place-event content search. On success it stores a record for each returned
 * descriptor against the originating place event, then delivers the content through the owning
 * ContentManager. On failure it only logs the response body.
 */
package com.zalsavo.faar.service.content;

import com.zalsavo.faar.protocol.OrganizationPlaceEvent;
import com.zalsavo.faar.protocol.content.ContentDescriptor;
import com.zalsavo.faar.protocol.content.OrganizationPlaceEventContent;
import com.zalsavo.faar.service.ServiceCallback;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

final class PlaceContentCallback implements
		ServiceCallback<ContentDescriptor[]> {

	private ContentManager owner;
	private OrganizationPlaceEvent placeEvent;

	PlaceContentCallback(ContentManager owner, OrganizationPlaceEvent placeEvent) {
		this.owner = owner;
		this.placeEvent = placeEvent;
	}

	@Override
	public void failure(int errorCode, String responseBody) {
		ContentManager.logger.error("Unable to get place based content: {}", responseBody);
	}

	@Override
	public void success(ContentDescriptor[] response) {
		// A null response becomes an empty list. That stores nothing, and because deliverContent
		// skips empty content, it delivers nothing.
		List<ContentDescriptor> descriptors = (response == null) ? Collections
				.<ContentDescriptor> emptyList() : Arrays.asList(response);
		// Records are stored before delivery.
		owner.storePlaceRecords(placeEvent, descriptors);
		OrganizationPlaceEventContent content = new OrganizationPlaceEventContent(
				placeEvent, descriptors);
		owner.deliverContent(content);
	}
}
