/*
 * Wraps an Apache DefaultHttpClient to send GET, POST, DELETE and multipart upload requests and to
 * turn status codes into exceptions. get, post and connect build the request in getRequest, add
 * the default headers, execute it and pass the status to handleHttpResponseStatusCode. That method
 * returns only for 200, 201, 202 and 304. upload builds its own multipart POST and then follows
 * the same execute-and-check path. Default auth parameters are merged only into POST forms and
 * uploads, and a key the caller already supplies wins.
 */
package com.velridex.android.base.http;

import android.util.Log;

import com.velridex.android.base.exception.HttpAuthException;
import com.velridex.android.base.exception.HttpException;
import com.velridex.android.base.exception.HttpRefusedException;
import com.velridex.android.base.exception.HttpResponseException;
import com.velridex.android.base.exception.HttpServerException;
import com.velridex.android.base.util.NullUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpClient {

	private final static String TAG = "HttpClient";
	/**
	 * 20 s (1000 * 20 ms) to open a connection; SOCKET_TIMEOUT_MS likewise bounds each wait for
	 * data.
	 */
	private final static int CONNECTION_TIMEOUT_MS = 1000 * 20;
	private final static int SOCKET_TIMEOUT_MS = 1000 * 20;
	private final static int SOCKET_BUFFER_SIZE = 8192;

	private DefaultHttpClient client;
	/**
	 * Parameters added to every POST form and upload unless the caller's map already has the key;
	 * GET and DELETE URLs never get them.
	 */
	private Map<String, Object> defaultAuthParam;

	/**
	 * Gives callers the configured DefaultHttpClient that every request of this wrapper runs on.
	 */
	public DefaultHttpClient getClient() {
		return client;
	}

	/**
	 * Values may be single objects, written with String.valueOf, or Lists that give one header per
	 * element.
	 */
	private Map<String, Object> defaultHeaders = new HashMap<String, Object>();

	public HttpClient() {
		initClient();
	}

	public HttpResponse get(String url) throws HttpException, IOException {
		return connect(url, null, "GET");
	}

	public HttpResponse get(String url, Map<String, Object> params)
			throws HttpException, IOException {
		return connect(url, params, "GET");
	}

	public HttpResponse post(String url) throws HttpException, IOException {
		return connect(url, null, "POST");
	}

	public HttpResponse post(String url, Map<String, Object> params)
			throws HttpException, IOException {
		return connect(url, params, "POST");
	}

	/**
	 * "GET", "POST" and "DELETE" are recognised in any letter case; getRequest builds any other
	 * method name as a GET. A ClientProtocolException becomes an HttpResponseException, while
	 * other I/O errors pass up unchanged.
	 */
	public HttpResponse connect(String url, Map<String, Object> params,
			String method) throws IOException, HttpException {
		HttpUriRequest request = getRequest(url, params, method);
		if (NullUtils.isNotEmpty(defaultHeaders)) {
			for (String k : defaultHeaders.keySet()) {
				Object v = defaultHeaders.get(k);
				// Each element of a List is added as a header of its own under that name.
				if (v instanceof List<?>) {
					for (Object p : (List<?>) v) {
						request.addHeader(k, String.valueOf(p));
					}
				} else {
					// A single value replaces any header of the same name, so it is sent once.
					request.setHeader(k, String.valueOf(v));
				}
			}
		}
		HttpResponse rsp = null;
		org.apache.http.HttpResponse httpResponse;
		try {
			httpResponse = client.execute(request);
			rsp = new HttpResponse(httpResponse);
		} catch (ClientProtocolException e) {
			Log.e(TAG, e.getMessage(), e);
			throw new HttpResponseException(e.getMessage(), e);
		}
		// The status check runs after the response is wrapped, so on an error status the exception
		// is thrown and the caller gets no HttpResponse.
		if (httpResponse != null) {
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			handleHttpResponseStatusCode(statusCode, rsp);
		} else {
			Log.e(TAG, "HttpResponse is null!");
		}
		return rsp;
	}

	/**
	 * Sends params as a multipart POST: a File becomes a file part, a List gives one part per
	 * element (files and text may be mixed), and anything else is sent as UTF-8 text. For example
	 * {"img": photoFile, "tag": ["a", "b"]} yields one file part and two "tag" text parts. params
	 * must not be null.
	 */
	public HttpResponse upload(String url, Map<String, Object> params)
			throws IOException, HttpException {
		HttpPost httpPost = new HttpPost(url);
		if (NullUtils.isNotEmpty(defaultHeaders)) {
			for (String k : defaultHeaders.keySet()) {
				Object v = defaultHeaders.get(k);
				if (v instanceof List<?>) {
					for (Object p : (List<?>) v) {
						httpPost.addHeader(k, String.valueOf(p));
					}
				} else {
					httpPost.setHeader(k, String.valueOf(v));
				}
			}
		}
		MultipartEntity reqEntity = new MultipartEntity();
		// Auth defaults are added before the caller's parts and are skipped for any key that
		// params already holds.
		if (defaultAuthParam != null && !defaultAuthParam.isEmpty()) {
			for (String k : defaultAuthParam.keySet()) {
				Object v = defaultAuthParam.get(k);
				if (!params.containsKey(k)) {
					if (v instanceof List<?>) {
						for (Object p : (List<?>) v) {
							reqEntity
									.addPart(
											k,
											new StringBody(
													String.valueOf(p),
													Charset
															.forName("utf-8")));
						}
					} else {
						reqEntity
								.addPart(
										k,
										new StringBody(String.valueOf(v), Charset
												.forName("utf-8")));
					}
				}
			}
		}
		for (String k : params.keySet()) {
			Object v = params.get(k);
			if (v instanceof File) {
				reqEntity.addPart(k, new FileBody((File) v));
			} else if (v instanceof List<?>) {
				for (Object p : (List<?>) v) {
					if (p instanceof File) {
						reqEntity.addPart(k, new FileBody((File) p));
					} else {
						reqEntity.addPart(k, new StringBody(String.valueOf(p),
								Charset.forName("utf-8")));
					}
				}
			} else {
				reqEntity.addPart(k, new StringBody(String.valueOf(v), Charset
						.forName("utf-8")));
			}
		}
		httpPost.setEntity(reqEntity);

		HttpResponse rsp = null;
		org.apache.http.HttpResponse httpResponse;
		try {
			httpResponse = client.execute(httpPost);
			rsp = new HttpResponse(httpResponse);
		} catch (ClientProtocolException e) {
			Log.e(TAG, e.getMessage(), e);
			throw new HttpResponseException(e.getMessage(), e);
		}
		if (httpResponse != null) {
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			handleHttpResponseStatusCode(statusCode, rsp);
		} else {
			Log.e(TAG, "HttpResponse is null!");
		}
		return rsp;
	}

	/**
	 * Runs from the constructor, so a subclass override runs before that subclass's own field
	 * initializers. The client allows at most 5 pooled connections and uses HTTP/1.1 with UTF-8
	 * content.
	 */
	protected void initClient() {
		HttpParams params = new BasicHttpParams();
		ConnManagerParams.setMaxTotalConnections(params, 5);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		HttpConnectionParams.setConnectionTimeout(params,
				CONNECTION_TIMEOUT_MS);
		HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT_MS);
		HttpConnectionParams.setSocketBufferSize(params, SOCKET_BUFFER_SIZE);
		// Redirects are not followed, so a 301 or 302 reaches handleHttpResponseStatusCode and,
		// not being 304, is thrown as HttpException.
		HttpClientParams.setRedirecting(params, false);
		client = new DefaultHttpClient(params);
	}

	/**
	 * Builds the request only; connect adds the headers afterwards.
	 */
	protected HttpUriRequest getRequest(String url,
			Map<String, Object> params, String method) throws HttpException {
		if (params == null) {
			params = new HashMap<String, Object>();
		}
		if (method.equalsIgnoreCase("POST")) {
			List<NameValuePair> listParams = new ArrayList<NameValuePair>();
			// Missing auth keys are put into params itself, so a map passed in by the caller keeps
			// these entries after the call.
			if (NullUtils.isNotEmpty(defaultAuthParam)) {
				for (String k : defaultAuthParam.keySet()) {
					if (!params.containsKey(k)) {
						params.put(k, defaultAuthParam.get(k));
					}
				}
			}
			for (String k : params.keySet()) {
				Object v = params.get(k);
				// A List repeats the key, e.g. {ids: [1, 2]} gives the form body ids=1&ids=2.
				if (v instanceof List<?>) {
					for (Object p : (List<?>) v) {
						listParams
								.add(new BasicNameValuePair(k, String.valueOf(p)));
					}
				} else {
					listParams.add(new BasicNameValuePair(k, String.valueOf(v)));
				}
			}
			try {
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(
						listParams, "UTF-8");
				HttpPost request = new HttpPost(url);
				request.setEntity(entity);
				return request;
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, e.getMessage(), e);
				throw new HttpResponseException(e.getMessage(), e);
			}
		} else {
			if (url.indexOf("?") < 0) {
				url += "?";
			}
			try {
				for (String k : params.keySet()) {
					Object v = params.get(k);
					if (v instanceof List<?>) {
						for (Object p : (List<?>) v) {
							url += "&" + k + "="
									+ URLEncoder.encode(String.valueOf(p),
											"UTF-8");
						}
					} else {
						url += "&"
								+ k
								+ "="
								+ URLEncoder.encode(String.valueOf(v), "UTF-8");
					}
				}
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, e.getMessage(), e);
				throw new HttpResponseException(e.getMessage(), e);
			}
			// Only "DELETE" picks HttpDelete; every other method that is not POST is built as
			// HttpGet.
			if (method.equalsIgnoreCase("DELETE")) {
				return new HttpDelete(url);
			}
			return new HttpGet(url);
		}
	}

	/**
	 * The statuses listed below return normally; all others throw, with a message that starts with
	 * "code:cause\n" from getCause. For example 404 gives an HttpException whose message is
	 * "404:The URI requested ..." followed by a newline and the response body.
	 */
	protected void handleHttpResponseStatusCode(int statusCode,
			HttpResponse httpResponse) throws HttpException, IOException {
		String message = getCause(statusCode) + "\n";
		switch (statusCode) {
		case 200:
		case 201:
		case 202:
		case 304:
			return;
		case 400:
		case 406:
		case 404:
			throw new HttpException(message + httpResponse.asString(),
					statusCode);
		case 401:
			throw new HttpAuthException(message + httpResponse.asString(),
					statusCode);
		// 403 and server errors leave the response body out of the message. It is still read, so
		// that the client's one connection is released for the next request.
		case 403:
			httpResponse.asString();
			throw new HttpRefusedException(message, statusCode);
		case 500:
		case 502:
		case 503:
			httpResponse.asString();
			throw new HttpServerException(message, statusCode);
		// Any unlisted status, such as 204, 302 or 409, is treated as an error here.
		default:
			throw new HttpException(message + httpResponse.asString(),
					statusCode);
		}
	}

	/**
	 * Puts the code before a fixed text, and unknown codes get an empty text, so 418 gives "418:".
	 */
	private static String getCause(int statusCode) {
		String cause = null;
		switch (statusCode) {
		case 304:
			break;
		case 400:
			cause = "The request was invalid.  An accompanying error message will explain why. This is the status code will be returned during rate limiting.";
			break;
		case 401:
			cause = "Authentication credentials were missing or incorrect.";
			break;
		case 403:
			cause = "The request is understood, but it has been refused.  An accompanying error message will explain why.";
			break;
		case 404:
			cause = "The URI requested is invalid or the resource requested, such as a user, does not exists.";
			break;
		case 406:
			cause = "Returned by the Search API when an invalid format is specified in the request.";
			break;
		case 500:
			cause = "Something is broken.  Please post to the group so the webmaster team can investigate.";
			break;
		case 502:
			cause = "Server is down or being upgraded.";
			break;
		case 503:
			cause = "Service Unavailable: The servers are up, but overloaded with requests. Try again later. The search and trend methods use this to indicate when you are being rate limited.";
			break;
		default:
			cause = "";
		}
		return statusCode + ":" + cause;
	}

	/**
	 * @param defaultAuthMap
	 *            the default auth parameters to set
	 */
	public void setDefaultAuthMap(Map<String, Object> defaultAuthMap) {
		// The map is stored as given, so later changes made by the caller show up in following
		// requests.
		this.defaultAuthParam = defaultAuthMap;
	}

	/**
	 * @param defaultHeaders
	 *            the defaultHeaders to set
	 */
	public void setDefaultHeaders(Map<String, Object> defaultHeaders) {
		// Replaces the initial empty map; its entries are applied to every request made through
		// connect and upload.
		this.defaultHeaders = defaultHeaders;
	}

}
