/*
 * Passes a 403 status to HttpException, so a refusal can be caught apart from other failures.
 */
package com.velridex.android.base.exception;

/**
 * Thrown by HttpClient for status 403.
 */
public class HttpRefusedException extends HttpException {

	private static final long serialVersionUID = 1L;

	public HttpRefusedException(String message, int statusCode) {
		super(message, statusCode);
	}
}
