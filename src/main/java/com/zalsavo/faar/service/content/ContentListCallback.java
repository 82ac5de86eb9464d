/*
 * Adapts a raw ContentDescriptor array from a content search into a List for the caller's
 * callback, logging each returned descriptor as queried content first. Failures are forwarded
 * unchanged.
 */
package com.zalsavo.faar.service.content;

import com.zalsavo.faar.protocol.content.ContentDescriptor;
import com.zalsavo.faar.service.ServiceCallback;

import java.util.Arrays;
import java.util.Collections;

final class ContentListCallback implements
		ServiceCallback<ContentDescriptor[]> {

	private ContentManager owner;
	private ServiceCallback callback;	

	ContentListCallback(ContentManager owner, ServiceCallback callback) {
		this.owner = owner;
		this.callback = callback;	
	}

	@Override
	public void failure(int errorCode, String responseBody) {
		callback.failure(errorCode, responseBody);
	}

	@Override
	public void success(ContentDescriptor[] response) {
		
		// A null body yields an empty list and skips the logging step.
		if (response == null) {
			callback.success(Collections.<ContentDescriptor> emptyList());
		} else {
			owner.logQueriedContent(Arrays.asList(response));
			callback.success(Arrays.asList(response));
		}
	}	
}
