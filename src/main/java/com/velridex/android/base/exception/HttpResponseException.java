/*
 * Wraps a cause rather than a status, so getStatusCode on it returns HttpException's default of
 * -1.
 */
package com.velridex.android.base.exception;

/**
 * A protocol or encoding failure that HttpClient met while building or reading a request.
 */
public class HttpResponseException extends HttpException {

	private static final long serialVersionUID = 1L;

	public HttpResponseException(String message, Throwable cause) {
		super(message, cause);
	}
}
