/*
 * Tests the page-image tab of the download screen and DownloadImgService. Checked juz rows are
 * sent to the service, which fetches missing page images into the Quran directory. Each row shows
 * the share of its pages on disk, and notification 99 reports the total. Each row runs a thread
 * that walks its juz's pages and waits after the last one; that thread must end with the screen.
 * The last test talks to the service directly over Messengers: what=1 asks for one page and each
 * client's "success" replies are recorded. A what=0 from a client stops further replies to it, and
 * unbinding ends the service threads started during the test.
 */
package com.belbezo.android.alqurancordoba.fragments;

import static com.belbezo.android.alqurancordoba.TestContent.network;
import static com.belbezo.android.alqurancordoba.TestContent.pagesOnDisk;
import static com.belbezo.android.alqurancordoba.TestContent.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.view.View;
import com.belbezo.android.alqurancordoba.HostServices;
import com.belbezo.android.alqurancordoba.R;
import com.belbezo.android.alqurancordoba.TestContent;
import com.belbezo.android.alqurancordoba.business.sql.impl.Juz;
import com.belbezo.android.alqurancordoba.activity.DownloadMainActivity;
import com.belbezo.android.alqurancordoba.service.DownloadImgService;
import com.belbezo.android.alqurancordoba.utils.QuranUtils;
import com.belbezo.android.alqurancordoba.view.holder.SettingListDownloadViewHolder;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadImageFragmentTest {

    @BeforeClass
    public static void server() {
        TestContent.folder();
    }

    /** Starts with no page on disk (external storage outlives a test). */
    @Before
    public void noPages() {
        // Only top-level files are deleted. listFiles returns null when the directory does not
        // exist, which the loop condition allows for.
        File[] pages = new File(QuranUtils.getQuranDirectory()).listFiles();
        for (int i = 0; pages != null && i < pages.length; i++) {
            pages[i].delete();
        }
    }

    @Test
    public void checkedJuz30IsDownloadedAndItsRowAndNotificationWithThePagesOnDiskFollow() throws Exception {
        // Pages 1 and 2 are already on disk.
        pagesOnDisk(1, 3);
        // Juz 30 is pages 582 to 604. Only 582 to 603 are served at first, so the first download
        // leaves one page missing.
        for (int page = 582; page < 604; page++) { // page 604 comes later
            TestContent.put(QuranUtils.getFormatFileName(page, null), new byte[] {1, 2, (byte) page});
        }
        DownloadMainActivity centre = Robolectric.buildActivity(DownloadMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = centre.findViewById(R.id.downloadList2);
        assertEquals(30, list.getAdapter().getCount());
        // Scrolls to the last row so that juz 30's view exists.
        list.setSelection(29);
        shadowOf(Looper.getMainLooper()).idle();
        Supplier<CheckBox> juz30 = () -> list.findViewById(29); // the row's checkbox carries its position as id
        Supplier<String> percent = () -> ((TextView) ((View) juz30.get().getParent()).findViewById(R.id.presentage_textview)).getText().toString();
        // Waits until the row's thread has counted its pages; none of juz 30 is on disk yet.
        until(() -> "0%".equals(percent.get()));
        assertEquals("Juz 30", juz30.get().getText().toString());
        juz30.get().performClick();
        centre.findViewById(R.id.downloadJuz2).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        NotificationManager nm = (NotificationManager) centre.getSystemService(Context.NOTIFICATION_SERVICE);
        // Gives an empty string while notification 99 does not exist yet, so until keeps polling.
        Supplier<String> shown = () -> shadowOf(nm).getNotification(99) == null ? "" : shadowOf(shadowOf(nm).getNotification(99)).getContentText().toString();
        // Juz 30 has 23 pages and 22 of them arrive, 95%. The notification counts every page image
        // on disk: 2 + 22 = 24 of 604.
        String pages = centre.getString(R.string.download_img, "24 Page of 604"); // juz 30 at 95%, 2 + 22 page images on disk
        until(() -> pages.equals(shown.get()));
        // Serving the last page lets a second request complete the juz.
        TestContent.put(QuranUtils.getFormatFileName(604, null), new byte[] {1, 2, 3});
        centre.findViewById(R.id.downloadJuz2).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String downloaded = "Juz 30 " + centre.getString(R.string.downloaded);
        until(() -> downloaded.equals(juz30.get().getText().toString()));
        assertEquals("100%", percent.get());
        // 2 + 23 = 25 images on disk.
        assertEquals(25, new File(QuranUtils.getQuranDirectory()).list((d, n) -> n.endsWith(".png")).length);
        assertEquals(centre.getString(R.string.download_img_juz_success), shown.get());
    }

    @Test
    public void allChecksEveryJuzAndNothingIsSentOfflineOrWhenTheCheckedJuzAreOnDisk() throws Exception {
        // All 604 pages are on disk.
        pagesOnDisk(1, 605);
        DownloadMainActivity centre = Robolectric.buildActivity(DownloadMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        centre.findViewById(R.id.checkBoxJuzAll2).performClick();
        ListView list = centre.findViewById(R.id.downloadList2);
        for (int i = 0; i < 30; i++) {
            // The "all" checkbox checks every one of the 30 juz.
            assertTrue(((Juz) list.getAdapter().getItem(i)).isChecked());
        }
        network(null);
        View download = centre.findViewById(R.id.downloadJuz2);
        download.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Even after confirming, with no network only the connection-lost toast appears.
        assertEquals(centre.getString(R.string.connection_lost), ShadowToast.getTextOfLatestToast());
        network(ConnectivityManager.TYPE_MOBILE);
        download.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // On mobile data with every checked juz on disk, nothing is sent and no service is
        // created.
        assertNull(HostServices.get(DownloadImgService.class));
    }

    @Test
    public void closingTheScreenEndsTheRowThreads() {
        ActivityController<DownloadMainActivity> controller = Robolectric.buildActivity(DownloadMainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = controller.get().findViewById(R.id.downloadList2);
        // The holder stored as the row's tag exposes the row's thread.
        Thread row = ((SettingListDownloadViewHolder) list.getChildAt(0).getTag()).animatedThread;
        until(() -> row.getState() == Thread.State.WAITING); // parked on the juz's last page
        controller.pause().stop().destroy();
        // Destroying the screen must end the thread, not leave it parked.
        until(() -> !row.isAlive());
    }

    @Test
    public void aSinglePageIsDownloadedAnUnregisteredClientHearsNoMoreAndTheServiceThreadEndsWithIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Snapshot of the service threads alive now, so the test can later tell which ones it
        // started.
        Set<Thread> before = TestContent.serviceThreadsSince(Collections.emptySet());
        List<Boolean> first = new ArrayList<>(), second = new ArrayList<>();
        Messenger[] service = new Messenger[1];
        ServiceConnection conn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service[0] = new Messenger(binder);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        // Binds directly rather than through the screen, so the test chooses which reply Messenger
        // each request carries.
        app.bindService(new Intent(app, DownloadImgService.class), conn, Context.BIND_AUTO_CREATE);
        shadowOf(Looper.getMainLooper()).idle();
        Messenger firstClient = client(first), secondClient = client(second);
        TestContent.put("img/" + QuranUtils.getFormatFileName(5, null), new byte[] {5});
        TestContent.put("img/" + QuranUtils.getFormatFileName(6, null), new byte[] {6});
        service[0].send(page(1, 5, firstClient));
        until(() -> first.size() == 1);
        assertTrue(first.get(0));
        // The page is stored in the Quran directory under the same file name it has on the server.
        assertTrue(new File(QuranUtils.getQuranDirectory(), QuranUtils.getFormatFileName(5, null)).isFile());
        // A what=0 from the first client; the following request for page 6 names the second
        // client.
        service[0].send(page(0, 0, firstClient));
        service[0].send(page(1, 6, secondClient));
        until(() -> second.size() == 1);
        // Still one reply, so the first client heard nothing about page 6.
        assertEquals(1, first.size());
        app.unbindService(conn);
        // After unbinding, no thread started since the snapshot remains.
        until(() -> TestContent.serviceThreadsSince(before).isEmpty());
    }

    /** A what=1 single-page request (or what=0) with this reply Messenger. */
    private static Message page(int what, int page, Messenger replyTo) {
        // Message.obtain reuses a pooled Message with the given what. replyTo tells the service
        // where to answer.
        Message msg = Message.obtain(null, what);
        Bundle data = new Bundle();
        data.putString("download-type", "download-page");
        data.putString("index-arr", "");
        data.putInt("index", page);
        msg.setData(data);
        msg.replyTo = replyTo;
        return msg;
    }

    private static Messenger client(List<Boolean> replies) {
        return new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Replies arrive on the main looper. Each one appends its "success" flag, which is
                // false when the key is absent.
                replies.add(msg.getData().getBoolean("success"));
            }
        });
    }
}
