/*
 * Exercises HttpClient against a local server that logs each request as two entries in seen. The
 * first entry holds the method, raw query and X-Token header, and the second holds the body
 * decoded as ISO-8859-1. The tests read those entries to check query encoding, default headers,
 * form parameters, merging of default auth values, multipart uploads, and the mapping of status
 * codes to exception types.
 */
package com.velridex.android.base.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import com.velridex.android.base.TestServer;
import com.velridex.android.base.exception.HttpAuthException;
import com.velridex.android.base.exception.HttpException;
import com.velridex.android.base.exception.HttpRefusedException;
import com.velridex.android.base.exception.HttpServerException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

	private HttpServer server;
	/**
	 * Each request adds two entries, so request n occupies indexes 2n and 2n+1.
	 */
	private final List<String> seen = new ArrayList<String>();
	private final HttpClient client = new HttpClient();

	@Before
	public void startServer() throws Exception {
		// Answers /NNN with status NNN and the body "body NNN", everything else with 200.
		server = TestServer.start(exchange -> {
			byte[] body = exchange.getRequestBody().readAllBytes();
			seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery()
					+ " " + exchange.getRequestHeaders().getFirst("X-Token"));
			// ISO-8859-1 maps every byte to one char, so multipart bytes survive intact as a
			// string.
			seen.add(new String(body, StandardCharsets.ISO_8859_1));
			String path = exchange.getRequestURI().getPath();
			// For example, /404 yields status 404, while /p and /up are not three digits and yield
			// 200.
			int status = path.matches("/\\d{3}") ? Integer.parseInt(path.substring(1)) : 200;
			TestServer.reply(exchange, status,
					status == 304 ? new byte[0] : ("body " + status).getBytes());
		});
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/**
	 * Pairs alternate arguments as key then value, and the keys must be Strings.
	 */
	private static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return map;
	}

	@Test
	public void getAndDeleteSendQueryAndDefaultHeaders() throws Exception {
		client.setDefaultHeaders(map("X-Token", "t1"));
		assertEquals("body 200", client.get(TestServer.url(server, "/p"), map("a", "x y")).asString());
		client.connect(TestServer.url(server, "/p"), null, "DELETE");
		// The raw query begins with & and encodes the space as +. X-Token comes only from the
		// default headers.
		assertEquals("GET &a=x+y t1", seen.get(0));
		// Index 2 is the DELETE's first entry. Passing null params still leaves the default header
		// on the request.
		assertTrue(seen.get(2).startsWith("DELETE "));
		assertTrue(seen.get(2).endsWith(" t1"));
	}

	@Test
	public void postSendsParamsAndDefaultAuth() throws Exception {
		client.setDefaultAuthMap(map("token", "default", "user", "u"));
		// A list value becomes one pair per element. The caller's token replaces the default one,
		// and the default user is added, making four pairs.
		client.post(TestServer.url(server, "/p"), map("a", Arrays.asList("1", "2"), "token", "mine"));
		List<String> form = Arrays.asList(seen.get(1).split("&"));
		assertTrue(seen.get(0).startsWith("POST "));
		assertTrue(form.containsAll(Arrays.asList("a=1", "a=2", "token=mine", "user=u")));
		// Exactly four pairs shows the default token was not sent alongside the caller's token.
		assertEquals(4, form.size());
	}

	@Test
	public void uploadSendsFileAndTextParts() throws Exception {
		File file = File.createTempFile("upload", ".txt");
		Files.write(file.toPath(), "file bytes".getBytes());
		client.setDefaultAuthMap(map("user", "u"));
		// A File value becomes a file part with the file's name as filename, and a String value
		// becomes a plain text part.
		client.upload(TestServer.url(server, "/up"), map("f", file, "t", "text"));
		String body = seen.get(1);
		assertTrue(body.contains("name=\"f\"; filename=\"" + file.getName() + "\""));
		assertTrue(body.contains("file bytes"));
		assertTrue(body.contains("name=\"t\""));
		assertTrue(body.contains("text"));
		assertTrue(body.contains("name=\"user\""));
		// Only the default user is merged into the upload, because the default map set here has no
		// token.
		assertFalse(body.contains("name=\"token\""));
	}

	@Test
	public void statusCodesBecomeExceptions() throws Exception {
		try {
			client.get(TestServer.url(server, "/404"));
			fail();
		} catch (HttpException e) {
			assertEquals(404, e.getStatusCode());
			// The message starts with the code and a colon, and it includes the response body.
			assertTrue(e.getMessage().startsWith("404:"));
			assertTrue(e.getMessage().contains("body 404"));
		}
		// Types are compared by exact class, so 404 stays a plain HttpException while 401, 403 and
		// 503 get their own types.
		expect(HttpAuthException.class, 401);
		expect(HttpRefusedException.class, 403);
		expect(HttpServerException.class, 503);
		// A 304 raises no exception, and its missing body reads back as an empty string.
		assertEquals("", client.get(TestServer.url(server, "/304")).asString());
	}

	private void expect(Class<? extends HttpException> type, int status) throws Exception {
		try {
			client.get(TestServer.url(server, "/" + status));
			fail();
		} catch (HttpException e) {
			// Uses equality rather than instanceof, because every subtype would also pass as an
			// HttpException.
			assertEquals(type, e.getClass());
			assertEquals(status, e.getStatusCode());
		}
	}
}
