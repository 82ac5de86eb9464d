package com.dorrizo.usercontext.connector.request;

import com.zalsavo.faar.service.content.ContentService;
import com.zalsavo.faar.service.user.a.UserAccount;

/**
 * The history of the content delivered to the user; no call is offered yet.
 */
public class ContentDescriptorHistoryRequest {

    public ContentDescriptorHistoryRequest(ContentService contentService, UserAccount userAccount) {
    }
}
