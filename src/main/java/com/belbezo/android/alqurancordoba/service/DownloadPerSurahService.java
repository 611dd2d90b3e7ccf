/*
 * Downloads one zip per surah from a comma-separated list and unpacks each into the murottal
 * folder chosen in settings. onStartCommand posts a message to a background handler thread, which
 * resets the counters and calls downloadSurah for the first item. Each download's completion
 * callback unzips the file, records success, tells bound clients, advances index and calls
 * downloadSurah again, until a final summary is shown and the service stops. Polling threads
 * refresh a single notification every half second, and they share a lock on the service with the
 * code that writes the final or unzip text.
 */
package com.belbezo.android.alqurancordoba.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.belbezo.android.alqurancordoba.R;
import com.belbezo.android.alqurancordoba.activity.SettingsActivity;
import com.belbezo.android.alqurancordoba.utils.QuranSettings;
import com.belbezo.android.alqurancordoba.utils.QuranUtils;
import com.fenvibex.android.log.Logger;
import com.fenvibex.android.webadapter.manager.DownloadManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DownloadPerSurahService extends Service {

	private Looper mServiceLooper;
	private ServiceHandler mServiceHandler;
	/**
	 * The comma-separated surah numbers from the "download-surah" extra; the handler reads this
	 * field when it runs, not when the message is posted.
	 */
	private String surahNeedDownload;
	private String[] arrSurah;
	/**
	 * Position in arrSurah of the surah being downloaded; downloadSurah stops once it reaches
	 * downloadCount.
	 */
	private int index;
	private DownloadManager downloadManager;
	/**
	 * One entry per finished surah, in list order, so a position here is also a position in
	 * arrSurah.
	 */
	private List<Boolean> result = new ArrayList<Boolean>();
	private int downloadCount;
	/**
	 * Static, so the value set by the last register message is kept across service instances.
	 */
	private static int userId;
	private final Messenger mMessenger = new Messenger(new IncomingHandler());
	private NotificationManager mNotificationManager;
	private NotificationCompat.Builder mBuilder;
	private RemoteViews downloadLayout;
	/**
	 * Download progress, unzip progress and the final summary all post under this one id, so each
	 * replaces the one before it on screen.
	 */
	private static int HELLO_ID = 2;
	/**
	 * Written by the extracting thread and read by the unzip polling thread.
	 */
	private Double percentageUnzip = 0.0;
	/**
	 * Keeps the unzip polling thread running; it is cleared under the service lock once extraction
	 * ends or fails.
	 */
	private boolean isUnzip = true;
	/**
	 * Update UI
	 */
	private static final int MSG_SET_STRING_VALUE = 1;
	/**
	 * Static and shared by every instance; registered and removed by IncomingHandler.
	 */
	private static ArrayList<Messenger> mClients = new ArrayList<Messenger>(); 

	/**
	 * Handles one step of the sequence: either shows the summary and stops, or starts the download
	 * for arrSurah[index]. Each later step is started from the previous download's completion
	 * callback.
	 */
	private void downloadSurah(final Message msg){
		if(downloadCount <= index){
			String resultDownload="";
			// Only the first failure is reported. For example, arrSurah {"2","18","36"} with
			// result {true,false,true} gives indexFailed 1 and the text "Zip Surah 18 Failed to
			// Download".
			int indexFailed = result.indexOf(false);
			if(indexFailed==-1){
				resultDownload="Download Success";
			}else{
				resultDownload="Zip Surah "+arrSurah[indexFailed]+ " Failed to Download";
			}
			// The pollers check isFinish under this same lock, so no progress update can overwrite
			// the summary once it is posted.
			synchronized (this) {
				if(getSDK()>10){
					downloadLayout.setTextViewText(R.id.downloadBarText, resultDownload);
				}else{
					mBuilder.setContentText(resultDownload);				
				}
				mNotificationManager.notify(HELLO_ID,mBuilder.build());
			}
			stopSelf();	
		}else{
			// Each item must be a plain integer; anything else throws NumberFormatException here.
			final Integer surah=Integer.parseInt(arrSurah[index]);
			String urlStr = QuranUtils.getUrlSurah(surah);
			if(urlStr==null){
				// A surah with no URL ends the whole run, and later items in the list are not
				// tried.
				stopSelf();	
			}else{
				Logger.log(this, "juz download =>"+surah);
				final long startTime = System.currentTimeMillis();
				// A fresh manager is made for each surah, and the polling thread started below
				// reads this field for its finish flag and percentage.
				downloadManager = new DownloadManager();
				downloadManager.setType("raw");
				downloadManager.setFilename(QuranUtils.getQuranBaseDirectory()+"Surah_"+surah+ ".zip");
				// Unzipping runs before the success flag is read, then the result is recorded,
				// clients are told, and index moves on before the next step starts.
				downloadManager.setOnDowbloadComplete(new Runnable() {
					@Override
					public void run() {
						unzipFile(surah);		
						if(downloadManager.isSuccess()){
							result.add(true);
						}else{
							result.add(false);
						}
						sendMessageToUI(surah);
						index++;
						downloadSurah(msg);
						final long endTime = System.currentTimeMillis();
						Logger.log(this, "time download = "+1.0*(endTime - startTime)/1000);
					}
				});
				// On SDK above 10 the notification uses the custom RemoteViews layout; otherwise
				// it uses the builder's own progress bar and text.
				if(getSDK()>10){
					showNotification(surah);
				}else{
					showNotificationGeneral(surah);
				}					
				downloadManager.download(urlStr);
			}
		}
	}

	/**
	 * Each "murottal" array item must have the form "dir;url", with at least one ';'. The dir of
	 * the item whose url matches the saved setting, ignoring case, is returned, and its folder is
	 * created if missing.
	 */
	public String getMurottalVersion() {
		String dirPath = "";
		ArrayAdapter<CharSequence> m_adapterMurottal = ArrayAdapter.createFromResource(getApplicationContext(),
				R.array.murottal, R.layout.sherlock_spinner_item);
		for(int i=0;i<m_adapterMurottal.getCount();i++){
			String[] arrStr = m_adapterMurottal.getItem(i).toString().split(";") ;
			// There is no break, so if several items match, the last one wins.
			if(arrStr[1].equalsIgnoreCase(QuranSettings.instance.getMurottalUrl())){
				dirPath = arrStr[0]; 
			}
		}
		File m_dir = new File(QuranUtils.getMurottalDirectory()
				+"/"+dirPath);
		if(!m_dir.exists()) {
			m_dir.mkdirs();
		}
		return dirPath;
	}

	/**
	 * Extracts Surah_N.zip into the murottal folder while a polling thread shows progress, then
	 * deletes the zip. An IOException is logged and leaves the zip in place.
	 */
	protected void unzipFile(final Integer surah) {
		try {
			// Set before the polling thread starts, because the thread exits at once if it finds
			// the flag cleared.
			isUnzip=true;
			if(getSDK()>10){
				new Thread(new Runnable() {
					@Override
					public void run() {
						while(isUnzip){
							synchronized (DownloadPerSurahService.this) {
								// cleared under this lock before the result is shown, so no progress follows it
								if (!isUnzip) break;
								downloadLayout.setTextViewText(R.id.downloadBarText, "Unziping Surah "+String.valueOf(surah));
								downloadLayout.setProgressBar(R.id.downloadProgressBar, 100, percentageUnzip.intValue(), false);
								mNotificationManager.notify(HELLO_ID,mBuilder.build());
							}
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								Logger.log(this, "sleep failure");
							}
						}
					}
				}).start();
			}else{
				new Thread(new Runnable() {
					@Override
					public void run() {
						while(isUnzip){
							synchronized (DownloadPerSurahService.this) {
								// cleared under this lock before the result is shown, so no progress follows it
								if (!isUnzip) break;
								mBuilder.setProgress(100, percentageUnzip.intValue(), false);
								mBuilder.setContentText( "Unziping Surah"+String.valueOf(surah));
								mNotificationManager.notify(HELLO_ID,mBuilder.build());
							}
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								Logger.log(this, "sleep failure");
							}
						}
					}
				}).start();
			}
			mNotificationManager.notify(HELLO_ID,mBuilder.build());
			// Increments a static counter owned by QuranDataService for each unzip attempt.
			QuranDataService.phase++;
			File fileCompreses = new File(QuranUtils.getQuranBaseDirectory()+"/"+"Surah_"+surah+ ".zip");
			FileInputStream is;
			ZipInputStream zis;
			is = new FileInputStream(QuranUtils.getQuranBaseDirectory()+"/"+"Surah_"+surah+ ".zip");
			zis = new ZipInputStream(is);
			ZipEntry ze;
			int size;
			// continuously read out elements from the zip input
			String base = QuranUtils.getMurottalDirectory()+"/"+getMurottalVersion()+"/";			
			// The trailing separator makes the prefix test below reject a sibling folder whose
			// name starts the same, such as "/a/b2" against "/a/b".
			String baseCanonical = new File(base).getCanonicalPath()+File.separator;
			double currentExtract=0.0;
			while((ze = zis.getNextEntry()) != null){
				if(ze.isDirectory()){
					zis.closeEntry();
					continue;				
				}
				// Progress is compressed bytes seen divided by the zip's length. For example,
				// 2,000,000 of 8,000,000 bytes gives 25.0. Entries are counted before they are
				// written.
				currentExtract+=ze.getCompressedSize();
				percentageUnzip = 100*(currentExtract/(1.0	*fileCompreses.length()));
				File f= new File(base+ze.getName());
				// skip entries that would be written outside the target directory
				if(!f.getCanonicalPath().startsWith(baseCanonical)){
					zis.closeEntry();
					continue;
				}
				// An existing file is kept and not overwritten; its entry is only closed.
				if(!f.exists()){
					Log.d("log-info","location=>"+base+ze.getName()+" presentage="+percentageUnzip);
					f.getParentFile().mkdirs();
					FileOutputStream ostream=new FileOutputStream(base+ze.getName());
					byte[] buffer=new byte[1024];
					while((size=zis.read(buffer))>0) {
						ostream.write(buffer, 0, size);
					}
					ostream.close();	
				}
				zis.closeEntry();

			}
			// Cleared under the lock so the polling thread cannot post unzip text after this
			// point.
			synchronized (this) { isUnzip = false; }
			zis.close();
			is.close();
			Toast.makeText(this,"downloading Surah "+surah+" done", Toast.LENGTH_SHORT ).show();
			// Deleted only on this success path; an IOException above leaves the zip on disk.
			fileCompreses.delete();
		} 
		catch (IOException ioe) {
			// The flag is also cleared on failure so the polling thread ends.
			synchronized (this) { isUnzip = false; }
			Log.d("download juz","io exception: " + ioe.toString());
		}
	}

	/**
	 * Returns Build.VERSION.SDK_INT, or 1 if reading it throws.
	 */
	public static int getSDK() {
		int currentapiVersion = 1;
		try {
			currentapiVersion = Build.VERSION.SDK_INT;
		} catch (Throwable t) {

		}
		return currentapiVersion;
	}

	/**
	 * Builds the custom-layout notification and starts a thread that refreshes text and bar from
	 * downloadManager every 500 ms until it reports finished.
	 */
	public void showNotification(final int surah) {
		downloadLayout = new RemoteViews(
				getApplicationContext().getPackageName(),
				R.layout.download_layout);
		downloadLayout.setImageViewResource(R.id.downloadBarIcon, R.drawable.ic_launcher);
		downloadLayout.setTextViewText(R.id.downloadBarText, "Downloading Surah");
		downloadLayout.setProgressBar(R.id.downloadProgressBar, 100 ,0, false);
		downloadLayout.apply(DownloadPerSurahService.this,null);
		mBuilder = new NotificationCompat.Builder(this)
		.setSmallIcon(R.drawable.ic_launcher)
		.setContent(downloadLayout);
		Intent resultIntent = new Intent(this, SettingsActivity.class);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addParentStack(SettingsActivity.class);
		stackBuilder.addNextIntent(resultIntent);
		// Tapping the notification opens SettingsActivity with its parent stack, and
		// FLAG_UPDATE_CURRENT reuses any existing PendingIntent.
		PendingIntent resultPendingIntent =
				stackBuilder.getPendingIntent(
						0,
						PendingIntent.FLAG_UPDATE_CURRENT
						);
		mBuilder.setContentIntent(resultPendingIntent);
		mNotificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(HELLO_ID,mBuilder.build());
		new Thread( new Runnable() {
			@Override
			public void run() {
				// Reads whatever manager the field holds on each pass; the loop ends only when
				// isFinish turns true.
				while(!downloadManager.isFinish()){
					synchronized (DownloadPerSurahService.this) {
						// the result is shown under this lock once the download has finished, so no progress follows it
						if (downloadManager.isFinish()) break;
						downloadLayout.setTextViewText(R.id.downloadBarText, downloadManager.getCurrentDownload()+"% "+
								"Downloading Surah "+surah);
						downloadLayout.setProgressBar(R.id.downloadProgressBar, 100, 
								downloadManager.getCurrentDownload().intValue(), false);
						mNotificationManager.notify(HELLO_ID,mBuilder.build());	
					}
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						Logger.log(this, "sleep failure");
					}
				}
			}
		}).start();
	}	

	/**
	 * Same flow as showNotification, but sets the builder's own title, text and progress, for SDK
	 * 10 and below.
	 */
	public void showNotificationGeneral(final int surah) {
		downloadLayout = new RemoteViews(
				getApplicationContext().getPackageName(),
				R.layout.download_layout);
		downloadLayout.setImageViewResource(R.id.downloadBarIcon, R.drawable.ic_launcher);
		downloadLayout.setTextViewText(R.id.downloadBarText, "Downloading Surah");
		downloadLayout.setProgressBar(R.id.downloadProgressBar, 100 ,0, false);
		downloadLayout.apply(DownloadPerSurahService.this,null);
		mBuilder = new NotificationCompat.Builder(this)
		.setSmallIcon(R.drawable.ic_launcher)
		.setContentTitle("Image Download")
		.setContentText("Download in progress");
		Intent resultIntent = new Intent(this, SettingsActivity.class);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addParentStack(SettingsActivity.class);
		stackBuilder.addNextIntent(resultIntent);
		PendingIntent resultPendingIntent =
				stackBuilder.getPendingIntent(
						0,
						PendingIntent.FLAG_UPDATE_CURRENT
						);
		mBuilder.setContentIntent(resultPendingIntent);
		mNotificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(HELLO_ID,mBuilder.build());
		new Thread( new Runnable() {
			@Override
			public void run() {
				while(!downloadManager.isFinish()){
					synchronized (DownloadPerSurahService.this) {
						// the result is shown under this lock once the download has finished, so no progress follows it
						if (downloadManager.isFinish()) break;
						mBuilder.setProgress(100, downloadManager.getCurrentDownload().intValue(), false);
						mBuilder.setContentText( downloadManager.getCurrentDownload().intValue()+"% "+
								"Downloading Surah "+surah);
						mNotificationManager.notify(HELLO_ID,mBuilder.build());	
					}
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						Logger.log(this, "sleep failure");
					}
				}
			}
		}).start();
	}

	@Override
	public void onCreate() {
		// Downloads are started from this background thread, so onStartCommand returns at once.
		HandlerThread thread = new HandlerThread("ServiceStartArguments",
		        Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		// Gives the field a value before the first surah replaces it in downloadSurah.
		downloadManager = new DownloadManager(null);
		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		Logger.log(this, "start service download Surah");
		// A sticky restart brings no intent, so there is nothing to download.
		if(intent == null){
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		// The intent must carry extras with this key; a later start overwrites the list before the
		// handler reads it.
		surahNeedDownload = intent.getExtras().getString("download-surah");
		Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        mServiceHandler.sendMessage(msg);
		// START_STICKY asks for a restart after a kill, which arrives with a null intent and is
		// handled above.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Clients bind to register or unregister their Messenger through IncomingHandler.
		return mMessenger.getBinder();
	}

	@Override
	public void onDestroy() {
		Toast.makeText(this,"downloading done", Toast.LENGTH_SHORT ).show();
	}

	/**
	 * Sends the finished surah number under "INCREMENT" to each client. Iterating from the end
	 * lets a dead client be removed without skipping the next one.
	 */
	private void sendMessageToUI(int surah) {
		Bundle bundle = new Bundle();
		bundle.putInt("INCREMENT", surah);
		for (int i=mClients.size()-1; i>=0; i--) {
			try {
				Message msg = Message.obtain(null, MSG_SET_STRING_VALUE);
				msg.setData(bundle);//Send message with Bundle
				mClients.get(i).send(msg);
			}catch (RemoteException e) {
				// The client is dead.  Remove it from the list;
				mClients.remove(i);
			}
		}
	}

	/**
	 * Static, so it holds no reference to the service and only touches the static client list and
	 * userId.
	 */
	private static class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) { 
			switch (msg.what) {
			case 1: // register client
				mClients.add(msg.replyTo);
				userId = msg.getData().getInt("USER_ID");
				break;
			case 0: // unregister client
				mClients.remove(msg.replyTo);
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}
		@Override
		public void handleMessage(Message msg) {
			// For example, "2,18,36" gives three items. Only a list made of commas alone, such as
			// ",,", splits to zero items and stops the service.
			arrSurah = surahNeedDownload.split(",");
			downloadCount = arrSurah.length;
			if(downloadCount<=0){
				stopSelf(msg.arg1);
			}else{
				index = 0;
				// Cleared so that result positions line up with this run's arrSurah.
				result.clear();
				downloadSurah(msg);
			}
		}
	}
}
