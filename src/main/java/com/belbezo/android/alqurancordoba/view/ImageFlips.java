/*
 * Shows one tafsir page image inside a vertical scroll view and fetches the bitmap through a
 * DownloadManager that caches it under the tafsir directory. loadBitmap checks connectivity, then
 * initializeTask builds a task whose progress callback updates the loading widgets. The task's
 * completion callback hands the bitmap to attachBitmap, which displays it and registers this view
 * in the parent's cache. Parent and view share the static QuranUtils.pageLoading counter and the
 * parent's cache, so the parent must implement InterfaceViewFlips. Because the callbacks
 * dereference the loading panel, bar and message views whenever the view is active, their setters
 * must run before setActive(true).
 */
package com.belbezo.android.alqurancordoba.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.belbezo.android.alqurancordoba.R;
import com.belbezo.android.alqurancordoba.common.ApplicationConstants;
import com.belbezo.android.alqurancordoba.utils.Encryption;
import com.belbezo.android.alqurancordoba.utils.QuranUtils;
import com.belbezo.android.alqurancordoba.view.iface.ImageViewFlips;
import com.belbezo.android.alqurancordoba.view.iface.InterfaceViewFlips;
import com.fenvibex.android.graphics.animation.tools.DrawingRectangle;
import com.fenvibex.android.log.Logger;
import com.fenvibex.android.webadapter.manager.DownloadManager;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ImageFlips extends ScrollView implements Runnable,ImageViewFlips {
    
    private int page;
    private Bitmap bitmap=null;
    private boolean outOfMemory=false;
    private Encryption encryption;
    private boolean active=false;
    private boolean connection=false;
    private View loadingPanel;
    private View messageStatus;
    private View loadingBar;
    private Context context;
    /**
     * Directory prefix with a trailing slash, used by loadBitmap to build each download's
     * destination path.
     */
    private String dir=QuranUtils.getTafsirDirectory()+"/";
    private ImageView imageView;
    protected DownloadManager task;
    
    /**
     * Only the indexed constructor creates the ImageView that attachBitmap and clearBitmap draw
     * into; here imageView stays null and page stays 0.
     */
    public ImageFlips(Context context) {
        super(context);
        this.context=context;
    }
    
    public ImageFlips(Context context, int index) {
        super(context);
        // pages are indexed in reverse order
        this.page=604-index;
        this.context=context;
        imageView=new ImageView(context);
        this.addView(imageView);
        this.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        
    }
    
    /**
     * Builds a fresh DownloadManager on every call. The callbacks read the task field when they
     * fire, not the instance they were registered on.
     */
    public void initializeTask() {
        String filename = "tafsir_" + page + ".png";
        String dir = QuranUtils.getTafsirDirectory() + "/";
        task = new DownloadManager();
        task.setOnDowbloadComplete(new Runnable() {
            
            @Override
            public void run() {
                Logger.log("load image [" + page + "] complete=>" + task.getBitmap());
                // Decrements the shared static counter kept in QuranUtils.
                QuranUtils.pageLoading--;
                if (isActive()) {
                    if (task.getBitmap() != null) {
                        loadingPanel.setVisibility(View.INVISIBLE);
                    }
                }
                Logger.log("task.getDownloadInfo()=>" + task.getDownloadInfo());
                // Raising this flag makes the attachBitmap call below retry when the bitmap is
                // null, instead of silently doing nothing.
                if (task.getDownloadInfo().equals("error_out_of_memory")) {
                    Logger.log("out of memory");
                    outOfMemory = true;
                }
                
                attachBitmap(task.getBitmap());
            }
        });
        task.setOnDowbloadProgress(new DownloadManager.DownloadListeners() {
            
            @Override
            public void onDownloadProgress(Long currentLoad) {
                if (isActive()) {
                    // For these terminal statuses the progress bar is hidden; any other status
                    // shows it. The panel stays visible either way and shows the raw status text,
                    // so after "complete" it remains until the completion callback hides it for a
                    // non-null bitmap.
                    List<String> listInfo = new ArrayList<String>();
                    listInfo.add("connection_lost");
                    listInfo.add("error");
                    listInfo.add("failed");
                    listInfo.add("file_not_found");
                    listInfo.add("url_not_found");
                    listInfo.add("complete");
                    if (listInfo.contains(task.getDownloadInfo())) {
                        loadingBar.setVisibility(View.INVISIBLE);
                    } else {
                        loadingBar.setVisibility(View.VISIBLE);
                    }
                    loadingPanel.setVisibility(View.VISIBLE);
                    ((TextView) messageStatus).setText(task.getDownloadInfo());
                }
            }
        });
        task.setType("bitmap");
        task.setFilePathCache(dir + filename);
    }
    
    /**
     * Redraws whatever the bitmap field holds, which is how a value given to setBitmap reaches the
     * screen.
     */
    public void attachBitmap() {
        imageView.setImageBitmap(bitmap);
        invalidate();
    }
    
    /**
     * A drawing exception is reported as a long toast with its message instead of propagating out
     * of the draw pass.
     */
    @Override
    public void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
        } catch (Exception e) {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Three cases. A null bitmap with outOfMemory set rechecks the connection, pops one entry from
     * the parent's cache and calls loadBitmap again. A null bitmap without the flag does nothing,
     * so the loading panel keeps its last message. A non-null bitmap is stored, shown, pushed into
     * the parent's cache, and the flag is cleared.
     */
    public void attachBitmap(Bitmap bitmap) {
        if (bitmap == null && outOfMemory == true) {
            checkInternetConnection();
            ((InterfaceViewFlips) getParent()).popCache();
            loadBitmap();
            return;
        }
        if (bitmap != null) {
            this.bitmap = bitmap;
            imageView.setImageBitmap(bitmap);
            ((InterfaceViewFlips) getParent()).pushCache(this);
            invalidate();
            outOfMemory = false;
            // FIT_START scales the image to fit while keeping its aspect ratio and aligns it to
            // the top-left.
            imageView.setScaleType(ImageView.ScaleType.FIT_START);
        }
    }
    
    @Override
    public void clearBitmap() {
        // While a download task is still running the bitmap is kept; it is recycled only when
        // there is no task or the task has finished.
        if (task != null) {
            if (AsyncTask.Status.FINISHED.equals(task.getStatus())) {
                if (bitmap != null) {
                    // The ImageView drops its reference before recycle so it never draws a
                    // recycled bitmap.
                    imageView.setImageBitmap(null);
                    bitmap.recycle();
                    bitmap = null;
                    invalidate();
                }
            }
        } else if (bitmap != null) {
            imageView.setImageBitmap(null);
            bitmap.recycle();
            bitmap = null;
            invalidate();
        }
        // System.gc is only a hint to the runtime and runs even when nothing was freed.
        System.gc();
    }
    
    public Bitmap getBitmap() {
        return bitmap;
    }
    
    /**
     * Only stores the field; the ImageView keeps showing the old image until attachBitmap() is
     * called.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
    
    /**
     * Reads the page image from storage through Encryption, reports status strings to the loading
     * widgets, and passes the result to attachBitmap.
     */
    protected class LoadImageTask extends AsyncTask<Integer, String, Bitmap> {
        
        long time = 0;
        int index = 0;
        int currentLoad = 0;
        
        @Override
        protected void onPreExecute() {
            time = System.currentTimeMillis();
            QuranUtils.pageLoading++;
        }
        
        @Override
        protected Bitmap doInBackground(Integer... params) {
            Logger.log(this, "==========================");
            publishProgress(context.getString(R.string.load_image));
            Bitmap b = null;
            // The Encryption instance is created lazily and kept on the outer view for later
            // loads.
            if (ImageFlips.this.encryption == null) {
                ImageFlips.this.encryption = new Encryption();
            }
            try {
                String filename = "tafsir_" + (page + 1) + ".png";
                b = ImageFlips.this.encryption.getImageFromSD(filename);
            } catch (OutOfMemoryError e) {
                Logger.log(this, "error out of memmory page=>" + page);
                outOfMemory = true;
                return null;
            } catch (Exception e) {
                Logger.log(this, "error on load page=>" + page);
            }
            if (b == null) {
                Logger.log(this, "trying to download=>" + page);
                // connection holds the result of the latest checkInternetConnection call.
                if (connection == true) {
                    publishProgress(context.getString(R.string.downloading_file_not_found));
                }
                // When b is null this message is published last, so onProgressUpdate ends with the
                // bar hidden.
                if (b == null) {
                    publishProgress(context.getString(R.string.downloading_failed_file_not_found));
                }
                Logger.log(this, "download complete=>" + b);
            } else {
                Logger.log(this, "get bitmap =>" + page);
            }
            return b;
        }
        
        @Override
        protected void onProgressUpdate(String... message) {
            if (isActive()) {
                // The bar is hidden only for the failed message, compared ignoring case; every
                // other message shows it.
                if (message[0].equalsIgnoreCase(context
                        .getString(R.string.downloading_failed_file_not_found))) {
                    loadingBar.setVisibility(View.INVISIBLE);
                } else {
                    loadingBar.setVisibility(View.VISIBLE);
                }
                loadingPanel.setVisibility(View.VISIBLE);
                ((TextView) messageStatus).setText(message[0]);
            }
        }
        
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            long stoptime = System.currentTimeMillis();
            // Example: 2000 ms elapsed gives 2000 * 0.1 / 1000 = 0.2.
            double time = (stoptime - this.time) * 0.1 / 1000;
            Logger.log(this, "load image [" + page + "] complete=>" + time + " bitmap=" + bitmap);
            QuranUtils.pageLoading--;
            if (isActive()) {
                if (bitmap != null) {
                    loadingPanel.setVisibility(View.INVISIBLE);
                }
            }
            attachBitmap(bitmap);
            
        }
        
    }
    
    public boolean isActive() {
        return active;
    }
    
    public void setActive(boolean active) {
        this.active = active;
    }
    
    @Override
    public int getPage() {
        return page;
    }
    
    public void setPage(int page) {
        this.page = page;
    }
    
    /**
     * The number is padded to at least three digits: page 7 gives "MTR-Juz_01_007.png". US
     * grouping applies above 999, so page 1234 gives "MTR-Juz_01_1,234.png".
     */
    protected String getPageFileName(int page) {
        NumberFormat nf = NumberFormat.getInstance(Locale.US);
        nf.setMinimumIntegerDigits(3);
        Logger.log(this, "getpage=>" + page);
        return "MTR-Juz_01_" + nf.format(page) + ".png";
    }
    
    /**
     * With a bitmap present, it only hides the panel. Without one, it starts a download when there
     * is no task or the task has finished. It cancels and restarts a running task only if
     * outOfMemory is set; otherwise the running download is left to finish.
     */
    public void loadBitmap() {
        Logger.log("load bitmap! [" + page + "]=> " + bitmap);
        if (bitmap == null) {
            checkInternetConnection();
            if (task == null) {
                initializeTask();
                // The local file path and the server URL both end in "tafsir_" plus the page
                // number plus ".png".
                task.setFilename(dir + "tafsir_" + page + ".png");
                task.download(ApplicationConstants.TAFSIR_SERVER + "tafsir_" + page + ".png");
            } else {
                if (AsyncTask.Status.FINISHED.equals(task.getStatus())) {
                    initializeTask();
                    task.setFilename(dir + "tafsir_" + page + ".png");
                    task.download(ApplicationConstants.TAFSIR_SERVER + "tafsir_" + page + ".png");
                } else if (outOfMemory == true) {
                    Logger.log("outOfMemory! => " + outOfMemory);
                    task.cancel(true);
                    initializeTask();
                    task.setFilename(dir + "tafsir_" + page + ".png");
                    task.download(ApplicationConstants.TAFSIR_SERVER + "tafsir_" + page + ".png");
                }
            }
        } else {
            if (isActive()) {
                loadingPanel.setVisibility(View.INVISIBLE);
            }
        }
    }
    
    /**
     * The toast appears only when network info exists but is unavailable or disconnected; null
     * network info clears the flag silently.
     */
    protected void checkInternetConnection() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(
                Context.CONNECTIVITY_SERVICE);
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
    
    public View getLoadingPanel() {
        return loadingPanel;
    }
    
    public void setLoadingPanel(View loadingPanel) {
        this.loadingPanel = loadingPanel;
    }
    
    public View getMessageStatus() {
        return messageStatus;
    }
    
    /**
     * The callbacks cast this view to TextView, so it must be one.
     */
    public void setMessageStatus(View messageStatus) {
        this.messageStatus = messageStatus;
    }
    
    public View getLoadingBar() {
        return loadingBar;
    }
    
    public void setLoadingBar(View loadingBar) {
        this.loadingBar = loadingBar;
    }
    
    /**
     * Repeats the completion callback from initializeTask and uses the task field, so it needs a
     * task to exist.
     */
    @Override
    public void run() {
        Logger.log("load image [" + page + "] complete=>" + task.getBitmap());
        QuranUtils.pageLoading--;
        if (isActive()) {
            if (task.getBitmap() != null) {
                loadingPanel.setVisibility(View.INVISIBLE);
            }
        }
        Logger.log("task.getDownloadInfo()=>" + task.getDownloadInfo());
        if (task.getDownloadInfo().equals("error_out_of_memory")) {
            Logger.log("out of memory");
            outOfMemory = true;
        }
        
        attachBitmap(task.getBitmap());
        
    }
    
    @Override
    public DrawingRectangle getDrawingTool() {
        return null;
    }

	/**
	 * Does nothing for this view.
	 */
	@Override
	public void changeMode() {
	}
    
}
