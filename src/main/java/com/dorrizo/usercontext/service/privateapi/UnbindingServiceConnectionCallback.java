/*
 * Base for one-shot requests: each instance gets a random UUID request id, and on connection it
 * runs serviceConnected, then has the helper release that id's binding.
 */
package com.dorrizo.usercontext.service.privateapi;

import com.zalsavo.faar.service.UserContextService;
import com.dorrizo.usercontext.service.ServiceConnectionListener;

import java.util.UUID;

public abstract class UnbindingServiceConnectionCallback implements ServiceConnectionListener {

	private final String requestId;
	private final EachRequestBindingUserContextServiceHelper helper;
	
	public UnbindingServiceConnectionCallback(final EachRequestBindingUserContextServiceHelper helper) {
		this.helper = helper;
		this.requestId = UUID.randomUUID().toString();
	}
	
	@Override
	public void onServiceConnected(final UserContextService service) {
		serviceConnected(service);
		// Unbinding comes after serviceConnected, so the service stays bound while the subclass
		// uses it.
		helper.unbindFromService(requestId);
	}
	
	public abstract void serviceConnected(final UserContextService service);
	
	public String getRequestId() {
		return requestId;
	}
}
