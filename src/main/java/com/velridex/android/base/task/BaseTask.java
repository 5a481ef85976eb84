/*
 * Runs a task's work off the UI thread and turns failures into a message for the user instead of a
 * thrown exception. Subclasses supply doInBack and onSuccess. doInBackground catches what doInBack
 * throws, records a fixed message (plus the status code for HTTP errors) and sets error.
 * onPostExecute then runs on the UI thread, hides the optional progress dialog and calls either
 * onError, which toasts the message, or onSuccess.
 */
package com.velridex.android.base.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.velridex.android.base.exception.HttpAuthException;
import com.velridex.android.base.exception.HttpException;
import com.velridex.android.base.exception.HttpRefusedException;
import com.velridex.android.base.exception.HttpServerException;
import com.velridex.android.base.exception.TaskResultException;
import com.velridex.android.base.util.NullUtils;

import java.io.IOException;

/**
 * @Describe Task Base Class.
 */
public abstract class BaseTask<Params, Progress, Result> extends
		AsyncTask<Params, Progress, Result> {

	protected Boolean error = false;

	protected Context context;

	protected ProgressDialog loadMask;

	protected Boolean hasLoadMask = false;

	protected String message;

	/**
	 * Stays -1 unless one of the three HTTP exception types was caught.
	 */
	protected int httpStatusCode = -1;

	public BaseTask(Context context) {
		this.context = context;
	}

	public BaseTask(Context context, String loadingMsg) {
		this.context = context;
		// The progress dialog is used only when the loading text has non-whitespace content, so a
		// null or blank text gives no dialog.
		this.hasLoadMask = NullUtils.isNotEmpty(loadingMsg);
		this.message = loadingMsg;
	}

	@Override
	protected Result doInBackground(Params... params) {
		try {
			return this.doInBack(params);
		} catch (HttpAuthException e) {
			httpStatusCode = e.getStatusCode();
			message = "你无权访问该页面。";
		} catch (HttpRefusedException e) {
			httpStatusCode = e.getStatusCode();
			message = "服务器拒绝访问。";
		} catch (HttpServerException e) {
			httpStatusCode = e.getStatusCode();
			message = "系统调用异常， 服务器返回代码：" + e.getStatusCode();
		} catch (IOException e) {
			message = "网络错误，请稍后再试。";
		} catch (Exception e) {
			// Falls back to the exception's own message, which may be null.
			message = e.getMessage();
		}
		this.error = true;
		return null;
	}

	@Override
	protected void onPostExecute(Result result) {
		super.onPostExecute(result);
		if (this.hasLoadMask)
			this.loadMask.dismiss();
		if (this.error)
			this.onError();
		else
			this.onSuccess(result);
	}

	protected String getString(int resId) {
		return this.context.getString(resId);
	}

	protected abstract Result doInBack(Params... params)
			throws HttpException, IOException, TaskResultException;

	protected void onError() {
		Toast.makeText(this.context, message, Toast.LENGTH_LONG).show();
	}

	protected abstract void onSuccess(Result result);

	@Override
	protected void onPreExecute() {
		if (this.hasLoadMask)
			if (NullUtils.isNull(this.loadMask)) {
				this.loadMask = ProgressDialog.show(this.context, null,
						this.message);
			} else {
				this.loadMask.setMessage(this.message);
				this.loadMask.show();
			}
	}
}
