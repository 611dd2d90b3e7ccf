/*
 * Shows one page image in a vertical scroll view, loading it through a DownloadManager task that
 * streams the page file from ApplicationConstants.BASE_SERVER into the local Quran directory and
 * resamples it to the view's width and height. loadBitmap starts a task only while no bitmap is
 * held, and the completion callback passes the result to attachBitmap, which copies it, draws thin
 * edge lines and displays it. After an out-of-memory failure, attachBitmap calls loadBitmap again.
 * The kept bitmap is the unhighlighted base that updateRectangle and clearRectangle display from,
 * and every path that sets a new image reapplies the night-mode negative filter.
 */
package com.belbezo.android.alqurancordoba.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.belbezo.android.alqurancordoba.R;
import com.belbezo.android.alqurancordoba.business.sql.impl.AyahBlockImpl;
import com.belbezo.android.alqurancordoba.common.ApplicationConstants;
import com.belbezo.android.alqurancordoba.utils.QuranSettings;
import com.belbezo.android.alqurancordoba.utils.QuranUtils;
import com.belbezo.android.alqurancordoba.view.iface.ImageViewFlips;
import com.fenvibex.android.graphics.animation.tools.DrawingRectangle;
import com.fenvibex.android.log.Logger;
import com.fenvibex.android.utils.ImageUtils;
import com.fenvibex.android.webadapter.manager.DownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class ImagePager extends ScrollView implements Runnable, ImageViewFlips {

	/**
	 * Current download; replaced whenever a load starts, and its status decides whether
	 * clearBitmap may recycle the bitmap.
	 */
	protected DownloadManager task;

	private Bitmap bitmap = null;
	/**
	 * Set when the download info is "error_out_of_memory"; makes attachBitmap retry and lets
	 * loadBitmap cancel a running task and start another; cleared once a bitmap is attached.
	 */
	private boolean outOfMemory = false;
	private boolean active = false;
	private boolean connection = false;
	private String dir = QuranUtils.getQuranDirectory() + "/";

	private Paint paint = new Paint();

	private int index;
	private int page;
	private Context context;
	private LinearLayout linearView;
	private DrawingRectangle drawingTool;
	private ImageView imageView;
	private View loadingPanel;
	private ProgressBar loadingBar;
	private View messageStatus;
	/**
	 * Counts consecutive out-of-memory reloads; reset on success, after the tenth failure and by
	 * setActive.
	 */
	private Integer trying = 0;
	private int width;
	private int height;

	public ImagePager(Context context) {
		super(context);
		this.context = context;
	}

	public ImagePager(Context context, int index, int width, int height) {
		super(context);
		this.index = index;
		// Index 0 gives page 604 and index 603 gives page 1.
		page = 604 - index;
		this.context = context;
		this.width = width;
		this.height = height;
		LayoutInflater inflater = LayoutInflater.from(context);
		View viewCordoba = inflater.inflate(R.layout.image_cordoba_layout, null);
		linearView = (LinearLayout) viewCordoba.findViewById(R.id.linearCordobaImageView);
		drawingTool = (DrawingRectangle) linearView.findViewById(R.id.drawingRectangle);
		imageView = (ImageView) linearView.findViewById(R.id.cordobaImageView);
		loadingPanel = linearView.findViewById(R.id.loadingPanel);
		loadingBar = (ProgressBar) linearView.findViewById(R.id.loadingBar);
		messageStatus = linearView.findViewById(R.id.messageStatus);
		addView(linearView);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Keeps an 800:1200 proportion, so width 1080 gives 1620. It is used only when width >
		// height, giving the image full width and this taller height so the page scrolls;
		// otherwise the image keeps the parent width and takes the given height.
		int heightImage = width * 1200 / 800;
		if (width > height) {
			layoutParams.width = width;
			layoutParams.height = heightImage;
		} else {
			layoutParams.height = height;
		}

		imageView.setLayoutParams(layoutParams);
		drawingTool.setLayoutParams(layoutParams);
		// Starts the download right away, since no bitmap is held yet.
		loadBitmap();
		setBackgroundColor(Color.WHITE);
		// Half-transparent fill (alpha 0x80) that updateRectangle uses for the highlight.
		paint.setColor(0x8046B4EB);

	}

	public DrawingRectangle getDrawingTool() {
		return this.drawingTool;
	}
    
	/**
	 * Builds a fresh task with its completion, progress and stream-writing listeners plus the
	 * cache path for this page; loadBitmap calls it before setFilename and download.
	 */
	public void initializeTask() {
		final String filename = QuranUtils.getFormatFileName(page, null);
		final String dir = QuranUtils.getQuranDirectory() + "/";
		task = new DownloadManager();
		task.setBitmapWidth(width);
		task.setBitmapHeight(height);
		task.setOnDowbloadComplete(new Runnable() {

			@Override
			public void run() {
				Logger.log("load image [" + page + "] complete=>" + task.getBitmap());
				// Shared counter, decremented once for each completed load.
				QuranUtils.pageLoading--;
				if (null != task.getBitmap()) {
					// On success the whole loading panel is hidden; on failure only the progress
					// bar goes, leaving the status message visible.
					loadingPanel.setVisibility(View.GONE);

				} else {
					loadingBar.setVisibility(View.GONE);
				}
				Logger.log("task.getDownloadInfo()=>" + task.getDownloadInfo());
				if (task.getDownloadInfo().equals("error_out_of_memory")) {
					Logger.log("out of memory");
					outOfMemory = true;
				}
				attachBitmap(task.getBitmap());
			}
		});

		task.setOnDowbloadProgress(new DownloadManager.DownloadListeners() {

			@Override
			public void onDownloadProgress(Long currentDownload) {
				loadingBar.setProgress(currentDownload.intValue());
				loadingPanel.setVisibility(View.VISIBLE);
				// Uses the download info as a string resource name in the app package, so each
				// info value needs a matching string resource.
				String textInfo = getContext().getString(getResources().getIdentifier(task.getDownloadInfo(), "string", "com.belbezo.android.alqurancordoba"));
				((TextView) messageStatus).setText(textInfo);
			}
		});

		task.setCustomDownloadListeners(new DownloadManager.CustomDownloadListeners() {

			@Override
			public void onDownloadProgress(InputStream inputStream) {
				// Records whether the output file was opened; if the failure came before that, the
				// catch decodes the stream directly so the page can still appear without a cached
				// file.
				boolean readPhase = false;
				try {
					QuranUtils.makeQuranDirectory();
					FileOutputStream output = new FileOutputStream(dir + filename);
					readPhase = true;
					int fileSize = task.getFilesize().intValue();
					int currentRead = 0;
					byte[] buf = new byte[1024];
					int readlen = 0;
					while ((readlen = inputStream.read(buf)) > 0) {
						currentRead += readlen;
						output.write(buf, 0, readlen);
						// Percentage of the reported size: 51200 of 204800 bytes gives 25.
						task.setDownloadProgress((long) (100.0 * currentRead / fileSize));
					}
					output.close();
					inputStream.close();
					// The bitmap is resampled from the written file, not the stream, to the view's
					// width and height.
					task.setBitmap(ImageUtils.resampleBitmap(dir + filename, width, height));
					return;
				} catch (Exception e) {
					Logger.log(e.toString());
					if (!readPhase) {
						Bitmap bmp = BitmapFactory.decodeStream(inputStream);
						task.setBitmap(bmp);
					}
					QuranUtils.failedToWrite = true;
					task.setDownloadInfo("failed");
				}
			}
		});

		task.setType("custom_download");
		task.setFilePathCache(dir + filename);
	}

	/**
	 * Displays the kept bitmap unchanged, without any highlight, and reapplies the night filter.
	 */
	public void attachBitmap() {
		imageView.setImageBitmap(bitmap);
		if (QuranSettings.getInstance().isNightMode())
			changeMode();
		invalidate();
	}

	public void updateRectangle(List<AyahBlockImpl> listAyah) {
		Logger.log("updateRectange");
	}

	/**
	 * Draws the highlight on a copy, so the kept bitmap stays clean for clearRectangle; any
	 * exception, a null bitmap included, is printed and the display is left as it was.
	 */
	public void updateRectangle(Integer left, Integer top, Integer right, Integer bottom) {
		Logger.log("updateRectange");
		try {
			Bitmap b = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			// White base under the copied page in an ARGB_8888 bitmap.
			b.eraseColor(Color.WHITE);
			Canvas canvas = new Canvas(b);
			canvas.drawBitmap(bitmap, new Matrix(), null);
			Rect rect = new Rect(left, top, right, bottom);
			canvas.drawRect(rect, paint);
			imageView.setImageBitmap(b);
			if (QuranSettings.getInstance().isNightMode())
				changeMode();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void clearRectangle() {
		imageView.setImageBitmap(bitmap);
		if (QuranSettings.getInstance().isNightMode())
			changeMode();
	}

	@Override
	public void onDraw(Canvas canvas) {
		try {
			super.onDraw(canvas);
		} catch (Exception e) {
			// A drawing exception is shown as a toast instead of propagating.
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	public void attachBitmap(Bitmap bitmap) {
		// With out-of-memory set, trying runs 1 to 9, each calling loadBitmap; the tenth
		// consecutive null resets it to 0 and stops retrying. A null bitmap without that flag
		// changes nothing.
		if (null == bitmap && outOfMemory) {
			trying++;
			if (trying < 10) {
				loadBitmap();
			} else {
				trying = 0;
			}
		} else {
			if (bitmap != null) {
				Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
				mPaint.setAntiAlias(true);
				mPaint.setStyle(Paint.Style.FILL);
				mPaint.setColor(Color.argb(125, 125, 125, 125));

				// A copy with the same size and config, so the lines are not drawn on the task's
				// bitmap; the copy becomes the kept base.
				this.bitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
				Canvas canvas = new Canvas(this.bitmap);
				canvas.drawBitmap(bitmap, new Matrix(), null);
				// Even pages get one line at the right edge and two near the left edge; odd pages
				// get the mirror image.
				if (page % 2 == 0) {
					canvas.drawLine(this.bitmap.getWidth() - 2, 0, this.bitmap.getWidth(), this.bitmap.getHeight(), mPaint);
					canvas.drawLine(2, 0, 4, this.bitmap.getHeight(), mPaint);
					canvas.drawLine(5, 0, 7, this.bitmap.getHeight(), mPaint);

				} else {
					canvas.drawLine(0, 0, 2, this.bitmap.getHeight(), mPaint);
					canvas.drawLine(this.bitmap.getWidth() - 7, 0, this.bitmap.getWidth() - 5, this.bitmap.getHeight(), mPaint);
					canvas.drawLine(this.bitmap.getWidth() - 4, 0, this.bitmap.getWidth() - 2, this.bitmap.getHeight(), mPaint);
				}
				imageView.setImageBitmap(this.bitmap);

				if (QuranSettings.getInstance().isNightMode())
					changeMode();

				invalidate();
				outOfMemory = false;
				trying = 0;
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				Logger.log("height [" + index + "]=>" + height);
				Logger.log("scrollheight [" + index + "]=>" + getHeight());
				Logger.log("imageViewheight[" + index + "]=>" + imageView.getHeight());
			}
		}
	}

	@Override
	public void changeMode() {
		// Maps each RGB channel c to 255 - c and keeps alpha, giving a negative. It affects only
		// the current drawable, so callers apply it after each setImageBitmap.
		ColorFilter colorFilter_Negative = new ColorMatrixColorFilter(new float[] { -1, 0, 0, 0, 255, 0, -1, 0, 0, 255, 0, 0, -1, 0, 255, 0, 0, 0, 1, 0 });
		if (null != imageView.getDrawable()) {
			imageView.getDrawable().setColorFilter(colorFilter_Negative);
		}
	}

	/**
	 * Recycles whatever the task state, unlike clearBitmap.
	 */
	public void clearBitmapImmediately() {
		if (bitmap != null) {
			imageView.setImageBitmap(null);
			bitmap.recycle();
			bitmap = null;
		}
	}

	public void refreshPage() {
		String filename = QuranUtils.getFormatFileName(page, null);
		File f = new File(dir + filename);
		// Removes the cached file and the shown page, then downloads the page again.
		f.delete();
		// Clearing first is required, because loadBitmap starts a download only when no bitmap is
		// held.
		clearBitmapImmediately();
		loadBitmap();
	}

	@Override
	public void clearBitmap() {
		Logger.log("clearBitmap task [" + index + "]=>" + task);
		// With a task present, the bitmap is freed only once the task is FINISHED; during a
		// download it stays.
		if (task != null) {
			if (AsyncTask.Status.FINISHED.equals(task.getStatus())) {
				if (bitmap != null) {
					Logger.log("clearBitmap task.getStatus() [" + index + "]=>" + task.getStatus());
					imageView.setImageBitmap(null);
					bitmap.recycle();
					bitmap = null;
					invalidate();
				}
			}
		} else {
			if (bitmap != null) {
				imageView.setImageBitmap(null);
				bitmap.recycle();
				bitmap = null;
				invalidate();
			}
		}
		Logger.log("gc bitmap=>" + bitmap);
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	protected String getPageFileName(int pagename) {
		NumberFormat nf = NumberFormat.getInstance(Locale.US);
		nf.setMinimumIntegerDigits(3);
		Logger.log(this, "getpage=>" + pagename);
		return "MTR-Juz_01_" + nf.format(pagename) + ".png";
	}

	/**
	 * With a bitmap held it only hides the panel. Otherwise it starts a task when there is none,
	 * when the last one finished, or after out-of-memory (cancelling the current one first); a
	 * running task without that flag is left to finish.
	 */
	public void loadBitmap() {
		Logger.log(this, "load bitmap! [" + page + "]=> " + bitmap);
		if (bitmap == null) {
			loadingPanel.setVisibility(View.VISIBLE);
			checkInternetConnection();
			if (null == task) {
				initializeTask();
				task.setFilename(dir + QuranUtils.getFormatFileName(page, null));
				task.download(ApplicationConstants.BASE_SERVER + QuranUtils.getFormatFileName(page, null));
			} else if (AsyncTask.Status.FINISHED.equals(task.getStatus())) {
				initializeTask();
				task.setFilename(dir + QuranUtils.getFormatFileName(page, null));
				task.download(ApplicationConstants.BASE_SERVER + QuranUtils.getFormatFileName(page, null));
			} else if (outOfMemory) {
				Logger.log("outOfMemory! => " + outOfMemory);
				task.cancel(true);
				initializeTask();
				task.setFilename(dir + QuranUtils.getFormatFileName(page, null));
				task.download(ApplicationConstants.BASE_SERVER + QuranUtils.getFormatFileName(page, null));
			}

		} else {
			loadingPanel.setVisibility(View.GONE);
		}
	}

	/**
	 * connection becomes true only when an active network is both available and connected; the
	 * toast appears only when a network exists but cannot be used.
	 */
	protected void checkInternetConnection() {
		ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm.getActiveNetworkInfo() != null) {
			if (cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected()) {
				connection = true;
			} else {
				Toast.makeText(getContext(), "Cannot Connect to Internet", Toast.LENGTH_LONG).show();
				connection = false;
			}
		} else {
			connection = false;
		}
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
		// Gives the page a fresh out-of-memory retry allowance.
		trying = 0;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public View getLoadingPanel() {
		return loadingPanel;
	}

	public void setLoadingPanel(View loadingPanel) {
		this.loadingPanel = loadingPanel;
	}

	public View getMessageStatus() {
		return messageStatus;
	}

	public void setMessageStatus(View messageStatus) {
		this.messageStatus = messageStatus;
	}

	public View getLoadingBar() {
		return loadingBar;
	}

	public void setLoadingBar(ProgressBar loadingBar) {
		this.loadingBar = loadingBar;
	}

	@Override
	public void run() {
		Logger.log("load image [" + page + "] complete=>" + task.getBitmap());
		QuranUtils.pageLoading--;
		if (isActive() && null != task.getBitmap()) {
			loadingPanel.setVisibility(View.GONE);
		}
		Logger.log("task.getDownloadInfo()=>" + task.getDownloadInfo());
		if (task.getDownloadInfo().equals("error_out_of_memory")) {
			Logger.log("out of memory");
			outOfMemory = true;
		}
		attachBitmap(task.getBitmap());
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return super.onTouchEvent(ev);
	}

	public ImageView getImageView() {
		return imageView;
	}

	public boolean isConnection() {
		return connection;
	}

	public void setConnection(boolean connection) {
		this.connection = connection;
	}

}
