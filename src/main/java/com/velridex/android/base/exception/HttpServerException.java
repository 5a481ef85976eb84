/*
 * Passes the server-error status on unchanged, so callers can read which of 500, 502 or 503 came
 * back.
 */
package com.velridex.android.base.exception;

/**
 * Thrown by HttpClient for status 500, 502 or 503.
 */
public class HttpServerException extends HttpException {

	private static final long serialVersionUID = 1L;

	public HttpServerException(String message, int statusCode) {
		super(message, statusCode);
	}
}
