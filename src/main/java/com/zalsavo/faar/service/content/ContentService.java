/*
 * Contract for content delivery and lookup. History is returned directly, while a search reports
 * its outcome through a callback, and implementations differ by mode.
 */
package com.zalsavo.faar.service.content;

import com.zalsavo.faar.protocol.PushEvent;
import com.zalsavo.faar.protocol.content.ContentDescriptor;
import com.zalsavo.faar.protocol.content.ContentDescriptorHistory;
import com.zalsavo.faar.protocol.content.ContentFilter;
import com.zalsavo.faar.service.ServiceCallback;
import com.dorrizo.usercontext.internal.core.content.privateapi.InternalContentConnectorReceiver;

import java.util.List;

/**
 * Content for the user: delivered on place, time and push events, searched by filter, and the
 * history of what was delivered.
 */
public interface ContentService {

    void registerReceiver(InternalContentConnectorReceiver receiver);

    void handlePush(PushEvent push);

    /**
     * Returns its result directly, unlike searchContent, which answers through the callback.
     */
    List<ContentDescriptorHistory> getHistory(Long organizationId);

    void searchContent(ContentFilter filter, ServiceCallback<List<ContentDescriptor>> callback);
}
