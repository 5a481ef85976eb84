/*
 * A runnable demonstration rather than an assertion test. Given a URL in the url system property,
 * it opens an activity that loads that image asynchronously into an ImageView and waits for the
 * placeholder to be replaced. It then downloads the same URL into the cache directory with
 * DownloadTask and prints the saved size. Without the property it prints instructions and returns,
 * so ordinary test runs pass.
 */
package com.velridex.android.base.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ImageView;

import com.velridex.android.base.activity.BaseActivity;
import com.velridex.android.base.http.HttpClient;
import com.velridex.android.base.task.DownloadTask;
import com.velridex.android.base.util.AsynImageLoader;
import com.velridex.android.base.util.DownloadCallback;

import java.io.File;
import java.lang.ref.SoftReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * An app's part, run under Robolectric: mvn -q test -Dtest=Example -Durl=URL
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	private static final int PLACEHOLDER = android.R.drawable.ic_menu_gallery;

	public static class ExampleActivity extends BaseActivity {
		ImageView image;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			image = new ImageView(this);
			setContentView(image);
			// The placeholder resource stays on the view until the loaded bitmap replaces it, and
			// the run method below polls for that change.
			new AsynImageLoader(new HttpClient(), this).showImageAsyn(
					new SoftReference<ImageView>(image), System.getProperty("url"), PLACEHOLDER);
		}

		@Override
		public void onSkinChanged(Resources r) {
			System.out.println("Skin of " + getCurrentSkinPackage() + " applied.");
		}
	}

	@Test
	public void run() throws Exception {
		String url = System.getProperty("url");
		if (url == null) {
			System.out.println("Serve a folder holding a PNG on this machine, then give its URL:\n"
					+ "  python3 -m http.server 8000 --bind 127.0.0.1\n"
					+ "  mvn -q test -Dtest=Example -Durl=http://127.0.0.1:8000/NAME.png");
			return;
		}
		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		Drawable shown = activity.image.getDrawable();
		// Polls at most 1000 rounds of 10 ms, about ten seconds, idling the main looper each time
		// so posted results reach the view. The loop leaves early once the drawable no longer
		// comes from the placeholder. If loading never finishes, the placeholder's own size is
		// printed.
		for (int i = 0; i < 1000 && shadowOf(shown).getCreatedFromResId() == PLACEHOLDER; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			shown = activity.image.getDrawable();
		}
		System.out.println("Image shown: " + shown.getIntrinsicWidth() + "x"
				+ shown.getIntrinsicHeight());

		// new File(url).getName() takes the last path segment of the URL as the file name.
		File savePath = new File(activity.getCacheDir(), "download/" + new File(url).getName());
		DownloadTask task = new DownloadTask(activity, new HttpClient());
		task.execute(new DownloadCallback(url, savePath.getPath(), new DownloadCallback.Callback() {
			public void doCallback(String path) {
				System.out.println("Saved " + path + ", " + new File(path).length() + " bytes.");
			}
		}));
		// get blocks until the background work ends. The idle after it lets the main-thread work
		// posted by the task run before the test returns.
		task.get();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
