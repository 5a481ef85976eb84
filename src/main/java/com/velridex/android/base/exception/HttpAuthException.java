/*
 * Carries a 401 status through the HttpException constructor, so callers can catch authentication
 * failures by type.
 */
package com.velridex.android.base.exception;

/**
 * Thrown by HttpClient for status 401.
 */
public class HttpAuthException extends HttpException {

	private static final long serialVersionUID = 1L;

	public HttpAuthException(String message, int statusCode) {
		super(message, statusCode);
	}
}
