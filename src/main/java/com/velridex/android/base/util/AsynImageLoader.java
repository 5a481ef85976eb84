/*
 * Shows images in ImageViews without blocking the caller. A cache hit is set at once, while a miss
 * shows a placeholder resource and queues a Task for the one background thread each loader starts.
 * That thread takes tasks in order and either downloads http and https URLs into a cache file or
 * decodes any other URL as a local path. It stores the Bitmap in a map of soft references keyed by
 * URL and sends the task to a Handler. The Handler calls loadDone on its own thread, which sets
 * the cached bitmap or, when the reference was cleared or loading failed, queues the task again.
 */
package com.velridex.android.base.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.ImageView;

import com.velridex.android.base.exception.HttpException;
import com.velridex.android.base.http.HttpClient;
import com.velridex.android.base.http.HttpResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @Describe 多线程下载图片
 */
public class AsynImageLoader {

	private final static String tag = "AsynImageLoader";

	/**
	 * Synchronized map, filled by the worker thread and read by the handler's thread; values are
	 * soft references, so an entry can hold a cleared bitmap and every lookup checks get() for
	 * null.
	 */
	private Map<String, SoftReference<Bitmap>> caches; // 图片缓存<文件下载地址,文件内存缓存>

	private List<Task> taskQueue; // 任务列表

	private Runnable runnable; // 任务执行

	/**
	 * Static, so each new loader replaces the handler that all loaders post to; it is bound to the
	 * Looper of the thread that constructs the loader.
	 */
	private static ImageLoaderHandler handler; // 下载完后处理

	private HttpClient httpClient;

	private Context context;

	public AsynImageLoader(HttpClient httpClient) {
		this.caches = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
		this.taskQueue = new ArrayList<Task>();

		this.init(httpClient);
	}

	public AsynImageLoader(HttpClient httpClient, Context context) {
		this.caches = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
		this.taskQueue = new ArrayList<Task>();

		this.context = context;

		this.init(httpClient);
	}

	private void init(HttpClient httpClient) {
		this.httpClient = httpClient;
		// 内部类实现Runnable
		this.runnable = new Runnable() {
			public void run() {
				// The worker never exits. It checks and takes from the queue under the runnable's
				// monitor and sleeps there while it is empty; addTask adds and wakes it under the same
				// monitor.
				while (true) {
					Task task;
					synchronized (runnable) {
						while (taskQueue.size() <= 0) {
							try {
								// 任务列表为空，runnable线程等待
								wait();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						task = taskQueue.remove(0);
					}

					try {
						// Anything without an http or https scheme is treated as a file path.
						if (URLUtil.isHttpUrl(task.url) || URLUtil.isHttpsUrl(task.url)) {
							loadViaHttp(task);
						} else {
							loadFromFile(task);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};

		handler = new ImageLoaderHandler();

		// 开启一个线程
		new Thread(runnable).start();
	}

	/**
	 * 异步方式显示图片
	 */
	public void showImageAsyn(SoftReference<ImageView> imageView, String url,
			Integer resId) {
		if (this.caches.containsKey(url)
				&& NullUtils.isNotNull(this.caches.get(url).get())) {
			Bitmap bitmap = this.caches.get(url).get();
			imageView.get().setImageBitmap(bitmap);
			Log.i(tag, "load from cach.");
		} else {
			imageView.get().setImageResource(resId); // 先显示默认图片
			addTask(imageView, url, resId);// 添加到任务队列
		}
	}
	
	/**
	 * 异步压缩显示图片
	 */
	public void showImageAsyn(SoftReference<ImageView> imageView, String url,
			Integer resId,int maxWidth,int maxHeight) {
		if (this.caches.containsKey(url)
				&& NullUtils.isNotNull(this.caches.get(url).get())) {
			Bitmap bitmap = this.caches.get(url).get();
			imageView.get().setImageBitmap(bitmap);
			Log.i(tag, "load from cach.");
		} else {
			imageView.get().setImageResource(resId); // 先显示默认图片
			addTask(imageView, url, resId,maxWidth,maxHeight);// 添加到任务队列
		}
	}

	// 添加下载图片任务
	private void addTask(SoftReference<ImageView> imageView, String url,
			Integer resId) {
		// Adding and notifying under the runnable's monitor pairs with the worker's wait, so a
		// task added just as the worker is about to sleep still wakes it.
		synchronized (runnable) {
			this.taskQueue.add(new Task(url, imageView, resId));
			this.runnable.notify(); // 唤醒任务执行线程
		}
	}
	
	// 添加下载图片任务
	private void addTask(SoftReference<ImageView> imageView, String url,
			Integer resId, int maxWidth, int maxHeight) {
		synchronized (runnable) {
			this.taskQueue.add(new Task(url, imageView, resId, maxWidth, maxHeight));
			this.runnable.notify(); // 唤醒任务执行线程
		}
	}

	/*
	 * 从本地文件加载
	 */
	private void loadFromFile(Task task) {
		// Without a context nothing is decoded and no message is sent, so the view keeps its
		// placeholder.
		if (NullUtils.isNotNull(this.context)) {
			this.caches.put(task.url, new SoftReference<Bitmap>(
					this.postParseBitmap(task.url, task)));

			Message msg = handler.obtainMessage(); // 创建消息
			msg.obj = task;
			handler.sendMessage(msg);
		}
	}

	/*
	 * 通过HTTP访问,把文件保存在缓存目录下
	 */
	private void loadViaHttp(Task task) {
		// A task queued twice for the same URL finds the bitmap from the first run and skips
		// straight to posting back.
		if (this.caches.containsKey(task.url)
				&& !NullUtils.isNull(this.caches.get(task.url).get())) {
			Log.i(tag, "already have.");
		} else {
			InputStream is = null;
			try {
				// Locking the client keeps loaders that share it from downloading or writing cache
				// files at the same time.
				synchronized (httpClient) {
					// 从下连接中获取本地存储文件的相对路径, host included so that the same path on two
					// hosts gets two files
					String url = task.url.replace("http://", "").replace(
							"https://", "");
					// 判断文件是否已经存在. Without a context, java.io.tmpdir, the app's cache dir
					// on Android, is used.
					File cacheDir = NullUtils.isNotNull(this.context) ? context.getCacheDir()
							: new File(System.getProperty("java.io.tmpdir"));
					File file = new File(cacheDir, url);
					// Rejects URLs whose path resolves outside the cache directory, e.g. one with
					// ../ segments; the task is marked invalid so loadDone does not queue it
					// again.
					if (!isInsideDir(cacheDir, file)) {
						task.isValidUrl = false;
						throw new IOException("invalid cache path for: " + task.url);
					}
					// An existing cached file is reused without downloading again. It is created
					// only once the response came, and deleted when the copy fails, so it is whole.
					if (!file.exists()) {
						// 文件不存在时下载并写入
						file.getParentFile().mkdirs();
						HttpResponse rp = httpClient.get(task.url);
						is = rp.asStream();					
						file.createNewFile();
						OutputStream output = new FileOutputStream(file);
						try {
							try {
								final byte[] buffer = new byte[1024*10];
								int read;
								while ((read = is.read(buffer)) != -1)
									output.write(buffer, 0, read);
								output.flush();
							} finally {
								output.close();
							}
						} catch (Exception e) {
							e.printStackTrace();
							file.delete();
						}
						Log.i(tag, "load from url: " + task.url);
					}
					// With a context the task's size limits apply; without one the file is decoded
					// at full size and only a non-null bitmap is cached.
					if (NullUtils.isNotNull(this.context)) {
						this.caches.put(task.url, new SoftReference<Bitmap>(
								this.postParseBitmap(file.getPath(), task)));
					} else {
						Bitmap bm = BitmapFactory.decodeFile(file.getPath());
						if(NullUtils.isNotNull(bm)){
							this.caches.put(task.url, new SoftReference<Bitmap>(
								bm));
						}
					}
				}
			} catch (HttpException e) {
				// HTTP failures mark the URL invalid so it is not retried; other failures leave it
				// valid.
				task.isValidUrl = false;
				Log.i(tag, "error occured while loading from: " + task.url);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
				Log.i(tag, "error occured while loading from2: " + task.url);
			} finally {
				if (is != null)
					try {
						is.close();
					} catch (IOException e) {

					}
			}
		}

		// Posted after a success, a caught failure or a cache hit alike, so loadDone runs for the
		// task in each of these cases.
		Message msg = handler.obtainMessage(); // 创建消息
		msg.obj = task;
		handler.sendMessage(msg);
	}

	private class Task {
		String url;
		SoftReference<ImageView> imageView;
		Integer resId;
		// 当加载图片出现异常时设置为false,下次显示此图片时不再加入到任务列表
		Boolean isValidUrl;
		// 最大宽度
		int maxWidth = -1;
		// 最大高度
		int maxHeight = -1;

		private Task(String url, SoftReference<ImageView> imageView,
				Integer resId) {
			this.url = url;
			this.imageView = imageView;
			this.resId = resId;
			this.isValidUrl = true;
		}

		private Task(String url, SoftReference<ImageView> imageView,
				Integer resId, int maxWidth, int maxHeight) {
			this.url = url;
			this.imageView = imageView;
			this.resId = resId;
			this.isValidUrl = true;
			this.maxWidth = maxWidth;
			this.maxHeight = maxHeight;
		}

		/**
		 * 加载完成后调用,使用从别的线程更新图片
		 */
		public void loadDone() {
			// If the view was collected nothing happens; otherwise a missing bitmap with a
			// still-valid URL requeues the task with the same limits, so a failure other than an
			// HTTP error or bad path is tried again.
			if (NullUtils.isNotNull(this.imageView.get())) {
				if (caches.containsKey(this.url)
						&& NullUtils.isNotNull(caches.get(this.url).get())) {
					this.imageView.get().setImageBitmap(
							caches.get(this.url).get());
				} else {
					this.imageView.get().setImageResource(this.resId);
					if (this.isValidUrl){
						if(this.maxWidth > 0 && this.maxHeight > 0){
						addTask(this.imageView, this.url, this.resId,this.maxWidth,this.maxHeight);
						}else{
						addTask(this.imageView, this.url, this.resId);
						}
					}
				}
			}
		}
	}

	// 判断文件是否位于指定目录之下
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		// The trailing separator stops a sibling such as /cache2/x from matching the base /cache.
		if (!base.endsWith(File.separator))
			base = base + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	// 解析图片
	private Bitmap postParseBitmap(String path, Task task) {
		if(task.maxWidth > 0 && task.maxHeight > 0){
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// First pass reads only the dimensions. Example: 2000x1000 with a 500x500 limit is further
		// over in width, so the sample size is 2000/500 = 4.
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opt);
		int picWidth = opt.outWidth;  
		int picHeight = opt.outHeight;
		// 缩放图片的尺寸
		if (picWidth <= task.maxWidth && picHeight <= task.maxHeight) {
				opt.inSampleSize = 1;
			} else if ((float) picWidth / task.maxWidth > (float) picHeight / task.maxHeight) {
				// Another example: 900x600 with a 500x500 limit compares 1.8 to 1.2, picks width,
				// and 900/500 truncates to a sample size of 1.
				opt.inSampleSize = picWidth / task.maxWidth; // 按宽度缩放
			} else {
				opt.inSampleSize = picHeight / task.maxHeight;
			}
		opt.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, opt);
		}else{
			return BitmapFactory.decodeFile(path);
		}
	}

	static class ImageLoaderHandler extends Handler {
		public void handleMessage(Message msg) {
			Task task = (Task) msg.obj;
			// Runs on the handler's Looper thread, where the ImageView can be touched.
			task.loadDone();
		}
	}
}
