package com.dorrizo.usercontext.protocol;

/**
 * Holder of string keys and int error codes; the two error codes differ only by value, 0 for
 * remote and 1 for unexpected.
 */
public class ContextConnectorServiceConstants {

	/** Key for application credentials. */
	public static final String APPLICATION_CREDENTIALS_KEY = "application.credentials";
	
	/** Key for data. */
	public static final String DATA_KEY = "data.key";

	/** Key for the request id. */
	public static final String REQUEST_ID_KEY = "request.id.key";
	
	/** Key for the error status. */
	public static final String ERROR_STATUS_KEY = "error.status.key";

	/**
	 * Error status for a remote error.
	 */
	public static final int REMOTE_ERROR_STATUS = 0;
	/**
	 * Error status for an unexpected error.
	 */
	public static final int UNEXPECTED_ERROR_STATUS = 1;
	
	/**
	 * Key for the error message of {@link #UNEXPECTED_ERROR_STATUS} or
	 * {@link #REMOTE_ERROR_STATUS}.
	 */
	public static final String ERROR_MESSAGE_KEY = "error.message.key";
	
	/**
	 * Private so the class cannot be instantiated.
	 */
	private ContextConnectorServiceConstants() {
	}
}
