/*
 * Runs DownloadTask against a local server and checks the saved file, the progress dialog, the
 * cancel button and error handling. The server has three behaviours: /file sends 5000 bytes at
 * once, /slow sends 1000 and then waits on the resume latch before sending the other 4000, and
 * every other path answers 404. Each test starts one task with a callback that records the saved
 * path, waits for the task, then idles the main looper.
 */
package com.velridex.android.base.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.velridex.android.base.TestServer;
import com.velridex.android.base.http.HttpClient;
import com.velridex.android.base.util.DownloadCallback;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	/**
	 * 5000 bytes is 5000 / 1024 = 4.8828 KB, which the progress text shows as 4.88KB.
	 */
	private final byte[] content = new byte[5000];
	/**
	 * Holds /slow in the middle of its body until the test has pressed cancel, so the cancel lands
	 * before the download can complete.
	 */
	private final CountDownLatch resume = new CountDownLatch(1);
	/**
	 * The test never creates the new/dir parents, so a saved file shows the task created them.
	 */
	private final File savePath = new File(activity.getCacheDir(), "new/dir/file.bin");
	private String calledWith;
	private HttpServer server;

	@Before
	public void startServer() throws Exception {
		Arrays.fill(content, (byte) 7);
		// /file sends the 5000 bytes, /slow sends 1000 of them and the rest once resumed, other
		// paths answer 404.
		server = TestServer.start(exchange -> {
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/slow")) {
				exchange.sendResponseHeaders(200, content.length);
				OutputStream out = exchange.getResponseBody();
				out.write(content, 0, 1000);
				out.flush();
				try {
					// Waits at most five seconds, so a test that never counts down still finishes.
					resume.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
				out.write(content, 1000, 4000);
				exchange.close();
			} else {
				TestServer.reply(exchange, path.equals("/file") ? 200 : 404,
						path.equals("/file") ? content : new byte[0]);
			}
		});
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private DownloadTask start(String path) {
		DownloadTask task = new DownloadTask(activity, new HttpClient());
		task.execute(new DownloadCallback(TestServer.url(server, path), savePath.getPath(),
				savePath -> calledWith = savePath));
		return task;
	}

	private static void finish(DownloadTask task) throws Exception {
		// The timed get keeps a stuck download from hanging the build.
		task.get(5, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void savesFileShowingProgress() throws Exception {
		finish(start("/file"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ViewGroup view = (ViewGroup) shadowOf(dialog).getView();
		assertArrayEquals(content, Files.readAllBytes(savePath.toPath()));
		// Child 0 of the dialog view is the progress bar and child 1 is the size text.
		assertEquals(100, ((ProgressBar) view.getChildAt(0)).getProgress());
		assertEquals("4.88KB/4.88KB", ((TextView) view.getChildAt(1)).getText().toString());
		assertFalse(dialog.isShowing());
		assertEquals(savePath.getPath(), calledWith);
	}

	@Test
	public void cancelButtonStopsDownload() throws Exception {
		DownloadTask task = start("/slow");
		// The positive button cancels. Idling runs the click before the server is released, so the
		// task sees the cancel while data is still pending.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		resume.countDown();
		finish(task);
		// Fewer than 5000 bytes on disk and no callback show the download stopped partway.
		assertTrue(savePath.length() < content.length);
		assertNull(calledWith);
	}

	@Test
	public void httpErrorGoesToOnError() throws Exception {
		finish(start("/missing"));
		// The message of the 404 HttpException, starting with the code, appears as a toast, and
		// the dialog is closed.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("404:"));
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertNull(calledWith);
	}
}
