package com.dorrizo.usercontext.connector.request;

import com.zalsavo.faar.service.content.ContentService;
import com.zalsavo.faar.service.user.a.UserAccount;

/**
 * The history of the content delivered to the user.
 */
public class ContentDescriptorHistoryRequest {
    private final ContentService contentService;
    private final UserAccount userAccount;

    public ContentDescriptorHistoryRequest(ContentService contentService, UserAccount userAccount) {
        this.contentService = contentService;
        this.userAccount = userAccount;
    }
}
