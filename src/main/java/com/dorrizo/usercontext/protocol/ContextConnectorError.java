package com.dorrizo.usercontext.protocol;

/**
 * Errors a connector reports to its callback, each with its own code.
 */
public enum ContextConnectorError {
	AUTHENTICATION_FAILURE(1, "Application is not authenticated"),
	GIMBAL_NOT_ENABLED(2, "User context is not enabled"),
	NOT_REGISTERED_ERROR(3, "User is not registered");

	private final int errorCode;
	private final String errorMessage;

	private ContextConnectorError(final int errorCode, final String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
