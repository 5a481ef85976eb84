/*
 * Downloads one URL to a file while a modal dialog shows a progress bar, a "done/total" size label
 * and a cancel button. doInBack streams the response to the save path in reads of up to 1 KB.
 * After each read it publishes a percentage and stores the byte counts in fields that a Runnable,
 * posted from onProgressUpdate, formats into the label. The cancel button only sets interceptFlag,
 * which the copy loop checks before each read. A cancelled run still ends in onSuccess with false,
 * which closes the dialog without firing the callback.
 */
package com.velridex.android.base.task;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velridex.android.base.exception.HttpException;
import com.velridex.android.base.exception.TaskResultException;
import com.velridex.android.base.http.HttpClient;
import com.velridex.android.base.http.HttpResponse;
import com.velridex.android.base.util.BeanUtils;
import com.velridex.android.base.util.DownloadCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;

/**
 * @Describe File Download Task With Progressbar.
 */
public class DownloadTask extends
		BaseTask<DownloadCallback, Integer, Boolean> {

	private Dialog downloadDialog;

	private ProgressBar progressBar;

	/**
	 * Written by the dialog's button on the UI thread and read by the copy loop on the worker
	 * thread; reset in onPreExecute.
	 */
	private Boolean interceptFlag = false;

	private HttpClient httpClient;

	private TextView progressText;

	private DownloadCallback downloadCallback;

	private int progressCount;

	private long progressLength;

	private Handler handler = new Handler();

	public DownloadTask(Context context, HttpClient httpClient) {
		// No loading text is passed, so BaseTask shows no ProgressDialog and this class's own
		// dialog is used instead.
		super(context);

		this.httpClient = httpClient;

		progressBar = new ProgressBar(context);
		// A ProgressBar built with only a Context takes the spinner style, where
		// setIndeterminate(false) is ignored while mOnlyIndeterminate is set; clearing it first
		// lets the bar show a fraction.
		BeanUtils.setFieldValue(progressBar, "mOnlyIndeterminate", new Boolean(
				false));
		progressBar.setIndeterminate(false);
		progressBar.setProgressDrawable(context.getResources().getDrawable(
				android.R.drawable.progress_horizontal));
		progressBar.setIndeterminateDrawable(context.getResources().getDrawable(
				android.R.drawable.progress_indeterminate_horizontal));

		RelativeLayout relativeLayout = new RelativeLayout(context);
		relativeLayout.addView(progressBar, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, 20));

		RelativeLayout.LayoutParams progressTextLayout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		progressTextLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		progressTextLayout.setMargins(0, 20, 0, 0);
		progressText = new TextView(context);
		progressText.setLayoutParams(progressTextLayout);

		relativeLayout.addView(progressText);
		downloadDialog = new AlertDialog.Builder(context).setView(
				relativeLayout).setTitle("文件下载中").setPositiveButton("取消",
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						interceptFlag = true; // 点击后设置拦截值为true,停止下载
					}
				}).create();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		interceptFlag = false;
		progressBar.setProgress(0);
		downloadDialog.setCancelable(false);
		downloadDialog.show();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {// 下载进度在这里更新
		super.onProgressUpdate(values);

		progressBar.setProgress(values[0]);
		// The label is refreshed from progressCount and progressLength, which doInBack sets just
		// before publishing.
		handler.post(runnableUi);
	}

	@Override
	protected void onError() {
		super.onError();
		progressBar.setProgress(0);
		downloadDialog.dismiss();
	}

	@Override
	protected void onSuccess(Boolean result) {
		progressBar.setProgress(100);
		downloadDialog.dismiss();
		// After a cancel the result is false and interceptFlag is still true, so the callback
		// fires only for a completed copy.
		if (!interceptFlag)
			this.downloadCallback.doCallback();
	}

	@Override
	protected Boolean doInBack(DownloadCallback... params) throws HttpException,
			IOException, TaskResultException {
		this.downloadCallback = params[0];
		HttpResponse rp = httpClient.get(downloadCallback.getUrl(), downloadCallback.getParams());
		Long length = rp.getContentLength(); // 从header取出返回内容的长度
		InputStream is = rp.asStream();

		File saveFile = new File(downloadCallback.getSavePath());
		// A regular file sitting where the parent directory should be is removed, so mkdirs can
		// create the directory.
		if(saveFile.getParentFile().exists() && saveFile.getParentFile().isFile()){
			saveFile.getParentFile().delete();
		}
		saveFile.getParentFile().mkdirs();

		FileOutputStream os = null;
		try {
			os = new FileOutputStream(saveFile);
			Integer count = 0, numread = -1;
			byte[] buf = new byte[1024];
			while (!interceptFlag && (numread = is.read(buf)) != -1) {
				os.write(buf, 0, numread);
				count += numread;
				// Percent of the header length, e.g. 512000 of 1024000 bytes gives 50.
				int progress = (int) (((float) count / length) * 100);
				progressCount = count;
				progressLength = length;
				publishProgress(progress); // 更新进度
			}
			os.flush();
			// True when the stream ran to its end, false when the cancel flag stopped the loop.
			return !interceptFlag;
		} finally {
			try {
				if (os != null)
					os.close();
			} finally {
				// The nested finally closes the response stream even when closing the file throws.
				is.close();
			}
		}
	}

	/*
	 * 更新UI
	 */
	Runnable runnableUi = new Runnable() {
		@Override
		public void run() {
			// 更新界面
			progressText.setText(convertProgressString(progressCount,
					progressLength));
		}

	};

	private String convertProgressString(int progressCount, long progressLength) {
		return convertSizeString(progressCount) + "/"
				+ convertSizeString(progressLength);
	}

	private String convertSizeString(long number) {
		String unit = "";
		float size = 0;
		// Sizes up to 1024 bytes, zero and negatives included, give a fixed placeholder text
		// instead of a number; e.g. 1536 gives 1.50KB and 3145728 gives 3.00MB.
		if (number <= 1024)
			return "未知大小";
		if (number < 1024 * 1024) {
			size = (float) number / 1024;
			unit = "KB";
		} else {
			size = (float) number / (1024 * 1024);
			unit = "MB";
		}
		DecimalFormat formater = new DecimalFormat("#0.00");
		return formater.format(size) + unit;
	}
}
