package com.dorrizo.usercontext.privateapi;

/**
 * Listener notified when the PrivateCoreConnector has started up.
 */
public interface PrivateCoreConnectorStartupListener {

	/**
	 * Called once startup of the connector is complete.
	 * 
	 * @param privateCoreConnector the connector that has started up.
	 */
	public void startupComplete(final PrivateCoreConnector privateCoreConnector);

}
