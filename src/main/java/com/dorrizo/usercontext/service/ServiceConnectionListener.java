package com.dorrizo.usercontext.service;

import com.zalsavo.faar.service.UserContextService;

/**
 * Told when a binding to the SDK's service hands over the running {@link UserContextService}.
 */
public interface ServiceConnectionListener {

	void onServiceConnected(UserContextService service);
}
