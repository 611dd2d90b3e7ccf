package com.belbezo.android.alqurancordoba.service;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.belbezo.android.alqurancordoba.R;
import com.belbezo.android.alqurancordoba.activity.QuranCordobaActivityV2;
import com.belbezo.android.alqurancordoba.common.ApplicationConstants;
import com.fenvibex.android.log.Logger;
import com.fenvibex.android.webadapter.manager.DownloadManager;

import java.io.File;
import java.io.IOException;

/**
 * Each start gets its own DownloadManager, so a later start does not change the file name or URL of
 * one that is queued or running.
 */
@SuppressLint("HandlerLeak")
public class DownloaderService extends Service 
{
    private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;
    private DownloadManager downloadManager;
        
    /**
     * Runs on the handler thread after download() returns. It starts a poller thread that
     * refreshes notification 1 every 5 seconds until the manager reports finish, then stops the
     * service for this start id.
     */
    public void showNotification(final int startId) 
    {
    	// the poller keeps this start's manager even when a later start replaces the field
    	final DownloadManager downloadManager = this.downloadManager;
    	final RemoteViews downloadLayout = new RemoteViews(this.getApplicationContext().getPackageName(), R.layout.download_layout);
    	downloadLayout.setImageViewResource(R.id.downloadBarIcon, R.drawable.ic_launcher);
    	downloadLayout.setTextViewText(R.id.downloadBarText, "Downloading "+downloadManager.getFilesize().intValue());
    	downloadLayout.setProgressBar(R.id.downloadProgressBar, 100,  0, false);
    	downloadLayout.apply(this, null);
    	
    	final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
    	        .setSmallIcon(R.drawable.ic_launcher)
    	        .setContent(downloadLayout);
    	
    	PendingIntent resultPendingIntent =
                TaskStackBuilder.from(this).addNextIntent(new Intent(this, QuranCordobaActivityV2.class))
                .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
    	mBuilder.setContentIntent(resultPendingIntent);
    	
    	final NotificationManager mNotificationManager =
    	    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    	// mId allows you to update the notification later on.
    	mNotificationManager.notify(1, mBuilder.getNotification());
    	
    	Thread downThread = new Thread(new Runnable(){
			@Override
			public void run() 
			{
				String[] pathParts = downloadManager.getFilename().split("/");
				while(!downloadManager.isFinish())
				{            		
	        		// getCurrentDownload() is already a percentage
	        		downloadLayout.setTextViewText(R.id.downloadBarText, 
	        				pathParts[pathParts.length-1]+" "+downloadManager.getCurrentDownload().longValue()+  "% Downloaded");
	        		downloadLayout.setProgressBar(R.id.downloadProgressBar, 100, downloadManager.getCurrentDownload().intValue(), false);
	        		mNotificationManager.notify(1, mBuilder.getNotification());
	        		Logger.log(this, "notification sleep");
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e1) {
						Logger.log(this, "sleep failure");
					}
				}
				//just to show the bar is full
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e1) {
					Logger.log(this, "sleep failure");
				}
				
				//inform the done
				if(!downloadManager.isSuccess()){
					downloadLayout.setTextViewText(R.id.downloadBarText, "Failed Downloading..." );
				}else{
					downloadLayout.setProgressBar(R.id.downloadProgressBar, 100, 100, false);
					downloadLayout.setTextViewText(R.id.downloadBarText, "Done Downloading..." );
				}				
        		mNotificationManager.notify(1, mBuilder.getNotification());
        		// Stopping with this start id keeps the service running while a later start is queued.
        		DownloaderService.this.stopSelf(startId);
			}
    		
    	});
    	downThread.start();
    }
        
    @Override
    public void onCreate() 
    {
      // Background-priority looper thread, so download() and the notification setup stay off the
      // main thread; queued starts run one after another.
      HandlerThread thread = new HandlerThread("ServiceStartArguments",
              Process.THREAD_PRIORITY_BACKGROUND);
      thread.start();
      
      this.downloadManager = new DownloadManager(null);
      
      mServiceLooper = thread.getLooper();
      mServiceHandler = new ServiceHandler(mServiceLooper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {    
      // A sticky restart brings no intent, so there is nothing to download.
      if(intent == null){
    	  stopSelf(startId);
    	  return START_NOT_STICKY;
      }
      //set download property
      Bundle extras = intent.getExtras();
      String dirpath = Environment.getExternalStorageDirectory()+"/Download";
      File dir = new File(dirpath);
      if(!dir.exists() || !dir.isDirectory()){
  		dir.mkdirs();
      } 
      String filename = extras.getString("FILENAME");
      // A name such as "../x" that resolves outside the Download folder is rejected and not
      // restarted. A null name skips this check.
      if(filename != null && !isInsideDirectory(dir, new File(dir, filename))){
    	  Logger.log(this, "invalid download filename");
    	  stopSelf(startId);
    	  return START_NOT_STICKY;
      }
      String url = extras.getString("URL");
      Logger.log(this, "VIDEO URL => "+url);
      DownloadManager downloadManager = new DownloadManager(null);
      downloadManager.setFilename(dirpath+"/"+filename);
      downloadManager.setUrlString(ApplicationConstants.VIDEO_SERVER+url);
      downloadManager.setType("raw");
    
      //hand the download over to the handler thread
      Message msg = mServiceHandler.obtainMessage();
      msg.arg1 = startId;
      msg.obj = downloadManager;
      mServiceHandler.sendMessage(msg);
      
      // If we get killed, after returning from here, restart
      return START_STICKY;
    }

    /**
     * The trailing separator keeps a sibling such as "/sdcard/Download2/a" from matching the base
     * "/sdcard/Download". A path that cannot be resolved counts as outside.
     */
    private static boolean isInsideDirectory(File base, File file)
    {
      try {
    	  String basePath = base.getCanonicalPath() + File.separator;
    	  return file.getCanonicalPath().startsWith(basePath);
      } catch (IOException e) {
    	  return false;
      }
    }

    @Override
    public IBinder onBind(Intent intent) 
    {
      return null;
    }

    @Override
    public void onDestroy() 
    {
      Toast.makeText(this, "downloading done", Toast.LENGTH_SHORT).show();
    }
    
    // Handler that receives messages from the thread
    private final class ServiceHandler extends Handler 
    {
        public ServiceHandler(Looper looper) 
        {
          super(looper);
        }
        
        @Override
        public void handleMessage(Message msg) 
        {
        	long startTime = System.currentTimeMillis();
	        Logger.log(this,  "image size must download =>");
	        downloadManager = (DownloadManager) msg.obj;
	        downloadManager.download();
	        showNotification(msg.arg1);
	        long endTime = System.currentTimeMillis();
	        Logger.log(this, "time download = "+(endTime-startTime));
        }
    }
}
