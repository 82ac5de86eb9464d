package com.dorrizo.usercontext.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * One binding to {@link UserContextAndroidService}: hands the service to its listener once bound.
 */
public class ServiceBindingConnection implements ServiceConnection {

	private final ServiceConnectionListener listener;
	private boolean bound;

	public ServiceBindingConnection(ServiceConnectionListener listener) {
		this.listener = listener;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		bound = true;
		listener.onServiceConnected(((UserContextAndroidService.LocalBinder) binder).getService());
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		bound = false;
	}

	public boolean isBound() {
		return bound;
	}
}
