/*
 * Downloads a queue of zip archives, unpacks each into its extract directory and reports progress
 * through a status-bar notification and through Messenger messages to bound clients.
 * onStartCommand looks up archives with the zip manager, appends them to listZip and posts a
 * message to a background handler. The handler calls downloadZip only when no download is running.
 * downloadZip takes one entry, downloads it with DownloadManager and, in the completion callback,
 * unzips it, records the outcome and calls itself for the next entry until the queue is empty and
 * the service stops. The downloadManager field, the notification builder and views, and the
 * isUnzip and percentageUnzip fields are shared with polling threads that refresh the
 * notification.
 */
package com.belbezo.android.alqurancordoba.service;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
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
import android.widget.RemoteViews;
import android.widget.Toast;

import com.belbezo.android.alqurancordoba.R;
import com.belbezo.android.alqurancordoba.activity.SettingsActivity;
import com.belbezo.android.alqurancordoba.business.sql.impl.ZipImpl;
import com.belbezo.android.alqurancordoba.manager.ZipManagerImpl;
import com.belbezo.android.alqurancordoba.utils.QuranSettings;
import com.fenvibex.android.log.Logger;
import com.fenvibex.android.webadapter.manager.DownloadManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@Deprecated
@SuppressLint("HandlerLeak")
public class DownloadZipService extends Service {

    /**
     * Bundle keys for messages sent to clients: TAG_UPDATE is true in progress messages from
     * updateProgressMessageToUI and false in completion messages from sendMessageToUI, which use
     * the literal keys "INCREMENT" and "SUCCESS" instead of TAG_INCREMENT.
     */
    public static final String TAG_UPDATE       = "update";
    public static final String TAG_INCREMENT    = "increment";
    public static final String TAG_CURRENT_DOWNLOAD = "current-download";

    /**
     * Intent extras read in onStartCommand, except TAG_USER_ID, which is read from client
     * registration messages in IncomingHandler.
     */
    public static final String TAG_ZIP          = "zip-download";
    public static final String TAG_ZIP_TYPE     = "zip-type";
    public static final String TAG_SHOW_NOTIF   = "show-notif";
    public static final String TAG_USER_ID      = "userid";

    /**
     * Broadcast fired when the user dismisses the notification; receiverDeleteNotification then
     * cancels the download and stops the service. MSG_SET_STRING_VALUE is the what-code both for
     * client registration and for every message sent to clients.
     */
    private static final String NOTIFICATION_DELETED_ACTION = "NOTIFICATION_DELETED";
    private static final int MSG_SET_STRING_VALUE           = 1;

    /**
     * Notification id for the unzip progress and the final result. onStartCommand overwrites it
     * with the truncated int of the start time, the same value given to zips queued by that start,
     * so for those zips the download and unzip notifications share one id.
     */
    private static int HELLO_ID = 2;

    /**
     * Replaced for each queue entry in downloadZip. The handler, the polling threads, the delete
     * receiver and onDestroy all read this field, so they follow whichever download is current.
     */
    private DownloadManager downloadManager;

    private ServiceHandler mServiceHandler;
    private Looper mServiceLooper;
    /**
     * "type;zip" key of the last queued request. It begins empty, and a built key always contains
     * ";", so the first start that has an intent always queues.
     */
    private String zipNeedDownload = "";
    private ZipManagerImpl zipManager;
    /**
     * Queue of archives still to download; entries are taken from the head.
     */
    private List<ZipImpl> listZip = new ArrayList<ZipImpl>();
    /**
     * Indexes of entries whose download or unzip failed, listed in the final notification.
     */
    private List<String> listResult = new ArrayList<String>();

    private NotificationCompat.Builder mBuilder;
    private RemoteViews downloadLayout;
    private NotificationManager mNotificationManager;

    /**
     * Static, so registered clients are shared across service instances; a client is dropped when
     * a send to it throws RemoteException.
     */
    private static ArrayList<Messenger> mClients = new ArrayList<Messenger>();
    private final Messenger mMessenger = new Messenger(new IncomingHandler());

    /**
     * Written by the extraction loop and read every 2 seconds by the unzip polling thread. isUnzip
     * keeps that thread looping and is cleared under the lock on this service.
     */
    private Double percentageUnzip = 0d;
    private boolean isUnzip = true;
    private boolean isShowNotif = true;

    /**
     * Only zips whose type equals this value, ignoring case, send a completion message to clients.
     */
    private static String userId = "";

    private String zipType;

    /**
     * Entries are handled one at a time. The completion callback calls this method again to take
     * the next entry, so each queue entry gets exactly one download. When the queue is empty, the
     * final notification is shown and the service stops.
     */
    private void downloadZip(Message msg) {
        if (listZip.isEmpty()){
            String result;
            // An empty failure list means every processed entry succeeded; otherwise the indexes
            // are joined, e.g. failures "3" and "7" give "[3, 7]".
            if (listResult.isEmpty()){
                result = getString(R.string.download_zip_juz_success);
            }else {
                String[] failedIndexes = listResult.toArray(new String[listResult.size()]);
                result = getString(R.string.download_zip_juz_failed,Arrays.toString(failedIndexes));
            }
            if (isShowNotif) {
                // Same lock as the unzip polling thread, so its last progress update cannot
                // overwrite this final text.
                synchronized (this) {
                    // Above SDK 10 the text and bar live in the custom layout built by
                    // showNotification; otherwise they go on the builder set up by
                    // showNotificationGeneral.
                    if (getSDK() > 10) {
                        downloadLayout.setTextViewText(R.id.downloadBarText, result);
                        downloadLayout.setProgressBar(R.id.downloadProgressBar, 100, 100, false);
                    }
                    else {
                        mBuilder.setContentText(result);
                        mBuilder.setProgress(100,100,false);
                    }
                    mNotificationManager.notify(HELLO_ID, mBuilder.build());
                }
            }
            stopSelf();
        }
        else {
            // A null entry or a missing or empty base URL stops the service at once; entries still
            // queued are not processed.
            final ZipImpl zip = listZip.remove(0);
            if (zip == null){
                stopSelf();
            }
            else if (zip.getBaseUrl() == null) {
                stopSelf();
            }
            else if ("".equals(zip.getBaseUrl())){
                stopSelf();
            }
            else {
                Logger.log(this,"zip download =>" + zip.getZipType() + '-' + zip.getIndex());
                final long startTime = System.currentTimeMillis();
                // The archive is saved as <extractDir>/<type>-<index>.zip, e.g. type "juz" and
                // index 5 give ".../juz-5.zip"; unzipFile rebuilds the same name, so the two must
                // stay in step.
                final String path = zip.getExtractDir() + "/";
                File saveDir = new File(path);
                if (!saveDir.exists())
                    saveDir.mkdirs();
                downloadManager = new DownloadManager();
                downloadManager.setType("raw");
                downloadManager.setFilename(path + zip.getZipType() + '-' + zip.getIndex() + ".zip");
                // Runs when the download ends. On success it unzips, and after a good unzip it
                // updates the stored record and, if that record asks for it, requests deletion; a
                // failed download or unzip adds the index to listResult.
                downloadManager.setOnDowbloadComplete(new Runnable() {

                    @Override
                    public void run() {
                        boolean result = true;
                        if (downloadManager.isSuccess()) {
                            result = unzipFile(zip,downloadManager.getFilesize());
                            if (result){
                                ZipImpl juzImpl = zipManager.updateZip(zip);
                                if (juzImpl != null) {
                                    if(juzImpl.getNeedDelete()){
                                        requestDeleteZip(juzImpl);
                                    }
                                }
                            }
                            else {
                                listResult.add(""+zip.getIndex());
                            }
                        }
                        else {
                            listResult.add(""+zip.getIndex());
                        }
                        // Completion is reported to clients only for zips of the registered user's
                        // type.
                        if (userId.equalsIgnoreCase(zip.getZipType())) {
                            sendMessageToUI(zip.getIndex(), downloadManager.isSuccess() && result);
                        }
                        // Starts the next entry before the elapsed time is logged; e.g. 2500 ms
                        // logs 2.5.
                        downloadZip(msg);
                        long endTime = System.currentTimeMillis();
                        Logger.log(this, "time download = " + 1.0d * (endTime - startTime) / 1000d);

                    }
                });
                // Forwards each progress value to the bound clients, tagged with this zip's index.
                downloadManager.setOnDowbloadProgress(new DownloadManager.DownloadListeners() {

                    @Override
                    public void onDownloadProgress(Long currentDownload) {
                        updateProgressMessageToUI(zip.getIndex(), currentDownload);

                    }
                });
                // Full URL is the base URL followed by the entry URL when there is one.
                String completeUrl = zip.getBaseUrl();
                if (zip.getUrl() != null)
                    completeUrl += zip.getUrl();
                // The notification is shown after downloadManager is replaced, so its polling
                // thread reads this download's progress.
                if (isShowNotif) {
                    if (getSDK() > 10)
                        showNotification(zip);
                    else
                        showNotificationGeneral(zip);
                }
                downloadManager.download(completeUrl);

            }
        }

    }

    /**
     * Sends a separate request to the base URL with "&delete=true&uuid=" and the record's hash
     * appended; its outcome is not checked.
     */
    private void requestDeleteZip(final ZipImpl juzImpl) {
        DownloadManager dm = new DownloadManager();
        dm.setUrlString(juzImpl.getBaseUrl() + "&delete=true&uuid=" + juzImpl.getUrlHash());
        dm.download();
    }

    /**
     * Extracts the downloaded archive only if its size on disk equals the size DownloadManager
     * reported, and returns true only when extraction finished. A size mismatch or an IOException
     * returns false; a polling thread refreshes the notification meanwhile when notifications are
     * on.
     */
    protected boolean unzipFile(final ZipImpl zip, Long fileSize) {
        boolean result = false;
        Thread thread = null;
        try {
            // Set before the polling thread starts so its loop runs at least once.
            isUnzip = true;
            if (isShowNotif) {
                if (getSDK() > 10) {
                    thread = new Thread(new Runnable() {

                        @Override
                        public void run() {
                            while (isUnzip) {
                                synchronized (DownloadZipService.this) {
                                    // cleared under this lock before the result is shown, so no progress follows it
                                    if (!isUnzip) break;
                                    downloadLayout.setTextViewText(R.id.downloadBarText, getString(R.string.download_zip_juz_unzip, zip.getZipType(), zip.getIndex()));
                                    downloadLayout.setProgressBar(R.id.downloadProgressBar, 100, percentageUnzip.intValue(), false);
                                    mNotificationManager.notify(HELLO_ID, mBuilder.build());
                                }
                                try {
                                    Thread.sleep(2000);
                                } catch (InterruptedException e) {
                                    Logger.log(this, "sleep failure");
                                }
                            }


                        }
                    });
                }
                else {
                    thread = new Thread(new Runnable() {

                        @Override
                        public void run() {
                            while (isUnzip) {
                                synchronized (DownloadZipService.this) {
                                    // cleared under this lock before the result is shown, so no progress follows it
                                    if (!isUnzip) break;
                                    mBuilder.setProgress(100,percentageUnzip.intValue(),false);
                                    mBuilder.setContentText(getString(R.string.download_zip_juz_unzip, zip.getZipType(), zip.getIndex()));
                                    mNotificationManager.notify(HELLO_ID, mBuilder.build());
                                }
                                try {
                                    Thread.sleep(2000);
                                } catch (InterruptedException e) {
                                    Logger.log(this, "sleep failure");
                                }
                            }


                        }
                    });
                }
                // Runs until isUnzip is cleared and the interrupt wakes it from its sleep.
                thread.start();
                mNotificationManager.notify(HELLO_ID, mBuilder.build());
            }
            // Incremented once per call, before the size check, whatever the outcome.
            QuranDataService.phase++;
            File fileCompreses = new File(zip.getExtractDir() + '/' + zip.getZipType() + '-' + zip.getIndex() + ".zip");
            Logger.log("fileSize=>" + fileSize);
            Logger.log("fileCompreses.length()=>" + fileCompreses.length());
            // A size mismatch means the download is incomplete; nothing is extracted and the file
            // is left in place.
            if (fileSize == fileCompreses.length()) {
                FileInputStream fis = new FileInputStream(zip.getExtractDir() + '/' + zip.getZipType() + '-' + zip.getIndex() + ".zip");
                ZipInputStream zis = new ZipInputStream(fis);
                ZipEntry zentry = null;
                String base = zip.getExtractDir() + '/';
                double currentExtract = 0d;
                while ((zentry = zis.getNextEntry()) != null) {
                    if (zentry.isDirectory()) {
                        zis.closeEntry();
                    } else {
                        // Progress is the running compressed size of file entries over the archive
                        // length, e.g. 300 KB of entries in a 1200 KB file gives 25; headers keep
                        // it below 100.
                        currentExtract += zentry.getCompressedSize();
                        percentageUnzip = 100 * (currentExtract / (1d * fileCompreses.length()));
                        // Canonical paths catch names such as "../x" that would land outside the
                        // extract directory; those entries are skipped.
                        if (!isInsideDir(new File(base), new File(base + zentry.getName()))) {
                            Log.d("log-info", "skipping entry outside extract dir=>" + zentry.getName());
                        } else if (!(new File(base + zentry.getName()).exists())) {
                            Log.d("log-info", "location=>" + base + zentry.getName() + " presentage=" + percentageUnzip);
                            new File(base + zentry.getName()).getParentFile().mkdirs();
                            FileOutputStream ostream = new FileOutputStream(base + zentry.getName());

                            // Copies the current entry in 1024-byte chunks; read returns -1 at the
                            // end of the entry.
                            byte[] buf = new byte[1024];
                            int readlen = 0;
                            while ((readlen = zis.read(buf)) > 0) {
                                ostream.write(buf, 0, readlen);
                            }
                            ostream.close();
                        }
                        zis.closeEntry();
                    }
                }
                // Clearing the flag and interrupting the sleep make the polling thread exit before
                // the caller posts the final text.
                synchronized (this) { isUnzip = false; }
                if (thread != null)
                    thread.interrupt();
                zis.close();
                fis.close();
                result = true;
                Toast.makeText(this, "downloading zip " + zip.getZipType() + ' ' + zip.getIndex() + " done", Toast.LENGTH_SHORT).show();
                // The archive is deleted only after a complete extraction.
                fileCompreses.delete();
            }else {
                synchronized (this) { isUnzip = false; }
                if (thread != null)
                    thread.interrupt();
                result = false;
            }
        } catch (IOException ioe) {
            synchronized (this) { isUnzip = false; }
            if (thread != null)
                thread.interrupt();
            Log.d("download juz", "io exception: " + ioe.toString());
        }
        return result;
    }

    /**
     * Canonical paths resolve ".." and links. The separator is appended so that "/data/x" does not
     * accept "/data/xy/f".
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        if (!dirPath.endsWith(File.separator)) {
            dirPath += File.separator;
        }
        return file.getCanonicalPath().startsWith(dirPath);
    }

    /**
     * Returns SDK_INT, or 1 if reading it throws; callers compare against 10 to choose the
     * notification style.
     */
    public static int getSDK() {
        int version = 1;
        try {
            version = Build.VERSION.SDK_INT;
        } catch (Throwable e) {
            // keep the fallback version
        }
        return version;
    }

    /**
     * Builds the custom-layout notification: tapping opens SettingsActivity with its parent stack,
     * dismissing fires NOTIFICATION_DELETED. It is posted under the zip's message id, and a thread
     * refreshes it once a second until the current download reports finished.
     */
    public void showNotification(final ZipImpl zip) {
        downloadLayout = new RemoteViews(getApplicationContext().getPackageName(),R.layout.download_layout);
        downloadLayout.setImageViewResource(R.id.downloadBarIcon, R.drawable.ic_launcher);
        downloadLayout.setTextViewText(R.id.downloadBarText, getString(R.string.download_zip_juz,"",zip.getZipType(),zip.getIndex()));
        downloadLayout.setProgressBar(R.id.downloadProgressBar, 100, 0, false);
        downloadLayout.apply(this,null);

        mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContent(downloadLayout);

        Intent resultIntent = new Intent(this, SettingsActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(SettingsActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        Intent intent = new Intent(NOTIFICATION_DELETED_ACTION);

        PendingIntent deletePendintIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
        // Registered on every call; the receiver unregisters itself on its first delivery.
        registerReceiver(receiverDeleteNotification, new IntentFilter(NOTIFICATION_DELETED_ACTION));
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(resultPendingIntent);
        mBuilder.setDeleteIntent(deletePendintIntent);
        mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(zip.getMessageId().intValue(), mBuilder.build());
        new Thread(new Runnable() {

            @Override
            public void run() {
                while (!downloadManager.isFinish()) {
                    // The percentage is passed as the first format argument, e.g. "42% ".
                    downloadLayout.setTextViewText(R.id.downloadBarText, getString(R.string.download_zip_juz,downloadManager.getCurrentDownload() + "% ",zip.getZipType(),zip.getIndex()));
                    downloadLayout.setProgressBar(R.id.downloadProgressBar, 100, downloadManager.getCurrentDownload().intValue(), false);
                    mNotificationManager.notify(zip.getMessageId().intValue(), mBuilder.build());
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Logger.log(this, "sleep failure");
                    }
                }


            }
        }).start();
    }

    /**
     * Builder-based notification for SDK 10 and below: progress uses setProgress and
     * setContentText. The RemoteViews is still built here but is not attached to the builder.
     */
    public void showNotificationGeneral(final ZipImpl zip) {
        downloadLayout = new RemoteViews(getApplicationContext().getPackageName(),R.layout.download_layout);
        downloadLayout.setImageViewResource(R.id.downloadBarIcon, R.drawable.ic_launcher);
        downloadLayout.setTextViewText(R.id.downloadBarText, getString(R.string.download_zip_juz,"",zip.getZipType(),zip.getIndex()));
        downloadLayout.setProgressBar(R.id.downloadProgressBar, 100, 0, false);
        downloadLayout.apply(this,null);

        mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("Image Download")
                .setContentText("Download in progress");
        Intent resultIntent = new Intent(this, SettingsActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(SettingsActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        Intent intent = new Intent(NOTIFICATION_DELETED_ACTION);

        PendingIntent deletePendintIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
        registerReceiver(receiverDeleteNotification, new IntentFilter(NOTIFICATION_DELETED_ACTION));
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(resultPendingIntent);
        mBuilder.setDeleteIntent(deletePendintIntent);
        mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(zip.getMessageId().intValue(), mBuilder.build());
        new Thread(new Runnable() {

            @Override
            public void run() {
                while (!downloadManager.isFinish()) {
                    mBuilder.setProgress(100,downloadManager.getCurrentDownload().intValue(),false);
                    mBuilder.setContentText(getString(R.string.download_zip_juz,downloadManager.getCurrentDownload() + "% ",zip.getZipType(),zip.getIndex()));
                    mNotificationManager.notify(zip.getMessageId().intValue(), mBuilder.build());
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Logger.log(this, "sleep failure");
                    }
                }


            }
        }).start();
    }

    @Override
    public void onCreate() {
        // The handler runs on this background looper, so downloads are started off the main
        // thread.
        HandlerThread thread = new HandlerThread("ServiceStartArguments",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        QuranSettings.instance.setContext(getApplicationContext());
        // A manager exists before the first download, so the handler and onDestroy can query its
        // status.
        downloadManager = new DownloadManager(null);
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Created anew on every start.
        zipManager = new ZipManagerImpl(getApplicationContext());
        Logger.log(this, "start service download zip");
        Logger.log(this, "intent=>" + intent);
        // Used as the notification id for zips queued by this start.
        Long messageId = System.currentTimeMillis();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            // A missing extra reads as false.
            Boolean isShowNotif = extras.getBoolean(TAG_SHOW_NOTIF);
            if (isShowNotif != null)
                this.isShowNotif = isShowNotif.booleanValue();
            else
                this.isShowNotif = true;
            zipType = extras.getString(TAG_ZIP_TYPE);
            // A start with the same zip type and TAG_ZIP value as the last one, compared without case,
            // adds nothing to the queue. It only sends another message to the handler.
            if (!zipNeedDownload.equalsIgnoreCase(zipType + ";" + extras.getString(TAG_ZIP))) {
                zipNeedDownload = zipType + ";" + extras.getString(TAG_ZIP);
                // Each archive found is tagged with this start's message id before it is queued.
                List<ZipImpl> list = zipManager.findAllZip(extras.getString(TAG_ZIP),zipType);
                for (ZipImpl zip : list) {
                    zip.setMessageId(messageId);
                }
                listZip.addAll(list);
            }
        }
        // Sent even when the intent is null or nothing was queued; the handler decides what to do.
        // arg1 carries startId, so stopSelf(startId) has no effect if a later start arrived.
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        HELLO_ID = messageId.intValue();
        mServiceHandler.sendMessage(msg);
        // After a kill the service may restart with a null intent, which queues nothing.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients register by sending MSG_SET_STRING_VALUE with a replyTo Messenger, optionally
        // with TAG_USER_ID.
        return mMessenger.getBinder();
    }

    /**
     * Starts downloadZip only if the queue is non-empty and no download is RUNNING. A start during
     * a running download just appends entries, which the completion chain picks up.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (listZip.isEmpty())
                stopSelf(msg.arg1);
            else if (downloadManager == null) {
                downloadZip(msg);
            } else if (!downloadManager.getStatus().equals(AsyncTask.Status.RUNNING)) {
                downloadZip(msg);
            }
        }
    }


    /**
     * Fired when the notification is dismissed.
     */
    private final BroadcastReceiver receiverDeleteNotification = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (downloadManager != null){
                if (downloadManager.isRunning())
                    downloadManager.cancel(true);
            }
            // Unregisters itself because each notification build registers it again.
            unregisterReceiver(this);
            stopSelf();
        }
    };

    @Override
    public void onDestroy() {
        // A running download is cancelled and clients get index 0 with success false.
        if (downloadManager.isRunning()) {
            downloadManager.cancel(true);
            Toast.makeText(this, "Download canceled", Toast.LENGTH_SHORT).show();
            sendMessageToUI(0, false);
        } else
            Toast.makeText(this, "Download Done", Toast.LENGTH_SHORT).show();
    }

    /**
     * Iterates backwards so that removing a dead client at i does not skip the next one; all
     * messages share one bundle.
     */
    private void updateProgressMessageToUI(int zipIndex, Long currentDownload) {
        Bundle bundle = new Bundle();
        bundle.putLong(TAG_CURRENT_DOWNLOAD, currentDownload);
        bundle.putInt(TAG_INCREMENT, zipIndex);
        bundle.putBoolean(TAG_UPDATE, true);
        for (int i = mClients.size() - 1; i >= 0; i--) {
            try {
                Message msg = Message.obtain(null, MSG_SET_STRING_VALUE);
                msg.setData(bundle);
                mClients.get(i).send(msg);
            } catch (RemoteException e) {
                mClients.remove(i);
            }
        }
    }

    /**
     * Completion message; clients read "INCREMENT" and "SUCCESS", with TAG_UPDATE false.
     */
    private void sendMessageToUI(int zipIndex, boolean success) {
        Bundle bundle = new Bundle();
        bundle.putInt("INCREMENT", zipIndex);
        bundle.putBoolean("SUCCESS", success);
        bundle.putBoolean(TAG_UPDATE, false);
        for (int i = mClients.size() - 1; i >= 0; i--) {
            try {
                Message msg = Message.obtain(null, MSG_SET_STRING_VALUE);
                msg.setData(bundle);
                mClients.get(i).send(msg);
            } catch (RemoteException e) {
                mClients.remove(i);
            }
        }
    }

    /**
     * Created without a looper, so it runs on the looper of the thread that constructs the
     * service.
     */
    private static class IncomingHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SET_STRING_VALUE:
                    // Registration adds replyTo without a duplicate check; what 0 removes it.
                    mClients.add(msg.replyTo);
                    Bundle extra = msg.getData();
                    if (extra.containsKey(TAG_USER_ID))
                        userId = extra.getString(TAG_USER_ID);
                    break;
                case 0:
                    mClients.remove(msg.replyTo);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

}
