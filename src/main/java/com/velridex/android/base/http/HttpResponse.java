/*
 * Wraps an Apache HttpClient response and reads its entity as text, as a raw stream, or as the
 * declared length.
 */
package com.velridex.android.base.http;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.util.EntityUtils;

/**
 * The response of an HttpClient call.
 */
public class HttpResponse {

	private org.apache.http.HttpResponse response;

	public HttpResponse(org.apache.http.HttpResponse response) {
		this.response = response;
	}

	/**
	 * The body as text, in the charset that the response names, else UTF-8.
	 */
	public String asString() throws IOException {
		// A response without an entity, such as the 304 in the tests, yields an empty string
		// without reading anything. EntityUtils uses UTF-8 only when the entity names no charset.
		return response.getEntity() == null ? "" : EntityUtils.toString(
				response.getEntity(), "UTF-8");
	}

	public InputStream asStream() throws IOException {
		return response.getEntity().getContent();
	}

	/**
	 * The length from the header, -1 when unknown.
	 */
	public Long getContentLength() {
		// A missing entity also maps to -1, matching the value the entity itself reports for an
		// unknown length.
		return response.getEntity() == null ? -1L : response.getEntity()
				.getContentLength();
	}
}
