package com.dorrizo.usercontext.protocol;

/**
 * <p>
 * The <code>ContextConnectorStatus</code> describes the status of a Context Connector.
 * </p>
 */
public enum ContextConnectorStatus {
	/**
	 * Declaration order fixes each value's ordinal, so reordering changes ordinal().
	 */
	UNKNOWN,
	NOT_INSTALLED,
	NOT_REGISTERED,
	REGISTERED,
	ENABLED,
	DISABLED, 
	TERMS_NOT_ACCEPTED
}
