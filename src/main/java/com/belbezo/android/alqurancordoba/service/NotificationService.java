/*
 * Runs a daily reminder that reposts a notification if the app was not read today. onCreate clears
 * an alarm aimed at the boot receiver, starts a background HandlerThread and schedules a repeating
 * alarm that starts this service again at the next daily notifTime. Each onStartCommand posts its
 * start id to the handler, which compares the stored last reading date with today's midnight and
 * notifies only if the last reading came before it. onDestroy quits the thread.
 */
package com.belbezo.android.alqurancordoba.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.belbezo.android.alqurancordoba.R;
import com.belbezo.android.alqurancordoba.activity.QuranCordobaActivityV2;
import com.belbezo.android.alqurancordoba.common.AlquranCordobaSettings;
import com.belbezo.android.alqurancordoba.receivers.BootUpReceiver;
import com.fenvibex.android.log.Logger;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class NotificationService extends Service 
{
	private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;
    private HandlerThread thread;
    private NumberFormat numberFormat = NumberFormat.getCurrencyInstance(new Locale("in_ID"));

    /**
     * Falls back to 1 if reading SDK_INT throws, so callers then take the oldest-platform branch.
     */
    public static int getSDK()
    {
    	int sdk = 1;
		try
		{
			sdk = Build.VERSION.SDK_INT;
		}
		catch (Throwable ignore){}
		return sdk;
    }
        
    /**
     * Posts notification id 0, so each call replaces the previous reminder instead of stacking a
     * new one.
     */
    public void showNotificationGeneral()
    {
		 NotificationCompat.Builder mBuilder =
		         new NotificationCompat.Builder(this)
		         .setSmallIcon(R.drawable.ic_launcher);
		 
		 mBuilder.setContentTitle(getString(R.string.settings_notification_title));
		 mBuilder.setContentText(getString(R.string.settings_notification_message));
		 
		 Intent resultIntent = new Intent(this, QuranCordobaActivityV2.class);
         
         //to show top of the stack in another task
         Intent resultIntentForeGround = new Intent(getBaseContext(), QuranCordobaActivityV2.class);
         resultIntentForeGround.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
		 
         TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

         // Adds the back stack for the Intent (but not the Intent itself)
         stackBuilder.addParentStack(QuranCordobaActivityV2.class);

         // Adds the Intent that starts the Activity to the top of the stack
         stackBuilder.addNextIntent(resultIntent);
         // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls and
         // refreshes its extras rather than creating another.
         PendingIntent resultPendingIntent =
                 stackBuilder.getPendingIntent(
                     0,
                     PendingIntent.FLAG_UPDATE_CURRENT
                 );
         mBuilder.setContentIntent(resultPendingIntent);
         NotificationManager mNotificationManager =
             (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
         	//mId allows you to update the notification later on.
         	mNotificationManager.notify(0, mBuilder.build());			 
	}
    
    public void showNotification() 
    {
    	 // Platform level 10 and below go through showNotificationGeneral; later levels build the
    	 // notification inline. Both post id 0 with the same title, text and back stack ending at
    	 // QuranCordobaActivityV2.
    	 if(getSDK() <= 10)
    	 {
    		 this.showNotificationGeneral();
    	 }
    	 else
    	 {
	    	 
	    	 NotificationCompat.Builder mBuilder =
	    	         new NotificationCompat.Builder(this)
	    	         .setSmallIcon(R.drawable.ic_launcher);
	    	 
			mBuilder.setContentTitle(this.getString(R.string.settings_notification_title));
			mBuilder.setContentText(this.getString(R.string.settings_notification_message));
	    	 
	    	 Intent resultIntent = new Intent(NotificationService.this, QuranCordobaActivityV2.class);
	         
	         //to show top of the stack in another task
	         Intent resultIntentForeGround = new Intent(getBaseContext(), QuranCordobaActivityV2.class);
	         resultIntentForeGround.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
	    	 
	         TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
	
	         // Adds the back stack for the Intent (but not the Intent itself)
	         stackBuilder.addParentStack(QuranCordobaActivityV2.class);
	
	         // Adds the Intent that starts the Activity to the top of the stack
	         stackBuilder.addNextIntent(resultIntent);
	         PendingIntent resultPendingIntent =
	                 stackBuilder.getPendingIntent(
	                     0,
	                     PendingIntent.FLAG_UPDATE_CURRENT
	                 );
	         mBuilder.setContentIntent(resultPendingIntent);
	         NotificationManager mNotificationManager =
	             (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	         	//mId allows you to update the notification later on.
	         	mNotificationManager.notify(0, mBuilder.build());
    	 }	         	    
    }
        
    @Override
    public void onCreate() 
    {
    	// Must match the boot receiver's broadcast PendingIntent (request code 0, same component)
    	// for cancel to find and remove that alarm.
    	Intent intent = new Intent(this, BootUpReceiver.class);
    	PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);

    	AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
    	am.cancel(sender);    	
    	
    	Logger.log(this, "alarm start on => "+new Date().toString());
    	
      // Messages from onStartCommand are handled on this thread, so the settings reads in
      // handleMessage stay off the main thread.
      thread = new HandlerThread("ServiceStartArguments",
              Process.THREAD_PRIORITY_BACKGROUND);
      thread.start();      
	  // Called with the application context before validateAlarmTransaction reads notifTime
	  // through getInstance(this).
	  AlquranCordobaSettings.getInstance(getApplicationContext());
	  validateAlarmTransaction(); 	     
	  mServiceLooper = thread.getLooper();
      mServiceHandler = new ServiceHandler(mServiceLooper);
    }
    
    /**
     * Runs on every service creation. setInexactRepeating replaces any alarm already set for an
     * equal PendingIntent, so the daily alarm is moved rather than duplicated.
     */
    @SuppressLint("DefaultLocale")
	public void validateAlarmTransaction()
    {
		Calendar calNext = Calendar.getInstance();
		// Example: notifTime is 07:00 three days ago and it is now 09:00. The loop steps to 07:00
		// two days ago, then yesterday, then today (still not after now), then tomorrow at 07:00,
		// giving an interval of 22 hours. The do-while always adds at least one day, so a
		// notifTime already in the future also moves one day later.
		calNext.setTimeInMillis(AlquranCordobaSettings.getInstance(this).notifTime);
		// Next trigger is the first notifTime plus whole days that is still ahead.
		do calNext.add(Calendar.DAY_OF_MONTH, 1); while (calNext.getTimeInMillis() <= System.currentTimeMillis());
		Logger.log("next alarm => "+calNext.getTime());
		
		//get interval
		long interval = calNext.getTimeInMillis() - System.currentTimeMillis();
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		PendingIntent pi = PendingIntent.getService(this, 0, new Intent(this, NotificationService.class), PendingIntent.FLAG_UPDATE_CURRENT);
		// RTC_WAKEUP uses wall-clock time and may wake the device. Later repeats follow roughly
		// every day, and the system may shift the exact time.
		am.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, AlarmManager.INTERVAL_DAY, pi);            	           	
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {    
      Logger.log(this, "start service alarm");
      // The intent is ignored, so a sticky restart with a null intent still runs the daily check.
      Message msg = mServiceHandler.obtainMessage();
      msg.arg1 = startId;
      mServiceHandler.sendMessage(msg);
      
      // If we get killed, after returning from here, restart
      return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) 
    {
      return null;
    }

    @Override
    public void onDestroy() 
    {
    	Logger.log(this, "service on destroy");
    	// ends the HandlerThread, or each daily start would leave one running
    	thread.quit();
    }
    
    // Handler that receives messages from the thread
    private final class ServiceHandler extends Handler 
    {
        public ServiceHandler(Looper looper) 
        {
          super(looper);
        }
        
        /**
         * Example: a last reading at 23:59 yesterday is before today 00:00, so the reminder shows.
         * A last reading at exactly 00:00 today is not before it, so nothing is posted. Midnight
         * is taken in the device's default time zone.
         */
        @Override
        public void handleMessage(Message msg) 
        {
        	//checking today
        	Calendar cal = Calendar.getInstance();
        	cal.set(Calendar.HOUR_OF_DAY, 0);//today 00:00:00
        	cal.set(Calendar.MINUTE, 0);
        	cal.set(Calendar.SECOND, 0);
        	cal.set(Calendar.MILLISECOND, 0);
        	Calendar lastRead = Calendar.getInstance();
        	lastRead.setTimeInMillis(AlquranCordobaSettings.getInstance(getApplicationContext()).lastReadingDate);
        	if(lastRead.before(cal))showNotification();
        	// Stops the service only if no later start has arrived, so a queued check still runs.
        	stopSelf(msg.arg1);
        }
    }
}
