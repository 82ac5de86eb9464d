package com.dorrizo.usercontext.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.zalsavo.faar.service.UserContextService;

/**
 * The SDK's Android service: keeps the process alive and, when bound, hands over the process's
 * {@link UserContextService}.
 */
public class UserContextAndroidService extends Service {

	/** The binder a {@link ServiceBindingConnection} receives. */
	public final class LocalBinder extends Binder {
		public UserContextService getService() {
			return UserContextService.getInstance(getApplicationContext());
		}
	}

	private final LocalBinder binder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
