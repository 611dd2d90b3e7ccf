package com.fenvibex.android.webadapter.manager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.fenvibex.android.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * Downloads one URL in the background. The type says what becomes of the body: "raw" saves it to
 * the file name, "string" keeps it as the result string, "bitmap" decodes it (and saves it to the
 * file name when one is set), "custom_download" hands the stream to the CustomDownloadListeners.
 * "bitmap" and "custom_download" decode the file path cache instead when it already exists.
 * Progress (a percentage) and the completion Runnable run on the UI thread. The download info is
 * the name of a string resource: download_on_progress, complete, failed, connection_lost,
 * file_not_found, url_not_found, error or error_out_of_memory.
 */
public class DownloadManager extends AsyncTask<String, Long, Boolean> {

	public interface DownloadListeners {
		void onDownloadProgress(Long currentDownload);
	}

	public interface CustomDownloadListeners {
		void onDownloadProgress(InputStream inputStream);
	}

	private String urlString;
	private String type = "raw";
	private String filename;
	private String filePathCache;
	private String resultString;
	private volatile String downloadInfo = "download_on_progress";
	private volatile Bitmap bitmap;
	private int bitmapWidth;
	private int bitmapHeight;
	private volatile Long filesize = 0L;
	private volatile Long currentDownload = 0L;
	private volatile boolean success = false;
	private volatile boolean finish = false;
	private volatile boolean running = false;
	private Runnable onDowbloadComplete;
	private DownloadListeners onDowbloadProgress;
	private CustomDownloadListeners customDownloadListeners;

	public DownloadManager() {
	}

	public DownloadManager(String urlString) {
		this.urlString = urlString;
	}

	public void download(String urlString) {
		this.urlString = urlString;
		download();
	}

	/** Starts the task; a task that has already started is not started again. */
	public void download() {
		if (getStatus() != Status.PENDING) {
			Logger.log(this, "download already started: " + urlString);
			return;
		}
		running = true;
		executeOnExecutor(THREAD_POOL_EXECUTOR, urlString);
	}

	@Override
	protected Boolean doInBackground(String... params) {
		try {
			success = run(params[0]);
		} catch (OutOfMemoryError e) {
			success = fail("error_out_of_memory");
		} catch (Exception e) {
			Logger.log(this, "download failed: " + e);
			success = fail("failed");
		}
		if (success) {
			downloadInfo = "complete";
			currentDownload = 100L;
		}
		running = false;
		finish = true;
		// one last report, so that the listeners show how the download ended
		publishProgress(currentDownload);
		return success;
	}

	private boolean run(String urlString) throws IOException {
		boolean decodes = "bitmap".equals(type) || "custom_download".equals(type);
		if (decodes && filePathCache != null && new File(filePathCache).length() > 0) {
			bitmap = decodeFile(filePathCache);
			currentDownload = 100L;
			return bitmap != null || fail("failed");
		}
		HttpURLConnection conn;
		int code;
		try {
			conn = (HttpURLConnection) new URL(urlString).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			code = conn.getResponseCode();
		} catch (MalformedURLException | UnknownHostException e) {
			return fail("url_not_found");
		} catch (IOException e) {
			return fail("connection_lost");
		}
		try {
			if (code == HttpURLConnection.HTTP_NOT_FOUND)
				return fail("file_not_found");
			if (code / 100 != 2)
				return fail("error");
			filesize = conn.getContentLengthLong();
			CountingInputStream in = new CountingInputStream(conn.getInputStream());
			try {
				if ("custom_download".equals(type)) {
					if (customDownloadListeners != null)
						customDownloadListeners.onDownloadProgress(in);
					if (!"failed".equals(downloadInfo) && !in.cutOff())
						return true;
					// a page that was cut off is not kept as a broken cache file
					if (filePathCache != null)
						new File(filePathCache).delete();
					return fail(in.cutOff() ? "connection_lost" : "failed");
				}
				if ("string".equals(type)) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					copy(in, out);
					resultString = out.toString("UTF-8");
					return !in.cutOff() || fail("connection_lost");
				}
				String target = filename != null ? filename : filePathCache;
				if (target == null) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					copy(in, out);
					if (in.cutOff())
						return fail("connection_lost");
					byte[] data = out.toByteArray();
					bitmap = "bitmap".equals(type) ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
					return !"bitmap".equals(type) || bitmap != null || fail("failed");
				}
				if (!saveTo(in, new File(target)))
					return false;
				if ("bitmap".equals(type)) {
					bitmap = decodeFile(target);
					return bitmap != null || fail("failed");
				}
				return true;
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// a file that cannot be written is no lost connection
			return fail(e instanceof FileNotFoundException ? "failed" : "connection_lost");
		} finally {
			conn.disconnect();
		}
	}

	/** Writes to a part file that replaces the target only when the whole body has arrived. */
	private boolean saveTo(CountingInputStream in, File target) throws IOException {
		File dir = target.getAbsoluteFile().getParentFile();
		if (dir != null && !dir.exists())
			dir.mkdirs();
		File part = new File(target.getPath() + ".part");
		OutputStream out = new FileOutputStream(part);
		boolean done = false;
		try {
			copy(in, out);
			done = !in.cutOff();
		} finally {
			out.close();
			if (!done)
				part.delete();
		}
		if (!done)
			return fail("connection_lost");
		target.delete();
		if (!part.renameTo(target)) {
			part.delete();
			return fail("failed");
		}
		return true;
	}

	private void copy(CountingInputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int len;
		while ((len = in.read(buf)) > 0) {
			if (isCancelled())
				throw new IOException("cancelled");
			out.write(buf, 0, len);
			if (filesize > 0)
				setDownloadProgress(100 * in.count / filesize);
		}
		if (filesize <= 0)
			filesize = in.count;
	}

	private boolean fail(String info) {
		downloadInfo = info;
		return false;
	}

	/** Decodes a file, scaled down by powers of two to the bitmap width and height when they are set. */
	private Bitmap decodeFile(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		if (bitmapWidth > 0 && bitmapHeight > 0) {
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			int sample = 1;
			while (options.outWidth / (sample * 2) >= bitmapWidth && options.outHeight / (sample * 2) >= bitmapHeight)
				sample *= 2;
			options = new BitmapFactory.Options();
			options.inSampleSize = sample;
		}
		return BitmapFactory.decodeFile(path, options);
	}

	@Override
	protected void onProgressUpdate(Long... values) {
		if (onDowbloadProgress != null)
			onDowbloadProgress.onDownloadProgress(values[0]);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (onDowbloadComplete != null)
			onDowbloadComplete.run();
	}

	@Override
	protected void onCancelled() {
		running = false;
		finish = true;
	}

	/** Sets the progress percentage and reports it on the UI thread when it changes. */
	public void setDownloadProgress(long progress) {
		if (progress == currentDownload)
			return;
		currentDownload = progress;
		publishProgress(progress);
	}

	/** Counts what is read, to tell a whole body from one that was cut off. */
	private class CountingInputStream extends FilterInputStream {
		long count;
		boolean eof;
		boolean broken;

		CountingInputStream(InputStream in) {
			super(in);
		}

		@Override
		public int read() throws IOException {
			byte[] b = new byte[1];
			return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			try {
				int n = super.read(b, off, len);
				if (n > 0)
					count += n;
				else if (n < 0)
					eof = true;
				return n;
			} catch (IOException e) {
				broken = true;
				throw e;
			}
		}

		/** True when the connection broke or ended before the reported size. */
		boolean cutOff() {
			return broken || (eof && filesize > 0 && count < filesize);
		}
	}

	public void setUrlString(String urlString) {
		this.urlString = urlString;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public void setFilePathCache(String filePathCache) {
		this.filePathCache = filePathCache;
	}

	public void setBitmapWidth(int bitmapWidth) {
		this.bitmapWidth = bitmapWidth;
	}

	public void setBitmapHeight(int bitmapHeight) {
		this.bitmapHeight = bitmapHeight;
	}

	public void setOnDowbloadComplete(Runnable onDowbloadComplete) {
		this.onDowbloadComplete = onDowbloadComplete;
	}

	public void setOnDowbloadProgress(DownloadListeners onDowbloadProgress) {
		this.onDowbloadProgress = onDowbloadProgress;
	}

	public void setCustomDownloadListeners(CustomDownloadListeners customDownloadListeners) {
		this.customDownloadListeners = customDownloadListeners;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public String getDownloadInfo() {
		return downloadInfo;
	}

	public void setDownloadInfo(String downloadInfo) {
		this.downloadInfo = downloadInfo;
	}

	public String getResultString() {
		return resultString;
	}

	/** The size in bytes that the server reports (the bytes read when it reports none). */
	public Long getFilesize() {
		return filesize;
	}

	/** The progress percentage. */
	public Long getCurrentDownload() {
		return currentDownload;
	}

	public boolean isSuccess() {
		return success;
	}

	public boolean isFinish() {
		return finish;
	}

	public boolean isRunning() {
		return running;
	}
}
