/*
 * Holds a connector's status together with its permissions as one result object. Both fields stay
 * null until their setters are called, and the getters return whatever was last stored, with no
 * checks.
 */
package com.dorrizo.usercontext.protocol;

public class ContextConnectorResponse {
	private ContextConnectorStatus contextConnectorStatus;
	private ContextConnectorPermissions contextConnectorPermissions;
	
	public ContextConnectorStatus getContextConnectorStatus() {
		return contextConnectorStatus;
	}
	
	public void setContextConnectorStatus(final ContextConnectorStatus contextConnectorStatus) {
		this.contextConnectorStatus = contextConnectorStatus;
	}
	
	public ContextConnectorPermissions getContextConnectorPermissions() {
		return contextConnectorPermissions;
	}

	public void setContextConnectorPermissions(final ContextConnectorPermissions contextConnectorPermissions) {
		this.contextConnectorPermissions = contextConnectorPermissions;
	}

}
