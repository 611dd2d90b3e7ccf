/*
 * Downloads Quran page images in the background for clients bound through a Messenger.
 * IncomingHandler runs on the main thread, records each requester's replyTo in the static mClients
 * and copies the request bundle to ServiceHandler on a background HandlerThread. ServiceHandler
 * asks FileCacheManager for one file per page of each requested juz, or for a single page. The
 * cache listener then refreshes one progress notification and tells every client whether each file
 * arrived. Cancel requests go through the same background queue.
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
import android.util.SparseArray;

import com.belbezo.android.alqurancordoba.R;
import com.belbezo.android.alqurancordoba.activity.DownloadMainActivity;
import com.belbezo.android.alqurancordoba.business.sql.impl.Juz;
import com.belbezo.android.alqurancordoba.common.ApplicationConstants;
import com.belbezo.android.alqurancordoba.common.QuranInfo;
import com.belbezo.android.alqurancordoba.utils.QuranUtils;
import com.fenvibex.android.log.Logger;
import com.fenvibex.android.manager.FileCacheManager;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressLint("HandlerLeak") public class DownloadImgService extends Service {

    /**
     * Static so the static IncomingHandler can reach it; each onCreate replaces it with a handler
     * on a new thread.
     */
    private static ServiceHandler mServiceHandler;
    private Looper mServiceLooper;
    /**
     * The Handler is built while the service is constructed on the main thread and binds to that
     * thread's Looper, so client messages are handled there.
     */
    private final Messenger mMessenger = new Messenger(new IncomingHandler());

    public static final String TAG_INDEX = "index";
    public static final String TAG_INDEX_ARR = "index-arr";

    public static final String TAG_DOWNLOAD_TYPE = "download-type";
    public static final String TAG_DOWNLOAD_JUZ = "download-juz";
    public static final String TAG_DOWNLOAD_PAGE = "download-page";

    private FileCacheManager cacheManager;
    /**
     * onCreate sets a minimum of three integer digits, so 7 would format as 007.
     */
    private NumberFormat nf = NumberFormat.getInstance();

    /**
     * Filled by QuranUtils.generateJuz in onCreate; juz n sits at position n-1.
     */
    private List<Juz> sources = new ArrayList<Juz>();

    /**
     * Values of msg.what sent by clients; replies to clients reuse CLIENT_REQUEST_BINDING as their
     * what.
     */
    public static final int CLIENT_REMOVE_BINDING = 0;
    public static final int CLIENT_REQUEST_BINDING = 1;
    public static final int CLIENT_CANCEL_DOWNLOAD = 2;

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
    /**
     * Static and shared by every instance of the service. It is pruned when a client sends
     * CLIENT_REMOVE_BINDING or when a send throws RemoteException.
     */
    private static ArrayList<Messenger> mClients = new ArrayList<Messenger>();

    private static List<Integer> downloadList = new ArrayList<Integer>();

    private static int downloadCount = 0;

    /**
     * page is only logged. A progress below 100 shows "<n> Page of 604", n being the page images
     * on disk, while 100 or more shows the success text. The fixed id 99 makes each call replace
     * the previous notification instead of adding a new one.
     */
    private void showNotification(String action, int page, int progress){
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String msg = getString(R.string.download_img_juz_success);
        if(progress<100){
            Logger.log(""+progress);
            msg = getString(R.string.download_img, (int) QuranUtils.getAllDownloadProgress()+" Page of 604");
        }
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
                        .setContentTitle(getString(R.string.app_name))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                        .setContentText(msg);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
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
        // The thread must be started before getLooper, which is read further down.
        thread.start();
        nf.setMinimumIntegerDigits(3);

        cacheManager = new FileCacheManager(this);
        cacheManager.setLimitless(true);
        cacheManager.setCacheListener(new FileCacheManager.FileLoaderListener() {
            @Override
            public void onRequest(FileCacheManager.FileRequest imgRequest) {
            }

            @Override
            public void onLoaded(Object obj, File file, long lastUpdate) {
                // obj is the tag given to request, a Juz on both request paths, so the cast holds.
                // The value computed here only decides which text showNotification shows.
                int progress = (int) QuranUtils.getJuzProgress(getApplicationContext(), (Juz)obj);
                showNotification("DOWNLOAD", 0, progress);
                // Each loaded file sends one success message to every client; sendToUI ignores the
                // two zeros.
                sendToUI(true, 0, 0);
            }

            @Override
            public void onProgress(Object obj, long currentLoaded) {
            }

            @Override
            public void onAllLoadComplete() {
                Logger.log("download complete");
            }

            @Override
            public void onLoadFailed(Object obj, String err_msg) {
                // A failed file sends success false to every client but leaves the notification
                // unchanged.
                sendToUI(false, 0, 0);
            }
        });

        // Built before the handler exists, so no request can reach the lookups in ServiceHandler
        // before sources is set.
        sources = QuranUtils.generateJuz(this);

        // Get the HandlerThread's Looper and use it for our Handler
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        Logger.log("DownloadImgService Created");

    }

    @Override
    public void onDestroy() {
        // ends the HandlerThread, or each created service would leave one running
        mServiceLooper.quit();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    private static class IncomingHandler extends Handler { // Handler of incoming messages from clients.
        @Override
        public void handleMessage(Message msg) {
            Bundle extra = msg.getData();

            int index = extra.getInt("index");
            switch(msg.what){
                case DownloadImgService.CLIENT_REQUEST_BINDING:
                    mClients.add(msg.replyTo);
                    // obtainMessage leaves what at 0, which ServiceHandler treats as a download
                    // request; the copied bundle carries the type and indexes.
                    Message message = mServiceHandler.obtainMessage();
                    message.setData(extra);
                    mServiceHandler.sendMessage(message);
                    break;
                case DownloadImgService.CLIENT_CANCEL_DOWNLOAD:
                    // after the requests queued before it, which it drops
                    mServiceHandler.sendEmptyMessage(CLIENT_CANCEL_DOWNLOAD);
                    break;
                case DownloadImgService.CLIENT_REMOVE_BINDING:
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
        public void handleMessage(Message msg) {
            // The cancel message has no bundle, so it returns before any extra is read.
            if (msg.what == CLIENT_CANCEL_DOWNLOAD) {
                cacheManager.cancel();
                return;
            }
            Bundle extras = msg.getData();
            String type = extras.getString("download-type");
            // index-arr is split even for a page download, so clients must send it in both cases;
            // "1,3" gives two juz, and a missing key makes split throw.
            String[] indexArr = extras.getString(TAG_INDEX_ARR).split(",");
            int index = extras.getInt("index", 0);
            downloadCount = downloadList.size();

            if(DownloadImgService.TAG_DOWNLOAD_JUZ.equals(type)) {
                for (int i = 0; i < indexArr.length; i++) {
                    // Juz numbers from clients start at 1, so "3" reads sources at position 2.
                    int juzIndex = Integer.parseInt(indexArr[i]) - 1; // di dalam array terfferabale nya mulai dari index 0
                    Juz juz = sources.get(juzIndex);
                    Logger.log("download service juz " + juz.getJuz());
                    // The end page is excluded: a start of 22 and an end of 42 request pages 22 to
                    // 41.
                    for (int page = juz.getStart(); page < juz.getEnd(); page++) {
                        String filename = QuranUtils.getFormatFileName(page, null);
                        String url = ApplicationConstants.BASE_SERVER + filename;
                        // One request per page, each tagged with its juz for the listener; files
                        // go to the Quran directory under the formatted name.
                        cacheManager.request(juz, url, QuranUtils.getQuranDirectory() + "/", filename);
                    }
                }
                // Shows the pages on disk as soon as the requests are queued, before any file
                // arrives.
                showNotification("DOWNLOAD", 0, 0);
            }else if(DownloadImgService.TAG_DOWNLOAD_PAGE.equals(type)){
                String filename = QuranUtils.getFormatFileName(index, null);
                // Single pages come from IMG_HOST, with normalizeWidth=800 and the page number
                // passed as query parameters.
                String url = ApplicationConstants.IMG_HOST+filename+"&normalizeWidth=800&page="+index;
                // The tag is the page's juz, which onLoaded reads as a Juz.
                cacheManager.request(sources.get(QuranInfo.getJuzByPage(index) - 1), url, QuranUtils.getQuranDirectory() + "/", filename);
            }

            Logger.log("handleMessage=>" + msg.getData());
        }
    }

    /**
     * Only the success flag reaches clients; index and progress are not sent.
     */
    public void sendToUI(boolean success, int index, int progress){
        // iterate over a copy so dead clients can be removed from the list
        for(Messenger client : new ArrayList<Messenger>(mClients)){
            try {
                Bundle bundle = new Bundle();
                bundle.putBoolean("success", success);
                Message message = Message.obtain(null, CLIENT_REQUEST_BINDING);
                message.setData(bundle);
                client.send(message);
            } catch (RemoteException e) {
                mClients.remove(client);
            }
        }
    }

}
