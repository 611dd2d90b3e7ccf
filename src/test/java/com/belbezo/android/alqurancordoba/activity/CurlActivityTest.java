/*
 * Checks the page-curl reader. Pages are fetched from the test content server, stored encrypted,
 * and decoded for the shown page and its neighbours. The bookmark, translate, menu and murottal
 * controls must act on whatever page the curl view currently shows. Helpers place page images and
 * recitation files with their block JSON on the server, build the activity with a page extra,
 * drive swipes with touch events, and read private fields through reflection. Before every test,
 * prepare reloads bookmarks, sets the reciter URL, empties the murottal folder and makes the
 * player report one hour for any source, so playback keeps running. Further tests cover restore
 * after process death, missing or undecodable recitation data, a page spanning two surahs,
 * locale-independent file names, proxy credentials, and reuse of the encrypted cache.
 */
package com.belbezo.android.alqurancordoba.activity;

import static com.belbezo.android.alqurancordoba.TestContent.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import com.belbezo.android.alqurancordoba.R;
import com.belbezo.android.alqurancordoba.TestContent;
import com.belbezo.android.alqurancordoba.common.QuranInfo;
import com.belbezo.android.alqurancordoba.manager.BookmarksManagerImpl;
import com.belbezo.android.alqurancordoba.manager.TajwitManagerImpl;
import com.belbezo.android.alqurancordoba.utils.Encryption;
import com.belbezo.android.alqurancordoba.utils.QuranSettings;
import com.belbezo.android.alqurancordoba.utils.QuranUtils;
import fi.harism.curl.CurlView;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.Authenticator;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import javax.imageio.ImageIO;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CurlActivityTest {

    /**
     * Points at the same folder name, "data/Alafasy_128kbps/", under which recitation puts the
     * audio files on the content server.
     */
    static final String RECITER = "http://everyayah.com/data/Alafasy_128kbps/";

    @BeforeClass
    public static void server() {
        TestContent.folder();
    }

    @Before
    public void reset() {
        // Runs before each test because bookmarks, the QuranSettings singleton and the murottal
        // folder all carry over from one test to the next.
        prepare();
    }

    static void prepare() {
        BookmarksManagerImpl.load(RuntimeEnvironment.getApplication().getSharedPreferences("cordoba_settings", 0));
        QuranSettings.getInstance().setMurottalUrl(RECITER);
        // Clearing the folder lets the file-exists checks below see only what the current test
        // downloaded.
        TestContent.deleteTree(QuranUtils.getMurottalDirectory());
        // the recitation files carry no real audio: the player is told they last an hour
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
    }

    /**
     * Setting one pixel from rgb makes each page's bytes differ; for example page 3 gets 0xFF0003
     * at pixel (3,3) of a 36 by 68 image.
     */
    static byte[] png(int rgb) throws Exception {
        BufferedImage image = new BufferedImage(36, 68, BufferedImage.TYPE_INT_RGB);
        image.setRGB(3, 3, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static Object field(Object activity, String name) {
        try {
            // getDeclaredField looks only at fields declared on the runtime class, not inherited
            // ones; any lookup or access failure becomes an AssertionError, which fails the test.
            java.lang.reflect.Field f = activity.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The page loads that onCreate and onResume started (one after the other) are done. */
    static boolean finished(CurlActivity curl) {
        // Reads only the most recent task held in loadImageTask; since onResume's load starts
        // after onCreate's, FINISHED means both have run.
        return ((AsyncTask<?, ?, ?>) field(curl, "loadImageTask")).getStatus() == AsyncTask.Status.FINISHED;
    }

    static TajwitManagerImpl tajwit(Object activity) {
        return (TajwitManagerImpl) field(activity, "tajwitManager");
    }

    /** The recitation of a page on the content server, and its blocks (JSON entries "ayah:block"). */
    static List<String> recitation(int page, String... blocks) {
        // One small dummy file is put per ayah of the page; the media info provider set in prepare
        // supplies its duration, so the bytes need not be real audio.
        List<String> files = QuranUtils.getListAyahFromPage(page);
        for (String file : files) {
            TestContent.put("data/Alafasy_128kbps/" + file, new byte[] {1, 2, 3});
        }
        StringBuilder json = new StringBuilder("{\"session\":true,\"data\":[");
        for (String block : blocks) {
            String[] ab = block.split(":");
            // A comma is added only when the last character is not the opening bracket. For
            // example, blocks "5:1" and "5:2" give [{ayah 5, block 1},{ayah 5, block 2}], each
            // with the same fixed rectangle and an 800 by 1200 viewport.
            json.append(json.charAt(json.length() - 1) == '[' ? "" : ",").append("{\"ayah\":").append(ab[0])
                    .append(",\"block\":").append(ab[1]).append(",\"left\":10,\"top\":20,\"width\":100,\"height\":30,")
                    .append("\"viewportWidth\":800,\"viewportHeight\":1200}");
        }
        // Saved as block/<page>.json, next to the audio files, so the activity can fetch both from
        // the same server.
        TestContent.put("block/" + page + ".json", json.append("]}").toString().getBytes());
        return files;
    }

    static CurlActivity start(int page) {
        return open(page).get();
    }

    static ActivityController<CurlActivity> open(int page) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CurlActivity.class).putExtra("page", page);
        // setup runs the whole lifecycle up to resumed and visible, so loads begun in onCreate and
        // onResume have already started.
        return Robolectric.buildActivity(CurlActivity.class, intent).setup();
    }

    /** A swipe to the right over the curl view turns to the next page (the view counts from the last page). */
    static void swipe(CurlActivity curl) {
        View view = curl.findViewById(R.id.curl);
        long t = SystemClock.uptimeMillis();
        // The drag keeps y at 100 and moves x from 10 to 300 to 600 over 40 ms, enough distance
        // for the curl view to complete the page turn.
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 300, 100, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 600, 100, 0));
    }

    @Test
    public void pageIsDownloadedEncryptedShownAndItsButtonsWork() throws Exception {
        // Pages 1 to 8 are served so that the opened page 3, its neighbours, and the pages later
        // swiped to can all load.
        for (int p = 1; p <= 8; p++) {
            TestContent.put("img/" + QuranUtils.getFormatFileName(p, null), png(0xFF0000 + p));
        }
        // Only page 7 gets recitation data, with one block on its first ayah; the murottal part
        // below runs after four swipes from 3, on page 7.
        List<String> files = recitation(7, QuranInfo.getFirstAyahFromPage(7) + ":1");
        ActivityController<CurlActivity> controller = open(3);
        CurlActivity curl = controller.get();
        assertEquals(QuranInfo.getTitleActionBar(3), curl.titleBar.getText().toString());
        assertEquals(QuranInfo.getPageLabel(3), curl.pageLabel.getText().toString());
        View panel = curl.findViewById(R.id.panel_loading_bar);
        // The wait needs all three conditions, so the decoded-file checks below never run while a
        // load is still in progress.
        until(() -> finished(curl) && panel.getVisibility() == View.INVISIBLE && curl.getIntrinsic().containsKey(601));
        // the shown page and its neighbours (1 to 5) are decoded; the download is kept encrypted
        for (int p = 1; p <= 5; p++) {
            assertTrue(QuranUtils.fileExists(p, ".dec"));
        }
        // Without a suffix the path names the encrypted download, which must remain on disk next
        // to the decoded copy.
        assertTrue(new File(QuranUtils.getPageFromAbsolutePath(3, null)).length() > 0);

        // the buttons act on the page that a swipe turned to, and the title and label follow it
        swipe(curl);
        // After one swipe from page 3 the shown page is 4; the first click adds its bookmark and
        // the second removes it, each with its own toast.
        curl.findViewById(R.id.buttonBookmark).performClick();
        assertTrue(BookmarksManagerImpl.instance.contains(4));
        assertEquals("Save " + QuranInfo.getPageTitleNoPrefix(4), ShadowToast.getTextOfLatestToast());
        assertEquals(QuranInfo.getTitleActionBar(4), curl.titleBar.getText().toString());
        assertEquals(QuranInfo.getPageLabel(4), curl.pageLabel.getText().toString());
        curl.findViewById(R.id.buttonBookmark).performClick();
        assertFalse(BookmarksManagerImpl.instance.contains(4));
        assertEquals("Remove " + QuranInfo.getPageTitleNoPrefix(4), ShadowToast.getTextOfLatestToast());

        swipe(curl);
        curl.findViewById(R.id.buttonTranslate).performClick();
        Intent translate = shadowOf(curl).getNextStartedActivity();
        assertEquals(TranslateActivity.class.getName(), translate.getComponent().getClassName());
        // A second swipe moves to page 5, and the translate screen must receive that page in its
        // "page" extra.
        assertEquals(5, translate.getIntExtra("page", 0));
        assertTrue(shadowOf(curl).clickMenuItem(R.id.menu_item_about_us));
        assertEquals(AboutUsActivity.class.getName(), shadowOf(curl).getNextStartedActivity().getComponent().getClassName());
        swipe(curl);
        // The third swipe reaches page 6; pausing and resuming must keep it. The view counts from
        // the last page, so its index is 605 - 6 = 599.
        controller.pause().resume();
        assertEquals(QuranInfo.getPageLabel(6), curl.pageLabel.getText().toString());
        assertEquals(605 - 6, ((CurlView) curl.findViewById(R.id.curl)).getCurrentIndex());

        swipe(curl);
        // the murottal button plays the page: first ayah downloaded, its block drawn over the page
        TajwitManagerImpl tajwit = tajwit(curl);
        curl.findViewById(R.id.button_murottal_control).performClick();
        until(tajwit::isPlaying);
        // The first ayah's file is saved under the reciter's folder name inside the local murottal
        // directory.
        assertTrue(new File(QuranUtils.getMurottalDirectory() + "/Alafasy_128kbps/" + files.get(0)).exists());
        // The drawing tool becomes visible because the playing ayah has a block on this page.
        assertEquals(View.VISIBLE, curl.getDrawingTool().getVisibility());
        // The back key must release the player, so getMplayer returns null afterwards.
        curl.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNull(tajwit.getMplayer());
    }

    @Test
    public void aReaderRecreatedInANewProcessOpensAtTheSavedPage() {
        ActivityController<CurlActivity> controller = open(1);
        swipe(controller.get());
        Bundle saved = new Bundle();
        controller.pause().saveInstanceState(saved);
        CurlActivity.index = -1; // the static's value in a new process
        // setup(saved) hands the bundle to onCreate; after one swipe from page 1 the expected page
        // is 2, which can only come from the bundle, since the static now holds -1.
        CurlActivity again = Robolectric.buildActivity(CurlActivity.class, controller.getIntent()).setup(saved).get();
        assertEquals(QuranInfo.getPageLabel(2), again.pageLabel.getText().toString());
    }

    @Test
    public void murottalPlaysAnAyahWithoutBlockAndStopsWhenItsRecitationIsMissing() throws Exception {
        // page 10's blocks are all of a later ayah: they are fetched and stored once, and the audio starts
        int later = QuranInfo.getFirstAyahFromPage(10) + 1;
        recitation(10, later + ":1", later + ":2");
        CurlActivity curl = start(10);
        TajwitManagerImpl tajwit = tajwit(curl);
        curl.findViewById(R.id.button_murottal_control).performClick();
        until(tajwit::isPlaying);
        SQLiteDatabase db = curl.openOrCreateDatabase("cordobatablet.db", 0, null);
        // Both blocks of page 10 must be stored as rows of block_ayah, neither dropped nor
        // duplicated.
        assertEquals(2, DatabaseUtils.queryNumEntries(db, "block_ayah", "page = 10"));
        assertEquals(View.GONE, curl.getDrawingTool().getVisibility());

        // Page 12's audio files are removed from the content server, so starting its recitation
        // must fail with the no-connection toast and create no player.
        for (String file : QuranUtils.getListAyahFromPage(12)) {
            new File(TestContent.folder(), "data/Alafasy_128kbps/" + file).delete();
        }
        CurlActivity missing = start(12);
        missing.findViewById(R.id.button_murottal_control).performClick();
        until(() -> "Failed to Load Block no Internet Connection!".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(tajwit(missing).getMplayer());

        // page 14's block file does not decode: the audio starts without blocks
        recitation(14);
        // Replaces the block file with an entry that has an ayah but no block or rectangle fields;
        // the audio must still start.
        TestContent.put("block/14.json", "{\"session\":true,\"data\":[{\"ayah\":1}]}".getBytes());
        CurlActivity undecodable = start(14);
        undecodable.findViewById(R.id.button_murottal_control).performClick();
        until(tajwit(undecodable)::isPlaying);
    }

    @Test
    public void aPageOfTwoSurahsPlaysTheFirstAndThenTheNext() {
        // page 106: An-Nisa' 176, then Al-Ma'idah 1-2
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Only page 106's three ayah files are served: An-Nisa' 176, then Al-Ma'idah 1 and 2.
        for (String file : new String[] {"004176.mp3", "005001.mp3", "005002.mp3"}) {
            TestContent.put("data/Alafasy_128kbps/" + file, new byte[] {1});
        }
        CurlActivity curl = start(106);
        TajwitManagerImpl tajwit = tajwit(curl);
        View button = curl.findViewById(R.id.button_murottal_control);
        button.performClick();
        until(tajwit::isPlaying);
        // Waits for the first surah's part to end. Playback must stop there, so Al-Ma'idah 1 is
        // never downloaded.
        until(() -> !tajwit.isPlaying(), 1000);
        File folder = new File(QuranUtils.getMurottalDirectory(), "Alafasy_128kbps");
        assertFalse(new File(folder, "005001.mp3").exists());
        // A second press continues with the next surah, so its later ayah file must then appear on
        // disk.
        button.performClick();
        until(() -> new File(folder, "005002.mp3").exists(), 1000);
    }

    @Test
    public void pageDownloadsKeepLatinFileNamesSendProxyCredentialsOnlyToTheProxyAndReportACutRead() throws Exception {
        // Under an Arabic locale, formatting that follows the default locale could write non-Latin
        // digits; both names must keep Latin digits. The previous locale is restored in finally,
        // so other tests keep theirs.
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("ar", "EG"));
        try {
            assertEquals("CRD-Juz_01_005.png", QuranUtils.getFormatFileName(5, null));
            assertEquals("001001.mp3", QuranUtils.getListAyahFromPage(1).get(0));
        } finally {
            Locale.setDefault(locale);
        }

        QuranSettings settings = QuranSettings.getInstance();
        settings.setUseProxy(true);
        settings.setHostname("localhost");
        // The proxy port is read from the http.proxyPort system property so the download goes
        // through the proxy the test run configured.
        settings.setPort(Integer.parseInt(System.getProperty("http.proxyPort")));
        settings.setUsername("reader");
        settings.setPassword("secret");
        try {
            // After a download through the proxy, the default Authenticator must give the stored
            // credentials only to proxy requests on that host and port.
            QuranUtils.getImageFromWeb(20, null);
            URL url = new URL("http://example.org/");
            // A server request for another host gets null, so the proxy password is never sent to
            // it.
            assertNull(Authenticator.requestPasswordAuthentication("example.org", null, 80, "http", "", "basic", url,
                    Authenticator.RequestorType.SERVER));
            assertEquals("reader", Authenticator.requestPasswordAuthentication("localhost", null, settings.getPort(), "http", "",
                    "basic", url, Authenticator.RequestorType.PROXY).getUserName());
        } finally {
            // Proxy use and the default Authenticator are reset even when an assertion fails,
            // since both are process-wide.
            settings.setUseProxy(false);
            Authenticator.setDefault(null);
        }

        // The stream yields a whole PNG and then fails on the next read, like a connection cut in
        // mid-download.
        InputStream cut = new SequenceInputStream(new ByteArrayInputStream(png(0)), new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("connection reset");
            }
        });
        // The read error must reach the caller as an IOException and not be swallowed.
        assertThrows(IOException.class, () -> new Encryption().encrypt(cut, new ByteArrayOutputStream()));
    }

    @Test
    public void aCachedPageIsDecryptedByALaterInstanceAndAMissingOneIsReported() throws Exception {
        // page 200 only in the encrypted cache (written by another Encryption), page 201 nowhere
        byte[] page = png(0x00FF00);
        // This Encryption instance is not the activity's, so decoding the file shows that a later
        // instance can decrypt an earlier one's output.
        try (FileOutputStream out = new FileOutputStream(QuranUtils.getPageFromAbsolutePath(200, null))) {
            new Encryption().encrypt(new ByteArrayInputStream(page), out);
        }
        new File(QuranUtils.getPageFromAbsolutePath(200, ".dec")).delete();
        CurlActivity curl = start(200);
        // The loading panel must be hidden and page 200's decoded copy written, while page 201,
        // which is on neither server nor disk, stays undecoded.
        until(() -> curl.getIntrinsic().containsKey(404));
        assertEquals(View.INVISIBLE, curl.findViewById(R.id.panel_loading_bar).getVisibility());
        assertTrue(QuranUtils.fileExists(200, ".dec"));
        assertFalse(QuranUtils.fileExists(201, ".dec"));

        CurlActivity missing = start(201);
        until(() -> finished(missing));
        // When the page is missing everywhere, the panel stays visible and shows the
        // file-not-found string.
        assertEquals(missing.getString(R.string.downloading_file_not_found),
                ((TextView) missing.findViewById(R.id.message_loading_bar)).getText().toString());
        assertEquals(View.VISIBLE, missing.findViewById(R.id.panel_loading_bar).getVisibility());
    }
}
