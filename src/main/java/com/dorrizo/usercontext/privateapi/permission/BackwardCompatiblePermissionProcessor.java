package com.dorrizo.usercontext.privateapi.permission;

import android.content.Context;

import com.dorrizo.usercontext.privateapi.PrivateCoreConnector;
import com.dorrizo.usercontext.privateapi.PrivateCoreConnectorStartupListener;
import com.dorrizo.usercontext.privateapi.util.CorePermissionProcessor;

/**
 * PermissionProcessor whose state also depends on the CorePermissionProcessor,
 * which is obtained once the PrivateCoreConnector has started up.
 */
public abstract class BackwardCompatiblePermissionProcessor extends PermissionProcessor implements PrivateCoreConnectorStartupListener {

	// set once the connector has started up; it gets the core service at once
	protected CorePermissionProcessor corePermissionProcessor; 
	
	// gets the PrivateCoreConnector and registers for its startup
	public BackwardCompatiblePermissionProcessor(final Context context) {
		super(context);
		
		final PrivateCoreConnector bcPrivateCoreConnector = new PrivateCoreConnector(context);
		// Registering as a listener fills corePermissionProcessor; while it is null,
		// isEnabled and setPermission throw.
		bcPrivateCoreConnector.addStartupListener(this);
	}

	/**
	 * Returns the permissions of this PermissionProcessor and the CorePermissionProcessor
	 * @throws IllegalStateException if the permission for Core had not been asynchronously
	 * received yet.
	 */
	@Override
	public boolean isEnabled() {
		if (corePermissionProcessor == null) {
			throw new IllegalStateException("Startup is not complete - can't request permission state yet");
		}
		// True only when both Core and this processor allow it; this processor's own state is
		// checked only if Core is enabled.
		return this.corePermissionProcessor.isEnabled() && isMyPermissionEnabled();
	}
	
	/**
	 * Sets "my" permission only.
	 *
	 * @throws IllegalStateException if the permission for Core had not been asynchronously
	 * received yet.
	 */
	@Override
	public void setPermission(final boolean newPermissionAllow) {
		if (corePermissionProcessor == null) {
			throw new IllegalStateException("Startup is not complete - can't set permission state yet");
		}
		// The Core permission is left unchanged; the null check above only gates the call.
		super.setPermission(newPermissionAllow);
	}
	
	@Override
	public void startupComplete(PrivateCoreConnector privateCoreConnector) {
		// Once a non-null processor is stored here, isEnabled and setPermission stop throwing.
		corePermissionProcessor = privateCoreConnector.getCorePermissionProcessor();
	}

}
