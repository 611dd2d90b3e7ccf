/*
 * Tests the text translation screen and provides helpers the tafsir tests reuse. rows reads a
 * page's list once loaded, cutOff runs a download through a local proxy that breaks off mid-body,
 * and leaveBeforeLoad destroys a reader before its background load finishes. Page 7, for example,
 * comes from translate/CRD-Juz_01_007.txt and is copied into QuranUtils.getTranslateDirectory() on
 * first download; the flips index is 604 minus the page.
 */
package com.belbezo.android.alqurancordoba.activity;

import static com.belbezo.android.alqurancordoba.TestContent.network;
import static com.belbezo.android.alqurancordoba.TestContent.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import com.belbezo.android.alqurancordoba.TestContent;
import com.belbezo.android.alqurancordoba.utils.QuranSettings;
import com.belbezo.android.alqurancordoba.utils.QuranUtils;
import com.belbezo.android.alqurancordoba.view.TranslateView;
import com.belbezo.android.alqurancordoba.view.TranslateViewFlips;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TranslateActivityTest {

    @BeforeClass
    public static void server() {
        TestContent.folder();
    }

    /** The rows of the list once its page has loaded (bounded wait), as "a|b|...". */
    static String rows(ListView list) {
        until(() -> list.getAdapter() != null);
        ListAdapter adapter = list.getAdapter();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each item is a Map whose "content" entry is one line of the page's text; a page with
            // no lines gives "".
            text.append(i > 0 ? "|" : "").append(((Map<?, ?>) adapter.getItem(i)).get("content"));
        }
        return text.toString();
    }

    private static TranslateActivity open(int page) {
        return Robolectric.buildActivity(TranslateActivity.class, new Intent().putExtra("page", page)).setup().get();
    }

    @Test
    public void showsThePageTextLineByLineAndFlipsToTheNextPage() throws Exception {
        TestContent.put("translate/CRD-Juz_01_007.txt", "line one\nline two\n".getBytes("UTF-8"));
        TestContent.put("translate/CRD-Juz_01_008.txt", "next\n".getBytes("UTF-8"));
        TranslateActivity activity = open(7);
        TranslateViewFlips flips = activity.getViewFlips();
        assertEquals("line one|line two", rows(flips.getChildAt(604 - 7)));
        assertEquals(604 - 7, flips.getCurrentScreen());
        assertEquals("Terjemah Al-Baqarah, Page 7", activity.getTitle().toString());

        flips.snapToScreen(604 - 8);
        assertEquals("next", rows(flips.getChildAt(604 - 8)));
        assertEquals("Terjemah Al-Baqarah, Page 8", activity.getTitle().toString());
    }

    @Test
    public void downloadedOnceThenReadFromTheFolderOfflineAMissingPageGivesAnEmptyList() throws Exception {
        // Downloading page 310 must also store a copy under the translate directory.
        File served = TestContent.put("translate/CRD-Juz_01_310.txt", "kept\n".getBytes("UTF-8"));
        assertEquals("kept", rows(open(310).getViewFlips().getChildAt(604 - 310)));
        assertTrue(new File(QuranUtils.getTranslateDirectory(), "CRD-Juz_01_310.txt").isFile());
        assertEquals("", rows(open(311).getViewFlips().getChildAt(604 - 311)));

        // With the served file gone and network(null), page 310 still shows "kept" from its stored
        // copy beside the connection toast, while page 312, never stored, stays empty.
        served.delete();
        network(null);
        TranslateActivity activity = open(310);
        assertEquals("Cannot Connect to Internet", ShadowToast.getTextOfLatestToast());
        assertEquals("kept", rows(activity.getViewFlips().getChildAt(604 - 310)));
        assertEquals("", rows(open(312).getViewFlips().getChildAt(604 - 312)));
    }

    /** Runs a download through the settings' proxy, which sends part of a chunked body and then hangs up. */
    static void cutOff(Callable<?> download) throws Exception {
        // Port 0 lets the system pick a free port, which getLocalPort later reads back for the
        // proxy setting.
        try (ServerSocket proxy = new ServerSocket(0)) {
            new Thread(() -> {
                try (Socket s = proxy.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    // Reads request lines up to the blank line that ends the headers, so the reply
                    // is sent only after the whole request has arrived.
                    while (!request.readLine().isEmpty()) {
                    }
                    // Sends one 5-byte chunk, "half" plus a newline, and no terminating zero-size
                    // chunk; leaving the try closes the socket, so the client sees the body end
                    // midway.
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhalf\n\r\n".getBytes("UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
            QuranSettings.getInstance().setUseProxy(true);
            QuranSettings.getInstance().setHostname("localhost");
            QuranSettings.getInstance().setPort(proxy.getLocalPort());
            try {
                download.call();
            } finally {
                // Turns the proxy off even when the download throws, so later downloads do not try
                // the proxy socket that closes when this method returns.
                QuranSettings.getInstance().setUseProxy(false);
            }
        }
    }

    @Test
    public void aDownloadCutOffMidwayKeepsNoFile() throws Exception {
        cutOff(() -> {
            new TranslateView(RuntimeEnvironment.getApplication(), 604 - 313).showTerjemah(313);
            return null;
        });
        assertFalse(new File(QuranUtils.getTranslateDirectory(), "CRD-Juz_01_313.txt").exists());
    }

    /** Opens the reader at the page and closes it while its load task is held, then lets the task finish. */
    static void leaveBeforeLoad(Class<? extends Activity> reader, int page) {
        List<Runnable> held = new ArrayList<>();
        // Queues AsyncTask work in held instead of running it, so the load is still pending when
        // the activity is paused, stopped and destroyed.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        Robolectric.buildActivity(reader, new Intent().putExtra("page", page)).setup()
                .pause().stop().destroy();
        // Runs the held work only after destroy, then idles the main looper so results posted back
        // reach the destroyed activity; the test passes if nothing throws.
        held.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void leavingBeforeThePageHasLoadedDoesNotCrash() {
        leaveBeforeLoad(TranslateActivity.class, 7);
    }
}
