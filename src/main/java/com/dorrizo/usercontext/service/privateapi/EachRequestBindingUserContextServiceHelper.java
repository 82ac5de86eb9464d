/*
 * Gives each request its own binding to the user-context service in this application, keyed by the
 * callback's request id. bindToService records the connection under that id before binding, so
 * unbindFromService can later find and release it, as the callback does once it has used the
 * service.
 */
package com.dorrizo.usercontext.service.privateapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.zalsavo.faar.service.util.UserContextProperties;
import com.dorrizo.usercontext.service.ServiceBindingConnection;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EachRequestBindingUserContextServiceHelper {

	private final static Logger log = LoggerFactory.getLogger(EachRequestBindingUserContextServiceHelper.class);
	
	private final Context context;
	private final String serviceAction;
	/**
	 * Maps each request id to its open connection; an entry is removed on unbind or when binding
	 * fails.
	 */
	private final Map<String, ServiceBindingConnection> connections;

	public EachRequestBindingUserContextServiceHelper(Context context) {
		this.context = context;
		this.connections = new HashMap<String, ServiceBindingConnection>();
		
		final UserContextProperties ucp = new UserContextProperties(context);
		serviceAction = ucp.getContextServiceAction();
	}
	
    public void bindToService(final UnbindingServiceConnectionCallback callback) {
    	log.debug("binding to LocalService");

		final ServiceBindingConnection connection = new ServiceBindingConnection(callback);
    	connections.put(callback.getRequestId(), connection);
    	
    	// bind to the service within this application's package
		final Intent intent = new Intent(serviceAction); 
    	intent.setPackage(context.getPackageName());		
		final boolean isSuccess = context.bindService(intent, connection,
				Context.BIND_AUTO_CREATE);
		
		if(isSuccess) {
			// After a successful bind the service is also started, so its life is not tied only to
			// this binding.
			final ComponentName compName = context.startService(intent); 
			log.info("Local Service was started by " + compName.getPackageName() + " application");
		} else {
			// On failure no callback comes to release the connection, so it is dropped here.
			log.error("Local Service binding failed: " + serviceAction);
			unbindFromService(callback.getRequestId());
		}
		
    }
	
	public void unbindFromService(final String requestId) {
		final ServiceBindingConnection connection = connections.remove(requestId);
		// An unknown or already removed id does nothing, and unbindService is called only when the
		// connection reports it is bound, so a second call for the same id is a no-op.
		if (connection != null && connection.isBound()) {
			log.debug("unbinding from LocalService");
			context.unbindService(connection);
		}
	}
}
