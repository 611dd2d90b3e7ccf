/*
 * Queues file loads on one daemon thread, so files are fetched one at a time in call order. Each
 * load either takes the file already on disk or downloads it through ConnectionManager, and every
 * result is posted to the listener through a main-looper Handler. The pending counter spans all
 * queued tasks, so onAllLoadComplete is posted once, when the last queued task ends. Each request
 * records the generation it was queued in, and cancel raises that number so older tasks skip their
 * load.
 */
package com.fenvibex.android.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fenvibex.android.enums.ResponseType;
import com.fenvibex.android.log.Logger;
import com.fenvibex.android.manager.listeners.ConnectionListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fetches requested files into their folder one after another on a background thread. A file that
 * is already there is taken from the cache; unless the cache is limitless it is fetched again once
 * it is older than a day. A download goes to a part file that replaces the file only when whole.
 * The listener is called on the UI thread.
 */
public class FileCacheManager {

	public interface FileLoaderListener {
		void onRequest(FileRequest fileRequest);

		void onLoaded(Object tag, File file, long lastUpdate);

		void onProgress(Object tag, long currentLoaded);

		void onAllLoadComplete();

		void onLoadFailed(Object tag, String errMsg);
	}

	/** One queued file: the caller's tag, where it comes from and where it goes. */
	public static class FileRequest {
		public final Object tag;
		public final String url;
		public final File file;

		FileRequest(Object tag, String url, File file) {
			this.tag = tag;
			this.url = url;
			this.file = file;
		}
	}

	/**
	 * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
	 */
	private static final long MAX_AGE = 24L * 60 * 60 * 1000;

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Tasks queued but not yet finished; the worker posts onAllLoadComplete when this drops to
	 * zero.
	 */
	private final AtomicInteger pending = new AtomicInteger();
	private final AtomicInteger generation = new AtomicInteger();
	private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "FileCacheManager");
			thread.setDaemon(true);
			return thread;
		}
	});
	/**
	 * Volatile because the setter runs on the caller's thread and load reads it on the worker.
	 */
	private volatile boolean limitless = false;
	private FileLoaderListener cacheListener;

	public FileCacheManager(Context context) {
		this.context = context;
	}

	public void request(Object tag, String url, String dir, String filename) {
		final FileRequest fileRequest = new FileRequest(tag, url, new File(dir, filename));
		final int queuedIn = generation.get();
		// Raised before execute, so the worker cannot bring the count to zero while this request
		// is still uncounted.
		pending.incrementAndGet();
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (cacheListener != null)
					cacheListener.onRequest(fileRequest);
			}
		});
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// A skipped task reports neither onLoaded nor onLoadFailed, but still counts down
				// pending below.
				if (queuedIn == generation.get())
					load(fileRequest);
				// Example: queue three, then cancel while the first runs; the first finishes, the
				// other two skip, and the third decrement reaches zero, posting onAllLoadComplete
				// once.
				if (pending.decrementAndGet() == 0) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (cacheListener != null)
								cacheListener.onAllLoadComplete();
						}
					});
				}
			}
		});
	}

	private void load(final FileRequest fileRequest) {
		final File file = fileRequest.file;
		// Example: a file last modified 25 hours ago is 90,000,000 ms old, which is not below
		// 86,400,000, so it is downloaded again; with limitless set, any existing file counts as
		// cached.
		boolean cached = file.exists() && (limitless || System.currentTimeMillis() - file.lastModified() < MAX_AGE);
		if (!cached && !download(fileRequest)) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (cacheListener != null)
						cacheListener.onLoadFailed(fileRequest.tag, "cannot load " + fileRequest.url);
				}
			});
			return;
		}
		// Read on the worker after the check or download, so the listener gets the time of the
		// file as it now stands.
		final long lastUpdate = file.lastModified();
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (cacheListener != null)
					cacheListener.onLoaded(fileRequest.tag, file, lastUpdate);
			}
		});
	}

	private boolean download(final FileRequest fileRequest) {
		final File part = new File(fileRequest.file.getPath() + ".part");
		// An array so the anonymous listener can set it; it stays false if the callback never
		// finishes reading.
		final boolean[] whole = { false };
		fileRequest.file.getAbsoluteFile().getParentFile().mkdirs();
		ConnectionManager conn = new ConnectionManager(context);
		conn.setResponseType(ResponseType.CUSTOM);
		conn.setConnectionListener(new ConnectionListener() {
			@Override
			public void onCustomRequest(ConnectionManager connectionManager, int requestCode, InputStream is) {
				long total = connectionManager.getTotalDownload();
				long loaded = 0;
				try {
					OutputStream out = new FileOutputStream(part);
					try {
						byte[] buf = new byte[8192];
						int len;
						while ((len = is.read(buf)) > 0) {
							out.write(buf, 0, len);
							loaded += len;
							final long current = loaded;
							handler.post(new Runnable() {
								@Override
								public void run() {
									if (cacheListener != null)
										cacheListener.onProgress(fileRequest.tag, current);
								}
							});
						}
					} finally {
						out.close();
					}
					// With no known total (zero or less), any read that ends cleanly counts as
					// whole; otherwise the byte counts must match, e.g. 600 of 1000 bytes leaves
					// it false.
					whole[0] = total <= 0 || loaded == total;
				} catch (IOException e) {
					Logger.log(FileCacheManager.this, "download " + fileRequest.url + " failed: " + e);
				}
			}
		});
		boolean ok = conn.request(fileRequest.url) && whole[0];
		if (ok) {
			// The old file is removed first, so the rename does not land on an existing file.
			fileRequest.file.delete();
			ok = part.renameTo(fileRequest.file);
		}
		// A part file is never left behind after a failed or partial download.
		if (!ok)
			part.delete();
		return ok;
	}

	/** Drops the requests still queued; the file being fetched is finished. */
	public void cancel() {
		generation.incrementAndGet();
	}

	public void setLimitless(boolean limitless) {
		this.limitless = limitless;
	}

	public void setCacheListener(FileLoaderListener cacheListener) {
		this.cacheListener = cacheListener;
	}
}
