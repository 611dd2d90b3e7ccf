/*
 * Tests three download services against content served from the TestContent folder.
 * DownloadImgZipService is driven by a bound client that sends what=1 with a reply Messenger; it
 * reports on notification 99 and in replies carrying "success" and "progress".
 * DownloadPerSurahService takes a comma list under "download-surah" and shows its state in
 * notification 2's custom bar. DownloaderService takes FILENAME and URL extras and writes into the
 * external Download folder under notification 1. Replies from every service are copied into one
 * list on the main looper.
 */
package com.belbezo.android.alqurancordoba.service;

import static com.belbezo.android.alqurancordoba.TestContent.until;
import static com.belbezo.android.alqurancordoba.TestContent.zip;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.belbezo.android.alqurancordoba.HostServices;
import com.belbezo.android.alqurancordoba.R;
import com.belbezo.android.alqurancordoba.TestContent;
import com.belbezo.android.alqurancordoba.utils.QuranSettings;
import com.belbezo.android.alqurancordoba.utils.QuranUtils;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ZipAndFileDownloadServicesTest {

    /**
     * Surah zips are put under this URL's path, data/Alafasy_128kbps/zips/, and are expected to
     * unpack into a folder named after its last segment.
     */
    private static final String RECITER = "http://everyayah.com/data/Alafasy_128kbps/";
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Each Bundle is copied because a Message is recycled once handleMessage returns.
     */
    private final List<Bundle> replies = new ArrayList<>();
    private final Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            replies.add(new Bundle(msg.getData()));
        }
    });

    @BeforeClass
    public static void server() {
        TestContent.folder();
    }

    @Before
    public void reciter() {
        // Set before every test so each service sees the same reciter URL.
        QuranSettings.instance.setMurottalUrl(RECITER);
    }

    @Test
    public void pagesZipIsDownloadedForABoundClientThenUnzippedIntoTheQuranFolder() throws Exception {
        // The zip helper writes each entry's own name as its content, which is what the byte
        // checks below compare against.
        TestContent.put("resumable-download.php", zip("CRD-Juz_01_001.png", "CRD-Juz_01_002.png"));
        assertPagesZipArrives("CRD-Juz_01_001.png", "CRD-Juz_01_002.png");
    }

    @Test
    public void pagesZipResumesWithARangeFromThePartOnDisk() throws Exception {
        String[] pages = {"CRD-Juz_01_004.png", "CRD-Juz_01_005.png", "CRD-Juz_01_006.png"};
        byte[] zip = zip(pages);
        // The part file holds the first half of the same archive; with N bytes in all, a resumed
        // request needs bytes N/2 to N-1, and the end result must match a fresh download.
        TestContent.put("resumable-download.php", zip);
        File part = new File(QuranUtils.getQuranBaseDirectory(), "CRD-30.zip");
        part.getParentFile().mkdirs();
        Files.write(part.toPath(), Arrays.copyOf(zip, zip.length / 2));
        assertPagesZipArrives(pages);
    }

    private void assertPagesZipArrives(String... pages) throws Exception {
        QuranUtils.makeQuranDirectory();
        bindAndSend(DownloadImgZipService.class, new Bundle());
        // Notification 99's text turns to the success string only at the end, so it marks
        // completion.
        until(() -> shadowOf(notifications).getNotification(99) != null && app.getString(R.string.download_img_juz_success)
                .equals(shadowOf(notifications).getNotification(99).extras.getCharSequence(Notification.EXTRA_TEXT).toString()));
        assertTrue(replies.get(replies.size() - 1).getBoolean("success"));
        // The last reply must report success with progress at 100, within 0.001.
        assertEquals(100.0, replies.get(replies.size() - 1).getDouble("progress"), 0.001);
        for (String page : pages) {
            assertArrayEquals(page.getBytes(), Files.readAllBytes(new File(QuranUtils.getQuranDirectory(), page).toPath()));
        }
        // The archive on disk must be gone after extraction, and "zip-downloaded" must be set in
        // the preferences.
        assertFalse(new File(QuranUtils.getQuranBaseDirectory(), "CRD-30.zip").exists());
        assertTrue(app.getSharedPreferences("cordoba_settings", Context.MODE_PRIVATE).getBoolean("zip-downloaded", false));
    }

    @Test
    public void aPagesZipThatCannotBeWrittenOrExtractedIsReportedAsFailedAndLeavesNoHalfPage() throws Exception {
        // Taken before the service starts, so the final wait can check that no thread it added is
        // left.
        Set<Thread> before = TestContent.serviceThreadsSince(Collections.emptySet());
        String page = "CRD-Juz_01_007.png", failed = app.getString(R.string.failed);
        byte[] zip = zip(page);
        TestContent.put("resumable-download.php", zip);
        File base = new File(QuranUtils.getQuranBaseDirectory());
        TestContent.deleteTree(base.getPath());
        base.getParentFile().mkdirs();
        Files.write(base.toPath(), new byte[0]); // a file where the folder for the archive belongs
        // The archive cannot be written while its folder is a plain file, so this first run must
        // fail.
        ServiceConnection first = bindAndSend(DownloadImgZipService.class, new Bundle());
        until(() -> shadowOf(notifications).getNotification(99) != null
                && failed.equals(shadowOf(notifications).getNotification(99).extras.getCharSequence(Notification.EXTRA_TEXT).toString()));
        assertFalse(replies.get(replies.size() - 1).getBoolean("success"));

        // Clears the first failure so the next wait sees only the second run's outcome.
        notifications.cancelAll();
        base.delete();
        QuranUtils.makeQuranDirectory();
        // 30 bytes is a zip local file header's fixed part and the name follows it, so two more
        // bytes end the archive inside the entry's data when there is no extra field.
        TestContent.put("resumable-download.php", Arrays.copyOf(zip, 30 + page.length() + 2)); // ends inside the page's data
        ServiceConnection second = bindAndSend(DownloadImgZipService.class, new Bundle());
        until(() -> shadowOf(notifications).getNotification(99) != null
                && failed.equals(shadowOf(notifications).getNotification(99).extras.getCharSequence(Notification.EXTRA_TEXT).toString()));
        assertFalse(replies.get(replies.size() - 1).getBoolean("success"));
        // A failed extraction must leave no partial page in the Quran folder.
        assertFalse(new File(QuranUtils.getQuranDirectory(), page).exists());
        app.unbindService(first);
        app.unbindService(second); // the service ends and its thread with it
        until(() -> TestContent.serviceThreadsSince(before).isEmpty());
    }

    @Test
    public void surahZipsAreDownloadedAndUnzippedIntoTheReciterFolderAndClientsTold() throws Exception {
        TestContent.put("data/Alafasy_128kbps/zips/001.zip", zip("001001.mp3", "001002.mp3"));
        // The nested entry checks that folders inside an archive are created under the reciter
        // folder.
        TestContent.put("data/Alafasy_128kbps/zips/002.zip", zip("002001.mp3", "extra/002002.mp3"));
        // Bound first so the service has a reply Messenger before the start intent arrives.
        bindAndSend(DownloadPerSurahService.class, new Bundle());
        startSurahs("1,2");
        // The bar in notification 2 shows the batch's final state once every surah is done.
        until(() -> "Download Success".equals(barText(2)));

        File folder = new File(QuranUtils.getMurottalDirectory(), "Alafasy_128kbps");
        for (String mp3 : new String[] {"001001.mp3", "001002.mp3", "002001.mp3", "extra/002002.mp3"}) {
            assertArrayEquals(mp3.getBytes(), Files.readAllBytes(new File(folder, mp3).toPath()));
        }
        // The per-surah archives are removed once unpacked.
        assertFalse(new File(QuranUtils.getQuranBaseDirectory(), "Surah_1.zip").exists());
        assertFalse(new File(QuranUtils.getQuranBaseDirectory(), "Surah_2.zip").exists());
        // One reply per finished surah, in order, each with the running count under INCREMENT.
        assertEquals(Arrays.asList(1, 2), Arrays.asList(replies.get(0).getInt("INCREMENT"), replies.get(1).getInt("INCREMENT")));
    }

    @Test
    @Config(shadows = HostServices.SelfStop.class)
    public void aSurahZipTheServerLacksIsReportedTheOthersStillArriveANewBatchStartsAfreshAndTheServiceStops() throws Exception {
        // With 003.zip deleted the server answers 404, so surah 3 fails while surah 4, listed
        // first, still arrives.
        new File(TestContent.folder(), "data/Alafasy_128kbps/zips/003.zip").delete();
        TestContent.put("data/Alafasy_128kbps/zips/004.zip", zip("004001.mp3"));
        ServiceConnection client = bindAndSend(DownloadPerSurahService.class, new Bundle()); // keeps the service across both batches
        startSurahs("4,3");
        until(() -> "Zip Surah 3 Failed to Download".equals(barText(2)));
        assertTrue(new File(QuranUtils.getMurottalDirectory(), "Alafasy_128kbps/004001.mp3").exists());

        TestContent.put("data/Alafasy_128kbps/zips/003.zip", zip("003001.mp3"));
        // A new batch holding only surah 3 must end in success, so the earlier failure does not
        // carry over.
        startSurahs("3");
        until(() -> "Download Success".equals(barText(2)));
        assertTrue(new File(QuranUtils.getMurottalDirectory(), "Alafasy_128kbps/003001.mp3").exists());
        app.unbindService(client);
        until(() -> HostServices.get(DownloadPerSurahService.class) == null); // it stopped itself, so the last unbind ends it
    }

    @Test
    public void fileIsDownloadedFromTheVideoServerIntoDownloadWithItsNotification() throws Exception {
        // The URL extra is only a file name; the file is put under video/ on the server, and it
        // lands in Download under the FILENAME extra.
        byte[] video = "a small video".getBytes();
        TestContent.put("video/clip.mp4", video);
        app.startService(new Intent(app, DownloaderService.class).putExtra("FILENAME", "clip.mp4").putExtra("URL", "clip.mp4"));
        until(() -> HostServices.get(DownloaderService.class) != null
                && shadowOf(HostServices.get(DownloaderService.class)).isStoppedBySelf());
        assertArrayEquals(video, Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "Download/clip.mp4").toPath()));
        assertEquals("Done Downloading...", barText(1));
    }

    @Test
    @Config(shadows = HostServices.SelfStop.class)
    public void twoFilesStartedTogetherBothArriveAndEachPollerStopsWithItsOwnStartId() throws Exception {
        TestContent.put("video/first.mp4", "first".getBytes());
        TestContent.put("video/second.mp4", "second".getBytes());
        app.startService(new Intent(app, DownloaderService.class).putExtra("FILENAME", "first.mp4").putExtra("URL", "first.mp4"));
        app.startService(new Intent(app, DownloaderService.class).putExtra("FILENAME", "second.mp4").putExtra("URL", "second.mp4"));
        // Both starts are delivered before the instance is grabbed, so the stop id below belongs
        // to the service that handled them.
        shadowOf(Looper.getMainLooper()).idle();
        DownloaderService service = HostServices.get(DownloaderService.class);
        until(() -> HostServices.get(DownloaderService.class) == null);
        File dir = new File(Environment.getExternalStorageDirectory(), "Download");
        assertEquals("first", new String(Files.readAllBytes(new File(dir, "first.mp4").toPath())));
        assertEquals("second", new String(Files.readAllBytes(new File(dir, "second.mp4").toPath())));
        // The service stops with an id, never a plain stopSelf, so the first download's stop
        // cannot end the service while the second start is still running.
        assertTrue(shadowOf(service).getStopSelfId() > 0); // a stop with its id leaves a later start running
    }

    @Test
    public void aStickyRestartWithNoIntentStopsWithoutWork() {
        DownloaderService files = Robolectric.setupService(DownloaderService.class);
        // A null intent with start id 1 is what a sticky restart delivers; each service must
        // refuse to be restarted and stop itself.
        assertEquals(Service.START_NOT_STICKY, files.onStartCommand(null, 0, 1));
        assertTrue(shadowOf(files).isStoppedBySelf());
        DownloadPerSurahService surahs = Robolectric.setupService(DownloadPerSurahService.class);
        assertEquals(Service.START_NOT_STICKY, surahs.onStartCommand(null, 0, 1));
        assertTrue(shadowOf(surahs).isStoppedBySelf());
    }

    @Test
    public void aFileNameThatLeavesTheDownloadFolderIsRefused() throws Exception {
        TestContent.put("video/clip.mp4", "a small video".getBytes());
        // Resolved against Download, "../clip.mp4" would land at the storage root, so the test
        // checks that nothing is written there and that no notification is posted.
        app.startService(new Intent(app, DownloaderService.class).putExtra("FILENAME", "../clip.mp4").putExtra("URL", "clip.mp4"));
        until(() -> HostServices.get(DownloaderService.class) != null
                && shadowOf(HostServices.get(DownloaderService.class)).isStoppedBySelf());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "clip.mp4").exists());
        assertEquals(0, shadowOf(notifications).size());
    }

    private void startSurahs(String list) {
        app.startService(new Intent(app, DownloadPerSurahService.class).putExtra("download-surah", list));
    }

    /** Binds like a client and sends what=1 with the data and the reply Messenger. */
    private ServiceConnection bindAndSend(Class<?> service, Bundle data) {
        // The message is sent from onServiceConnected because the binder only exists once the
        // connection is made.
        ServiceConnection client = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                Message msg = Message.obtain(null, 1);
                msg.setData(data);
                // replyTo is where the service sends its replies, which collect in the replies
                // list.
                msg.replyTo = replyTo;
                try {
                    new Messenger(binder).send(msg);
                } catch (RemoteException e) {
                    // The callback cannot throw a checked exception, so a failed send is rethrown
                    // unchecked and fails the test.
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        // BIND_AUTO_CREATE creates the service if none runs; idling delivers onServiceConnected,
        // so the message is sent before this method returns.
        app.bindService(new Intent(app, service), client, Context.BIND_AUTO_CREATE);
        shadowOf(Looper.getMainLooper()).idle();
        // The connection is returned so a test can unbind later and let the service end.
        return client;
    }

    /** The text of download_layout's bar in the notification with this id, or null. */
    private String barText(int id) {
        Notification n = shadowOf(notifications).getNotification(id);
        if (n == null || n.contentView == null) {
            return null;
        }
        // The notification's RemoteViews are inflated into a throwaway FrameLayout just to read
        // downloadBarText.
        TextView text = n.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.downloadBarText);
        return text.getText().toString();
    }
}
