/*
 * Base type for the HTTP failures. It is built either from a status code or from a cause, and a
 * cause-built instance keeps the default code.
 */
package com.velridex.android.base.exception;

/**
 * An HTTP call that failed, with the response's status code where there was one.
 */
public class HttpException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The value -1 remains only when the cause constructor is used, and means no response status
	 * exists.
	 */
	private int statusCode = -1;

	public HttpException(String message, int statusCode) {
		super(message);
		this.statusCode = statusCode;
	}

	public HttpException(String message, Throwable cause) {
		super(message, cause);
	}

	public int getStatusCode() {
		return statusCode;
	}
}
