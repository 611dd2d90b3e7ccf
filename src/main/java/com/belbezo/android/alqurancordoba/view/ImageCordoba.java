/*
 * Shows one page image inside a scroll view and fetches that image on demand. loadBitmap starts a
 * DownloadManager task built by initializeTask. The task's custom listener decodes the incoming
 * stream, scales it, writes a JPEG copy to the cache directory and stores the bitmap on the task.
 * The completion callback then passes that bitmap to attachBitmap. On success attachBitmap
 * registers this view with its parent's cache; on an out-of-memory result it asks the parent to
 * pop its cache and retries. The parent must implement both InterfaceViewFlips and
 * QuranCordobaViewFlips, because the code casts getParent() to each of them.
 */
package com.belbezo.android.alqurancordoba.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.belbezo.android.alqurancordoba.R;
import com.belbezo.android.alqurancordoba.common.ApplicationConstants;
import com.belbezo.android.alqurancordoba.utils.QuranUtils;
import com.belbezo.android.alqurancordoba.view.iface.ImageViewFlips;
import com.belbezo.android.alqurancordoba.view.iface.InterfaceViewFlips;
import com.fenvibex.android.graphics.animation.tools.DrawingRectangle;
import com.fenvibex.android.graphics.utils.GraphicsUtils;
import com.fenvibex.android.log.Logger;
import com.fenvibex.android.utils.CommonUtils;
import com.fenvibex.android.webadapter.manager.DownloadManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ImageCordoba extends ScrollView implements Runnable, ImageViewFlips{
	private Bitmap bitmap = null;
	/**
	 * Set when the download reports "error_out_of_memory"; it makes loadBitmap cancel and restart
	 * a running task, and attachBitmap retry.
	 */
	private boolean outOfMemory = false;
	private boolean active = false;
	private boolean connection = false;
	private String dir = QuranUtils.getQuranDirectory()+"/";

	private Paint paint = new Paint();
	/**
	 * Counts retries after out-of-memory; reset by a successful attach or by setActive.
	 */
	private Integer trying = 0;
	private Context context;
	private int index, page;
	private ImageView imageView;

	private LinearLayout linearView;
	private View loadingPanel;
	private View loadingBar;
	private View messageStatus;

	protected DownloadManager task;

	private int width;
	private int height;

	public ImageCordoba(Context context) {
		super(context);
		this.context = context;
	}

	public ImageCordoba(Context context, int index,int width,int height) {
		super(context);
		this.index = index;
		// Pages run in reverse of the index: index 0 is page 604 and index 603 is page 1.
		this.page = 604 - index;
		this.context = context;
		this.width = width;
		this.height = height;

		linearView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.image_cordoba_layout, null).findViewById(R.id.linearCordobaImageView);
		imageView = (ImageView) linearView.findViewById(R.id.cordobaImageView);
		loadingPanel = linearView.findViewById(R.id.loadingPanel);
		loadingBar = linearView.findViewById(R.id.loadingBar);
		messageStatus = linearView.findViewById(R.id.messageStatus);

		addView(linearView);
		RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		// Height is 1.5 times the width, so a width of 720 gives 1080. In landscape (width greater
		// than height) the image gets this size and the view scrolls; otherwise only the height is
		// set, to the view height.
		int imageHeight = (width*1200)/800;
		if(width > this.height){
			rl.width = width;
			rl.height = imageHeight;
		}else{
			rl.height = this.height;
		}
		imageView.setLayoutParams(rl);
		this.setBackgroundColor(Color.WHITE);
		paint.setColor(0x8046B4EB);
	}

	public void initializeTask(){
		final String filename = QuranUtils.getFormatFileName(page, null);
		// This local dir shadows the field, so the listener below writes into the cache directory,
		// while setFilename in loadBitmap uses the Quran directory field.
		final String dir = CommonUtils.getCacheDirectory(context)+"/";
		
		// Each call builds a fresh task whose listeners capture this view, replacing any earlier
		// task.
		task = new DownloadManager();

		task.setOnDowbloadComplete(new Runnable(){
			@Override
			public void run() {
				Logger.log("load image ["+page+"] complete=>"+task.getBitmap());
				QuranUtils.pageLoading--;
				if(isActive()&&task.getBitmap()!=null)
					loadingPanel.setVisibility(INVISIBLE);
				Logger.log("task.getDownloadInfo()=>"+task.getDownloadInfo());
				if(task.getDownloadInfo().equals("error_out_of_memory")){
					Logger.log("out of memory");
					outOfMemory = true;
				}
				attachBitmap(task.getBitmap());
			}});
		// Terminal statuses hide the progress bar while the panel stays visible. The status text
		// is a string resource whose name must equal the download info value.
		task.setOnDowbloadProgress(new DownloadManager.DownloadListeners() {
			
			@Override
			public void onDownloadProgress(Long currentDownload) {
				if(isActive()){
					List<String> listInfo = new ArrayList<>();
					listInfo.add("connection_lost");
					listInfo.add("error");
					listInfo.add("failed");
					listInfo.add("file_not_found");
					listInfo.add("url_not_found");
					listInfo.add("complete");
					if(listInfo.contains(task.getDownloadInfo()))
						loadingBar.setVisibility(View.INVISIBLE);
					else
						loadingBar.setVisibility(View.VISIBLE);
					loadingPanel.setVisibility(VISIBLE);
					String textInfo = getContext().getString(getResources().getIdentifier(task.getDownloadInfo(), "string", "com.belbezo.android.alqurancordoba"));
					((TextView) messageStatus).setText(textInfo);
				}
			}
		});
		task.setCustomDownloadListeners(new DownloadManager.CustomDownloadListeners() {
			@Override
			public void onDownloadProgress(InputStream inputStream) {
				task.setDownloadInfo("download_on_progress");
				boolean readPhase = false;

				// The smaller screen side, capped at 800, sets the decode width. For example,
				// 1080x1920 gives 800x1200 and 480x800 gives 480x720.
				int widthNormalize = Math.min(width,height);

				if(widthNormalize > 800){
					widthNormalize = 800;	
				}
				int heightNormalize = (widthNormalize*1200)/800;
				try {
					FileOutputStream output = new FileOutputStream(dir+filename);
					// Only a failure before this point, while opening the output file, falls back
					// to decoding at the full view size. Even then the fallback bitmap is kept,
					// but the info is still marked "failed".
					readPhase = true;
					Logger.log("error here 1");
					Bitmap bmp = GraphicsUtils.convertBitmap(getResources(), widthNormalize,heightNormalize,BitmapFactory.decodeStream(inputStream),page);
					Logger.log("error here 2");
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					// The JPEG copy at quality 70 is written to the cache file in 1024-byte
					// chunks, while the uncompressed bmp is what gets displayed.
					bmp.compress(Bitmap.CompressFormat.JPEG, 70, stream);
					InputStream isOverlay = new ByteArrayInputStream(stream.toByteArray());  // Read Byte from output stream
					int readlen = 0;
					byte[] buf = new byte[1024];
					while((readlen = isOverlay.read(buf))>0){
						output.write(buf, 0, readlen);
					}
					output.close();
					isOverlay.close();
					inputStream.close();
					task.setBitmap(bmp);
				} catch (Exception e) {
					Logger.log(e.toString());
					if(!readPhase){
						Bitmap bmp = GraphicsUtils.convertBitmap(getResources(), width,height,BitmapFactory.decodeStream(inputStream),page);
						task.setBitmap(bmp);
					}
					QuranUtils.failedToWrite = true;
					task.setDownloadInfo("failed");
				}
			}
		});
		task.setType("custom_download");
		// Same path that the custom listener writes to.
		task.setFilePathCache(dir+filename);
	}

	/**
	 * Shows the bitmap that is already stored, without loading anything.
	 */
	public void attachBitmap(){
		imageView.setImageBitmap(bitmap);
		invalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		// A drawing exception is shown as a toast rather than propagated.
		try {
			super.onDraw(canvas);
		} catch (Exception e) {
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	public void attachBitmap(Bitmap bitmap){
		// A null bitmap without the out-of-memory flag does nothing. With the flag, the parent
		// frees cache space and loading is retried while trying is below 10, so there are at most
		// nine retries.
		if(bitmap==null&&outOfMemory){
			((InterfaceViewFlips)getParent()).popCache();
			trying++;
			if(trying<10)
				loadBitmap();
		}else if(bitmap!=null){
			this.bitmap = bitmap; 
			imageView.setImageBitmap(this.bitmap);
			((InterfaceViewFlips)getParent()).pushCache(this);
			invalidate();
			outOfMemory=false;
			trying = 0;
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			Logger.log("height ["+(index)+"]=>"+height);
			Logger.log("scrollheight ["+(index)+"]=>"+getHeight());
			Logger.log("imageViewheight"+"["+(index)+"]=>"+imageView.getHeight());
		}
	}

	@Override
	public void clearBitmap(){
		Logger.log("clearBitmap task ["+index+"]=>"+task);
		if(task!=null){
			// While a task exists, the bitmap is recycled only after the task has FINISHED. With
			// no task, any stored bitmap is recycled. Either way a cleared view downloads again on
			// the next loadBitmap.
			if(AsyncTask.Status.FINISHED.equals(task.getStatus()) && bitmap!=null){
				Logger.log("clearBitmap task.getStatus() ["+index+"]=>"+task.getStatus());
				imageView.setImageBitmap(null);
				bitmap.recycle();
				bitmap = null;
				invalidate();
			}
		}else{
			if(bitmap!=null){
				imageView.setImageBitmap(null);
				bitmap.recycle();
				bitmap = null;
				invalidate();
			}
		}
		Logger.log("gc bitmap=>"+bitmap);
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	protected String getPageFileName(int pagename){
		// With Locale.US and three minimum digits, page 7 gives "MTR-Juz_01_007.png".
		NumberFormat nf = NumberFormat.getInstance(Locale.US);
		nf.setMinimumIntegerDigits(3);
		Logger.log(this, "getpage=>"+pagename);
		return "MTR-Juz_01_"+nf.format(pagename)+".png";
	}

	public void loadBitmap(){
		Logger.log(this, "load bitmap! ["+page+"]=> "+this.bitmap);
		if(this.bitmap == null){
			// The connectivity result is only recorded; the download is attempted regardless.
			checkInternetConnection();
			if(task==null){
				initializeTask();
				task.setFilename(dir+QuranUtils.getFormatFileName(page, null));
				task.download(ApplicationConstants.IMG_HOST+QuranUtils.getFormatFileName(page, null));
			}else{
				// A task that is still running and not out of memory is left alone, so repeated
				// calls don't start duplicate downloads.
				if(AsyncTask.Status.FINISHED.equals(task.getStatus())){
					// if task finish downloaded we should initialize it again
					initializeTask();
					task.setFilename(dir+QuranUtils.getFormatFileName(page, null));
					task.download(ApplicationConstants.IMG_HOST+QuranUtils.getFormatFileName(page, null));
				}else if(outOfMemory){
					Logger.log("outOfMemory! => "+outOfMemory);
					task.cancel(true);
					initializeTask();
					task.setFilename(dir+QuranUtils.getFormatFileName(page, null));
					task.download(ApplicationConstants.IMG_HOST+QuranUtils.getFormatFileName(page, null));
				}
			}
		}else if(isActive())
			loadingPanel.setVisibility(INVISIBLE);
	}

	protected void checkInternetConnection(){
		ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A toast appears only when network info exists but isn't connected; null info sets the
		// flag silently.
		if (cm.getActiveNetworkInfo() != null) {
			if(cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected()) {
				connection = true;
			} else {
				Toast.makeText(getContext(), "Cannot Connect to Internet",Toast.LENGTH_LONG).show();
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
		// Reactivating gives the page a fresh set of ten retries.
		trying = 0;
	}

	@Override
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

	public void setLoadingBar(View loadingBar) {
		this.loadingBar = loadingBar;
	}

	@Override
	public void run() {
		// Repeats the completion callback set in initializeTask, so this view can itself serve as
		// that Runnable.
		Logger.log("load image ["+page+"] complete=>"+task.getBitmap());
		QuranUtils.pageLoading--;
		if(isActive()&&task.getBitmap()!=null)
			loadingPanel.setVisibility(INVISIBLE);
		Logger.log("task.getDownloadInfo()=>"+task.getDownloadInfo());
		if(task.getDownloadInfo().equals("error_out_of_memory")){
			Logger.log("out of memory");
			outOfMemory = true;
		}
		attachBitmap(task.getBitmap());
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		((QuranCordobaViewFlips)getParent()).gestureDetectorOnTouch(ev);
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

	@Override
	public DrawingRectangle getDrawingTool() {
		// Searches this view's descendants by id and returns null if there is no match.
		return (DrawingRectangle) findViewById(R.id.drawingRectangle);
	}

	@Override
	public void changeMode() {
		
	}

	
}
