/*
 * Carries what one download needs (the URL, the save path and optional request params) and hands
 * the save path to the caller's Callback once the download is done.
 */
package com.velridex.android.base.util;

import java.util.Map;

/**
 * @Describe 下载回调.
 */
public class DownloadCallback {

	private String url;

	private String savePath;

	private Callback callback;

	private Map<String, Object> params;

	/**
	 * params stays null with this constructor.
	 */
	public DownloadCallback(String url, String savePath, Callback callback){
		this.url = url;
		this.savePath = savePath;
		this.callback = callback;
	}
	
	public DownloadCallback(String url, String savePath,
			Callback callback, Map<String, Object> params) {
		super();
		this.url = url;
		this.savePath = savePath;
		this.callback = callback;
		this.params = params;
	}

	public void doCallback(){
		this.callback.doCallback(this.savePath);
	}

	public String getUrl() {
		return url;
	}

	public String getSavePath() {
		return savePath;
	}

	public Map<String, Object> getParams() {
		return params;
	}

	public interface Callback {
		public void doCallback(String savePath);
	}
}
