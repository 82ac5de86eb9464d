/*
 * Bean for an error body. statusCode is a primitive, so it reads 0 when the body omits it.
 */
package com.zalsavo.faar.protocol;

/**
 * Body of a failed REST call.
 */
public class ErrorResponse {
	private int statusCode;
	private String errorMessage;

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(final int statusCode) {
		this.statusCode = statusCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(final String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
