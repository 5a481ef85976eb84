/*
 * Tests AsynImageLoader with local files and a local server, counting requests to prove caching
 * and retry behaviour. Each test passes a SoftReference to one ImageView and a placeholder
 * resource. It then polls with shown, which idles the main looper until the view holds a bitmap
 * that did not come from the placeholder. The server's answer depends on the path prefix and, for
 * /flaky, on the running request count.
 */
package com.velridex.android.base.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;
import com.velridex.android.base.TestServer;
import com.velridex.android.base.http.HttpClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.SoftReference;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AsynImageLoaderTest {

	private static final int PLACEHOLDER = android.R.drawable.ic_menu_report_image;

	private final Context context = RuntimeEnvironment.getApplication();
	private final ImageView view = new ImageView(context);
	/**
	 * Counts every request the server receives during one test. /flaky depends on this count, so
	 * that test's first two requests must also be the first two overall.
	 */
	private final AtomicInteger requests = new AtomicInteger();
	private HttpServer server;

	@Before
	public void startServer() throws Exception {
		// /missing/... answers 404, /flaky/... 500 on the first request and half a PNG on the
		// second, any other path a 200x100 PNG.
		byte[] png = png(200, 100);
		server = TestServer.start(exchange -> {
			int request = requests.incrementAndGet();
			boolean flaky = exchange.getRequestURI().getPath().startsWith("/flaky");
			boolean missing = exchange.getRequestURI().getPath().startsWith("/missing");
			// Request 1 fails with 500. Request 2 declares the full length but sends half the PNG
			// and closes, so the client receives a truncated body.
			if (flaky && request == 1) {
				TestServer.reply(exchange, 500, new byte[0]);
			} else if (flaky && request == 2) {
				exchange.sendResponseHeaders(200, png.length);
				exchange.getResponseBody().write(png, 0, png.length / 2);
				exchange.close();
			} else {
				TestServer.reply(exchange, missing ? 404 : 200, missing ? new byte[0] : png);
			}
		});
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private static byte[] png(int width, int height) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A blank bitmap of the requested size is compressed to PNG bytes, giving a valid image
		// with known dimensions.
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(
				Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** Runs the main looper until the view shows a bitmap, or for five seconds. */
	private Bitmap shown() throws InterruptedException {
		// 500 rounds of 10 ms make up the five seconds, and a null return means the time ran out.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			// The placeholder can also be a BitmapDrawable, so its resource id is compared as
			// well.
			if (view.getDrawable() instanceof BitmapDrawable
					&& shadowOf(view.getDrawable()).getCreatedFromResId() != PLACEHOLDER)
				return ((BitmapDrawable) view.getDrawable()).getBitmap();
			Thread.sleep(10);
		}
		return null;
	}

	private void show(AsynImageLoader loader, String url) {
		loader.showImageAsyn(new SoftReference<ImageView>(view), url, PLACEHOLDER);
	}

	@Test
	public void showsLocalFileAfterPlaceholder() throws Exception {
		File file = new File(context.getCacheDir(), "local.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(png(30, 20));
		}
		show(new AsynImageLoader(new HttpClient(), context), file.getPath());
		// The placeholder is set during the call itself, before any background work has finished.
		assertEquals(PLACEHOLDER, shadowOf(view.getDrawable()).getCreatedFromResId());
		Bitmap bitmap = shown();
		assertEquals(30, bitmap.getWidth());
		assertEquals(20, bitmap.getHeight());
	}

	@Test
	public void httpImageIsCachedOnDiskAndInMemory() throws Exception {
		AsynImageLoader loader = new AsynImageLoader(new HttpClient(), context);
		show(loader, TestServer.url(server, "/img/a.png"));
		assertEquals(200, shown().getWidth());
		// The disk cache file sits under the cache directory, at the host followed by the URL
		// path.
		assertTrue(new File(context.getCacheDir(), TestServer.host(server) + "/img/a.png").isFile());
		// Clearing the view means the next assertion sees only what the second call sets.
		view.setImageDrawable(null);
		show(loader, TestServer.url(server, "/img/a.png"));
		// Read without polling, because the memory cache sets the bitmap during the call. The
		// single request shows the second call never touched the network.
		assertEquals(200, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
		assertEquals(1, requests.get());
	}

	@Test
	public void maxSizeScalesImageDown() throws Exception {
		new AsynImageLoader(new HttpClient(), context).showImageAsyn(new SoftReference<ImageView>(
				view), TestServer.url(server, "/b.png"), PLACEHOLDER, 50, 50);
		Bitmap bitmap = shown();
		assertEquals(50, bitmap.getWidth());
		assertEquals(25, bitmap.getHeight());
	}

	@Test
	public void httpErrorKeepsPlaceholderAndIsNotRetried() throws Exception {
		show(new AsynImageLoader(new HttpClient(), context), TestServer.url(server, "/missing/c.png"));
		// shown gives null after five seconds, because the view keeps the placeholder.
		assertEquals(null, shown());
		assertEquals(PLACEHOLDER, shadowOf(view.getDrawable()).getCreatedFromResId());
		// Only one request is made, so the 404 is not fetched again.
		assertEquals(1, requests.get());
	}

	@Test
	public void failedDownloadsLeaveNoCacheFileAndAreFetchedAgain() throws Exception {
		String url = TestServer.url(server, "/flaky/d.png");
		AsynImageLoader loader = new AsynImageLoader(new HttpClient(), context);
		show(loader, url);
		// Both calls start before any looper idling, and they consume request 1, the 500, and
		// request 2, the truncated PNG.
		show(loader, url);
		// Returns once the second task is done, whatever it showed.
		shown();
		view.setImageDrawable(null);
		// A new loader starts with an empty memory cache, so this call must use disk or the
		// network. A third request shows neither failure left a cache file.
		show(new AsynImageLoader(new HttpClient(), context), url);
		assertEquals(200, shown().getWidth());
		assertEquals(3, requests.get());
	}

	@Test
	public void loaderWithoutContextShowsHttpImage() throws Exception {
		// A unique name keeps a file from an earlier run in the shared temp directory from serving
		// the image.
		String name = "/asyn-" + System.nanoTime() + ".png";
		// Without a Context, the cache lives under java.io.tmpdir, which is where the cleanup
		// below looks.
		show(new AsynImageLoader(new HttpClient()), TestServer.url(server, name));
		assertEquals(100, shown().getHeight());
		File dir = new File(System.getProperty("java.io.tmpdir"), TestServer.host(server));
		new File(dir, name).delete();
		// File.delete removes the host folder only when it is empty.
		dir.delete();
	}
}
