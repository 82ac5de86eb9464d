/*
 * Every method returns at once with no effect, except searchContent, which hands its callback to
 * Callbacks.rejectUnsupported.
 */
package com.zalsavo.faar.service.content;

import com.zalsavo.faar.protocol.PushEvent;
import com.zalsavo.faar.protocol.content.ContentDescriptor;
import com.zalsavo.faar.protocol.content.ContentDescriptorHistory;
import com.zalsavo.faar.protocol.content.ContentFilter;
import com.zalsavo.faar.service.ServiceCallback;
import com.qualcomm.util.callback.Callbacks;
import com.dorrizo.usercontext.internal.core.content.privateapi.InternalContentConnectorReceiver;

import java.util.Collections;
import java.util.List;

/**
 * Content service of client-only mode: there is no content server, so no content is ever
 * delivered and a search is rejected as unsupported.
 */
public final class ClientOnlyContentService implements ContentService {

	@Override
	public void registerReceiver(InternalContentConnectorReceiver receiver) {
	}

	@Override
	public void handlePush(PushEvent push) {
	}

	@Override
	public List<ContentDescriptorHistory> getHistory(Long organizationId) {
		// The same empty immutable list for any organization id, null included; callers must not
		// add to it.
		return Collections.<ContentDescriptorHistory> emptyList();
	}

	@Override
	public void searchContent(ContentFilter filter, ServiceCallback<List<ContentDescriptor>> callback) {
		Callbacks.rejectUnsupported(callback);
	}
}
