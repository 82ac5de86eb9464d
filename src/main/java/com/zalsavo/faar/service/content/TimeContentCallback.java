/*
 * Time-event counterpart of PlaceContentCallback. It stores records for the returned descriptors,
 * including the event's interval as a time window, then delivers them as TimeEventContent.
 * Failures are only logged.
 */
package com.zalsavo.faar.service.content;

import com.zalsavo.faar.protocol.TimeEvent;
import com.zalsavo.faar.protocol.content.ContentDescriptor;
import com.zalsavo.faar.protocol.content.TimeEventContent;
import com.zalsavo.faar.service.ServiceCallback;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

final class TimeContentCallback implements
		ServiceCallback<ContentDescriptor[]> {

	private ContentManager owner;
	private TimeEvent event;

	TimeContentCallback(ContentManager owner, TimeEvent timeEvent) {
		this.owner = owner;
		this.event = timeEvent;
	}

	@Override
	public void failure(int errorCode, String responseBody) {
		ContentManager.logger.error("Unable to get time based content: {}", responseBody);
	}

	@Override
	public void success(ContentDescriptor[] response) {
		// A null response becomes an empty list, so nothing is stored or delivered.
		List<ContentDescriptor> descriptors = (response == null) ? Collections
				.<ContentDescriptor> emptyList() : Arrays.asList(response);
		owner.storeTimeRecords(event, descriptors);
		TimeEventContent content = new TimeEventContent(event, descriptors);
		owner.deliverContent(content);
	}
}
