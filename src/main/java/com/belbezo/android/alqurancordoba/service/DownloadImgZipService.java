/*
 * Downloads a single archive, CRD-30.zip, into the app base directory and unpacks its page images
 * into the Quran directory. Each client request goes through IncomingHandler to ServiceHandler on
 * a background HandlerThread, which requests a resumable-download endpoint; when a partial archive
 * exists it sends a Range header and appends to that file. While bytes stream, showNotification
 * updates one notification and sends byte progress to every client. After the stream ends the
 * zipDownloaded setting is saved and a final call unpacks the archive and reports the result.
 * downloaded and conn are shared between the request, the stream listener and onDestroy.
 */
package com.belbezo.android.alqurancordoba.service;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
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
import android.util.Log;
import android.util.SparseArray;

import com.belbezo.android.alqurancordoba.R;
import com.belbezo.android.alqurancordoba.activity.DownloadMainActivity;
import com.belbezo.android.alqurancordoba.business.sql.impl.Juz;
import com.belbezo.android.alqurancordoba.common.AlquranCordobaSettings;
import com.belbezo.android.alqurancordoba.common.ApplicationConstants;
import com.belbezo.android.alqurancordoba.utils.CommonUtils;
import com.belbezo.android.alqurancordoba.utils.QuranUtils;
import com.fenvibex.android.enums.ResponseType;
import com.fenvibex.android.log.Logger;
import com.fenvibex.android.manager.ConnectionManager;
import com.fenvibex.android.manager.FileCacheManager;
import com.fenvibex.android.manager.listeners.ConnectionListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@SuppressLint("HandlerLeak") public class DownloadImgZipService extends Service {

    /**
     * Static so the static IncomingHandler can forward to it; set in onCreate.
     */
    private static ServiceHandler mServiceHandler;
    private Looper mServiceLooper;
    private final Messenger mMessenger = new Messenger(new IncomingHandler());

    public static final String TAG_INDEX = "index";
    public static final String TAG_INDEX_ARR = "index-arr";

    public static final String TAG_DOWNLOAD_TYPE = "download-type";
    public static final String TAG_DOWNLOAD_JUZ = "download-juz";
    public static final String TAG_DOWNLOAD_PAGE = "download-page";

    private FileCacheManager cacheManager;
    private NumberFormat nf = NumberFormat.getInstance();
    private NumberFormat formatter = new DecimalFormat("#0.00");

    private List<Juz> sources = new ArrayList<Juz>();

    public static final int CLIENT_REMOVE_BINDING = 0;
    public static final int CLIENT_REQUEST_BINDING = 1;

    private final BroadcastReceiver receiverDeleteNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            Logger.log("receiverDeleteNotification");
            unregisterReceiver(this);
        }
    };

    private static final String NOTIFICATION_DELETED_ACTION = "NOTIFICATION_DELETED";

    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mBuilder;

    private static SparseArray<Messenger> clients= new SparseArray<Messenger>();
    private static ArrayList<Messenger> mClients = new ArrayList<Messenger>();

    private static List<Integer> downloadList = new ArrayList<Integer>();

    private static int downloadCount = 0;

    /**
     * Replaced by each request, so onDestroy can only cancel the latest one.
     */
    private ConnectionManager conn;

    /**
     * Bytes of the archive on disk: set from the partial file's length when one exists at request
     * time, then raised by every read.
     */
    private int downloaded = 0;

    /** The notification action of a download or extraction that failed. */
    private static final String ACTION_FAILED = "FAILED";

    @Override
    public void onDestroy() {
        // Stops the running transfer before the looper ends.
        if(conn!=null) conn.setRequestCancel(true);
        // ends the HandlerThread, or each created service would leave one running
        mServiceLooper.quit();
        super.onDestroy();
    }

    /**
     * Worked through: 1500 with si gives exp 1, prefix k and "1.5 kB"; 2048 without si gives "2.0
     * KiB"; 999 with si stays "999 B". String.format uses the default locale, so the decimal mark
     * can be a comma.
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        // exp counts from 1 for the first letter; the largest long gives exp 6 with either unit,
        // the last letter E, so charAt stays in range.
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    private void showNotification(String action, int page, long p, long t) {
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String title = getString(R.string.app_name);
        String msg = getString(R.string.download_img_juz_success);
        // Integer division: p=500, t=1000 gives 0. The result is 1 only for t <= p < 2t, so 1
        // means complete. t must be nonzero, which the download loop checks. A failure has no
        // progress and shows the failure text.
        int progress = ACTION_FAILED.equals(action) ? -1 : (int) (p / t);
        if(progress==-1){
            msg = getString(R.string.failed);
            sendToUI(false, 0, p, t);
        }else if(progress!=1){
            Logger.log(""+p);
            // With si, p of 1500000 and t of 30000000 read "1.5 MB of 30.0 MB".
            String currentDownload = humanReadableByteCount(p, true);
            String total = humanReadableByteCount(t, true);
            msg = getString(R.string.download_img, currentDownload + " of " + total);
            sendToUI(false, 0, p, t);
        }else if(unziping()){
            // Extraction runs synchronously on the calling thread. Success is reported only after
            // it has extracted every entry.
            sendToUI(true, 0, p, t);
        }else{
            msg = getString(R.string.failed);
            sendToUI(false, 0, p, t);
        }

        // The fixed id makes each call replace the previous notification.
        int notifId = 99;
        Intent intent = new Intent(this, DownloadMainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("msg", msg);
        bundle.putString("action", action);
        bundle.putInt("notif_id", notifId);
        Logger.log("notify in service=>"+page);
        intent.putExtras(bundle);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setContentTitle(title)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                        .setContentText(msg);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            /* do something for phones running an SDK before lollipop */
            mBuilder.setSmallIcon(R.drawable.ic_stat);
        } else {
            mBuilder.setSmallIcon(R.drawable.ic_stat);
        }
        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(notifId, mBuilder.build());

    }

    @Override
    public void onCreate() {
        HandlerThread thread = new HandlerThread("ServiceStartArguments",
                Process.THREAD_PRIORITY_BACKGROUND);
        // Started before getLooper so the Looper exists when it is read.
        thread.start();

        // Get the HandlerThread's Looper and use it for our Handler
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        Logger.log("DownloadImgService Created");

    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    /** Returns false when an I/O error stops the extraction; the archive is then kept. */
    private boolean unziping(){
        ZipInputStream zis = null;
        try  {
            // The base directory text is joined directly to the name, the same path that
            // ServiceHandler writes the download to.
            File fileCompreses = new File(CommonUtils.getBaseDirectory(getApplicationContext())+"CRD-30.zip");
            FileInputStream is = new FileInputStream(CommonUtils.getBaseDirectory(getApplicationContext())+"CRD-30.zip");
            zis = new ZipInputStream(is);
            ZipEntry ze;
            String base = QuranUtils.getQuranDirectory()+"/";
            // currentExtract adds up the compressed sizes of file entries so far; the percentage
            // built from it against the archive length is only logged, e.g. 5 MB of a 20 MB
            // archive logs 25.0.
            double currentExtract = 0;
            Logger.log("unziping...");
            while ((ze = zis.getNextEntry()) != null) {
                if (ze.isDirectory()){
                    zis.closeEntry();
                    continue;
                }
                currentExtract += ze.getCompressedSize();
                double percentageUnzip = 100*(currentExtract/(1.0*fileCompreses.length()));
                String location = base + ze.getName();
                File f = new File(location);
                // Entries whose canonical path falls outside base, such as one named ../x, are
                // skipped and nothing is written for them.
                if (!isInsideDirectory(base, f)) {
                    zis.closeEntry();
                    continue;
                }
                Logger.log("unziping => "+f.getAbsolutePath());
                // Files already present are kept as they are, so a run after a failed one writes
                // only the pages still missing.
                if(!f.exists()) {
                    Log.d("log-info", "location=>" + location + " presentage=" + percentageUnzip);

                    // No directories are created. If a parent folder is missing, FileOutputStream
                    // throws and the catch ends the whole extraction as failed.
                    FileOutputStream ostream = new FileOutputStream(base + ze.getName());

                    byte[] buf = new byte[1024];
                    int readlen;
                    try {
                        // read returns -1 at the end of the current entry, not of the archive, so
                        // this copies one file.
                        while ((readlen = zis.read(buf)) > 0) {
                            ostream.write(buf, 0, readlen);
                        }
                    } catch (IOException e) {
                        // a half-written page would be kept as existing by every later extraction
                        ostream.close();
                        f.delete();
                        throw e;
                    }
                    ostream.close();
                }
                zis.closeEntry();
            }

            // Closing zis also closes the file stream beneath it; the second close has no further
            // effect.
            zis.close();
            is.close();
            // The archive is deleted only after every entry has been handled; on failure it stays
            // on disk.
            fileCompreses.delete();
            return true;
        } catch(IOException e)  {
            try {
                // Closing zis also closes the file stream beneath it.
                if (zis != null) zis.close();
            } catch (IOException ignored) {
            }
            return false;
        }
    }

    private static boolean isInsideDirectory(String base, File f) throws IOException {
        // The separator is appended so a sibling folder with a longer name does not match: with
        // base /a/quran, the file /a/quran2/x starts with /a/quran but not with /a/quran/.
        String basePath = new File(base).getCanonicalPath() + File.separator;
        return f.getCanonicalPath().startsWith(basePath);
    }

    private static class IncomingHandler extends Handler { // Handler of incoming messages from clients.
        @Override
        public void handleMessage(Message msg) {
            Bundle extra = msg.getData();

            int index = extra.getInt("index");
            switch(msg.what){
                case DownloadImgZipService.CLIENT_REQUEST_BINDING:
                    // Every request, whatever its bundle, starts a full download attempt in
                    // ServiceHandler, which reads the bundle only for logging.
                    mClients.add(msg.replyTo);
                    Message message = mServiceHandler.obtainMessage();
                    message.setData(extra);
                    mServiceHandler.sendMessage(message);
                    break;
                case DownloadImgZipService.CLIENT_REMOVE_BINDING:
                    // every registration of this client, as each request added it again
                    mClients.removeAll(Collections.singleton(msg.replyTo));
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    // Handler that receives messages from the thread
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(final Message msg) {
            // Settings are fetched here and written by the listener once the stream ends.
            AlquranCordobaSettings setings = AlquranCordobaSettings.getInstance(getApplicationContext());
            // A new ConnectionManager per request, so each request starts its own transfer.
            conn = new ConnectionManager(getApplicationContext());
            conn.setResponseType(ResponseType.CUSTOM);
            File file = new File(CommonUtils.getBaseDirectory(getApplicationContext())+"CRD-30.zip");
            if(file.exists()){
                // A partial archive of 4000000 bytes sets downloaded to 4000000 and asks for
                // bytes=4000000-, so only the rest is sent.
                downloaded = (int)file.length();
                conn.addHeaderData("Range", "bytes=" + file.length() +"-");
            }
            // The listener receives the response body as a stream and does all the writing itself.
            conn.setConnectionListener(new ConnectionListener() {
                @Override
                public void onCustomRequest(ConnectionManager connectionManager, int requestCode, InputStream is) {
                    InputStream in = new BufferedInputStream(is);
                    BufferedOutputStream bout = null;
                    try {
                        FileOutputStream fos;
                        // With nothing counted yet the file is created from the start; otherwise
                        // new bytes are appended after the partial ones.
                        if(downloaded==0) fos = new FileOutputStream(file.getAbsolutePath());
                        else fos = new FileOutputStream(file.getAbsolutePath(), true);
                        bout = new BufferedOutputStream(fos, 1024);
                        byte[] data = new byte[1024];
                        int readlen = 0;
                        // total is read once before the loop and caps the progress notifications:
                        // none is sent once downloaded reaches it.
                        long total = connectionManager.getTotalDownload();
                        long start = System.currentTimeMillis();
                        Logger.log("starting download");
                        // Only -1 ends the loop; a read of 0 writes nothing and reads again.
                        while ((readlen = in.read(data, 0, 1024)) >= 0) {
                            bout.write(data, 0, readlen);
                            downloaded += readlen;
                            long current = System.currentTimeMillis();
                            // Notifies only when the elapsed milliseconds mod 1000 is at least
                            // 800. For example, 1850 ms gives 850 and notifies; 2100 ms gives 100
                            // and skips. Every read inside that window notifies.
                            // Only while bytes are still missing, so that extraction runs once,
                            // after the loop, on the complete and closed archive.
                            if(total!=0 && downloaded<total && ((current - start) % 1000)>=800) {
                                Logger.log("downloaded=>" + (1.0*downloaded / total));
                                showNotification("", 0, downloaded, total);
                            }
                        }
                        // flush the remaining buffered bytes before the archive is extracted
                        bout.close();
                        // The flag is saved before extraction, so it stays true even if extraction
                        // then fails.
                        setings.zipDownloaded = true;
                        AlquranCordobaSettings.save(getApplicationContext());
                        // 100 of 100 forces a ratio of 1, and so extraction on this thread and
                        // then the success or failure message.
                        showNotification("", 0, 100, 100);
                    } catch (IOException e) {
                        // keeps what arrived for a resume, and reports the failure
                        try {
                            if (bout != null) bout.close();
                        } catch (IOException ignored) {
                        }
                        showNotification(ACTION_FAILED, 0, downloaded, connectionManager.getTotalDownload());
                    }
                }
            });
            // A request that fails or is refused before the body is read is reported the same way.
            if(!conn.request(ApplicationConstants.BASE_SERVER+"resumable-download.php"))
                showNotification(ACTION_FAILED, 0, downloaded, conn.getTotalDownload());
            Logger.log("handleMessage=>" + msg.getData());
        }
    }

    /**
     * progress is p over t as a percent: 15 of 60 gives 25.0. The division is in double, so a t of
     * 0 gives an infinite or NaN value rather than an exception.
     */
    public void sendToUI(boolean success, int index, long p, long t){
        // iterate over a copy so dead clients can be removed from the list
        for(Messenger client : new ArrayList<Messenger>(mClients)){
            try {
                Bundle bundle = new Bundle();
                bundle.putBoolean("success", success);
                bundle.putDouble("progress", ((1.0*p/t)*100));
                bundle.putString("p", humanReadableByteCount(p, true));
                bundle.putString("t", humanReadableByteCount(t, true));
                // Replies reuse CLIENT_REQUEST_BINDING as their what.
                Message message = Message.obtain(null, CLIENT_REQUEST_BINDING);
                message.setData(bundle);
                client.send(message);
            } catch (RemoteException e) {
                mClients.remove(client);
            }
        }
    }

}
