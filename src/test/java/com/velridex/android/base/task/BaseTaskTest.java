/*
 * Drives BaseTask through a subclass whose single parameter selects either success or the
 * exception to throw. Each task runs to completion, and then the main looper idles so onSuccess,
 * the dialog dismissal and error toasts happen before the assertions. The tests cover the loading
 * dialog, blank messages, and how each kind of failure becomes a toast.
 */
package com.velridex.android.base.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;

import com.velridex.android.base.exception.HttpAuthException;
import com.velridex.android.base.exception.HttpException;
import com.velridex.android.base.exception.HttpServerException;
import com.velridex.android.base.exception.TaskResultException;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BaseTaskTest {

	/**
	 * JUnit creates one instance per test, so each test gets a freshly set-up activity.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/** Returns "done", or throws the exception that it is given. */
	static class Task extends BaseTask<Exception, Void, String> {
		String result;

		Task(Activity activity, String loadingMsg) {
			super(activity, loadingMsg);
		}

		@Override
		protected String doInBack(Exception... params) throws HttpException, IOException,
				TaskResultException {
			// A null parameter fails every instanceof check, so running with null reaches the
			// "done" return.
			if (params[0] instanceof HttpException)
				throw (HttpException) params[0];
			if (params[0] instanceof IOException)
				throw (IOException) params[0];
			if (params[0] instanceof TaskResultException)
				throw (TaskResultException) params[0];
			return "done";
		}

		@Override
		protected void onSuccess(String result) {
			this.result = result;
		}
	}

	private Task run(String loadingMsg, Exception failure) throws Exception {
		Task task = new Task(activity, loadingMsg);
		task.execute(failure);
		// get waits for doInBack on the background thread. The idle that follows runs the
		// completion callbacks posted to the main thread.
		task.get();
		shadowOf(Looper.getMainLooper()).idle();
		return task;
	}

	@Test
	public void loadingDialogShowsAndResultReachesOnSuccess() throws Exception {
		Task task = run("加载中", null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("加载中", shadowOf((ProgressDialog) dialog).getMessage());
		// The dialog was created with the given message and is dismissed once the task finishes.
		assertFalse(dialog.isShowing());
		assertEquals("done", task.result);
	}

	@Test
	public void blankMessageShowsNoDialog() throws Exception {
		run(" ", null);
		run(null, null);
		// Both a whitespace-only message and a null message skip the dialog entirely.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void errorsBecomeToasts() throws Exception {
		// A failed task never reaches onSuccess, so result stays null.
		assertNull(run(null, new HttpAuthException("x", 401)).result);
		assertEquals("你无权访问该页面。", ShadowToast.getTextOfLatestToast());
		Task task = run(null, new HttpServerException("x", 503));
		assertEquals("系统调用异常， 服务器返回代码：503", ShadowToast.getTextOfLatestToast());
		// The status of an HttpException is kept in the task's httpStatusCode field, and the toast
		// text includes that code.
		assertEquals(503, task.httpStatusCode);
		// A plain IOException gets a fixed message about the network rather than its own text.
		run(null, new IOException("x"));
		assertEquals("网络错误，请稍后再试。", ShadowToast.getTextOfLatestToast());
		// A TaskResultException is shown with its own message, unchanged.
		assertNull(run(null, new TaskResultException("结果无效")).result);
		assertEquals("结果无效", ShadowToast.getTextOfLatestToast());
	}
}
