/*
 * Constructed with a ContentService and a UserAccount, it declares no methods, so callers can only
 * create it.
 */
package com.dorrizo.usercontext.connector.request;

import com.zalsavo.faar.service.content.ContentService;
import com.zalsavo.faar.service.user.a.UserAccount;

/**
 * The history of the content delivered to the user, built over the content service and the
 * user's account; it offers no members.
 */
public class ContentDescriptorHistoryRequest {

    public ContentDescriptorHistoryRequest(ContentService contentService, UserAccount userAccount) {
    }
}
