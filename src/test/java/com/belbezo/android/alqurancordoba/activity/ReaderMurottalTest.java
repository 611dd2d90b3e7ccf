/*
 * Tests murottal playback in the page reader on page 1. Before each test, open serves a block list
 * with one rectangle per ayah and seven one-byte mp3 files, clears the murottal cache, and hooks
 * ShadowMediaPlayer so that every data source is recorded and reported as AYAH_MS long; then it
 * starts the reader and finds the play button and the pager. Tests work the button, long presses,
 * the reciter spinner and the menu, then check the status label, the button icon, the cached
 * files, the blocks stored through MurottalManagerImpl and the state of every player. The played
 * set and the players list fill over a whole test and are never reset between one open and the
 * next.
 */
package com.belbezo.android.alqurancordoba.activity;

import static com.belbezo.android.alqurancordoba.TestContent.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import com.belbezo.android.alqurancordoba.R;
import com.belbezo.android.alqurancordoba.TestContent;
import com.belbezo.android.alqurancordoba.adapter.ImageAdapter;
import com.belbezo.android.alqurancordoba.manager.MurottalManagerImpl;
import com.belbezo.android.alqurancordoba.utils.QuranUtils;
import com.belbezo.android.alqurancordoba.view.ImagePager;
import com.belbezo.android.alqurancordoba.view.QuranViewPager;
import com.fenvibex.android.graphics.animation.tools.DrawingRectangle;
import com.fenvibex.android.graphics.animation.tools.DrawingRectangleRenderer;
import com.software.shell.fab.ActionButton;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import javax.microedition.khronos.opengles.GL10;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** J10: murottal in the page reader (page 1: Al-Fatihah, ayahs 1-7, one block each). */
@RunWith(RobolectricTestRunner.class)
public class ReaderMurottalTest {
    /**
     * Path prefix of the served files; each is named "00100" plus the ayah, so ayahs 1 to 7 become
     * 001001.mp3 to 001007.mp3.
     */
    private static final String ALAFASY = "data/Alafasy_128kbps/";
    /**
     * Every file is reported to last this many milliseconds, and the same value is passed to until
     * as the extra time for waits that span playback.
     */
    private static final int AYAH_MS = 1000;
    /**
     * Every data source handed to any player; as a set, its size counts distinct files, so 7 means
     * each ayah of page 1 was given once.
     */
    private final Set<DataSource> played = new HashSet<>();
    /**
     * Every player created during the test, so checks on states can cover earlier players as well
     * as the current one.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private QuranCordobaViewPagerActivity reader;
    private ActionButton fab;
    private QuranViewPager pager;

    @BeforeClass
    public static void server() {
        TestContent.folder();
    }

    @Before
    public void open() throws IOException {
        StringBuilder json = new StringBuilder("{\"session\":true,\"data\":[");
        for (int a = 1; a <= 7; a++) {
            // Ayah a gets a 600x80 block at left 100 and top 100*a in an 800x1200 viewport; for
            // example ayah 3 spans y 300 to 380.
            json.append(a > 1 ? "," : "").append("{\"surah\":1,\"ayah\":").append(a).append(",\"block\":1,\"left\":100,\"top\":")
                    .append(100 * a).append(",\"width\":600,\"height\":80,\"viewportWidth\":800,\"viewportHeight\":1200}");
        }
        TestContent.put("block/1.json", json.append("]}").toString().getBytes());
        // The cache is emptied so that cached() reports only the files this test downloads.
        TestContent.deleteTree(QuranUtils.getMurottalDirectory());
        for (int a = 1; a <= 7; a++) {
            TestContent.put(ALAFASY + "00100" + a + ".mp3", new byte[] {(byte) a});
        }
        // the host's part: what the player knows of each file it is given
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            played.add(ds);
            // Each file is reported with a duration of AYAH_MS and no preparation delay.
            return new ShadowMediaPlayer.MediaInfo(AYAH_MS, 0);
        });
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        reader = Robolectric.buildActivity(QuranCordobaViewPagerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), QuranCordobaViewPagerActivity.class).putExtra("page", 1)).setup().get();
        // The play button and the pager are looked up once and reused by every test.
        fab = reader.findViewById(R.id.play_fab);
        pager = reader.findViewById(R.id.quranViewPager);
    }

    @Test
    public void playButtonPlaysThePageAyahByAyahWithItsBlocks() {
        View overlay = pager.getDrawingTool();
        fab.performClick();
        assertState("Preparing Murottal", R.drawable.pause_icon);
        // Playing is only reached once page 1's seven blocks are stored.
        until(() -> label().equals("Playing Murottal") && blocks("page = 1 and surah = 1") == 7);
        assertTrue(cached("Alafasy_128kbps/001001.mp3"));
        assertEquals(100, ((ProgressBar) reader.findViewById(R.id.downloadProgressBar)).getProgress());
        // While murottal plays, the pager refuses touches, so the page cannot be swiped.
        assertFalse("no swiping while it plays", pager.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10)));

        fab.performClick();
        assertState("Murottal Pause", R.drawable.play_icon);
        assertEquals(View.GONE, overlay.getVisibility());
        // Pausing pauses the first player that was created.
        assertEquals(ShadowMediaPlayer.State.PAUSED, players.get(0).getState());
        fab.performClick();
        assertState("Playing Murottal", R.drawable.pause_icon);
        assertEquals(View.VISIBLE, overlay.getVisibility());

        // The wait lasts until the last ayah has finished.
        until(() -> label().equals("Murottal Stop"), AYAH_MS);
        assertState("Murottal Stop", R.drawable.play_icon);
        assertEquals(7, played.size());
        assertTrue(cached("Alafasy_128kbps/001007.mp3"));
        // Playing the page stores its blocks once, so page 1 holds seven rows rather than more.
        assertEquals("the blocks are stored once", 7, blocks("page = 1"));
        assertEquals(View.GONE, overlay.getVisibility());
        // After the stop the pager takes touches again.
        assertTrue(pager.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10)));
    }

    @Test
    public void longPressOnTheButtonTurnsRepeatOnAndThePageStartsAgainFromTheCachedFiles() {
        // A long click turns repeat on, keeps it in preferences as "repeatMurottal" and shows a
        // toast.
        fab.performLongClick();
        assertTrue(prefs().getBoolean("repeatMurottal", false));
        assertEquals(reader.getString(R.string.reapeatMurottal), ShadowToast.getTextOfLatestToast());
        fab.performClick();
        // With repeat on, the button shows the repeat version of the pause icon.
        assertState("Preparing Murottal", R.drawable.pause_repeat_icon);
        until(() -> cached("Alafasy_128kbps/001007.mp3"), AYAH_MS);
        for (int a = 1; a <= 7; a++) {
            // With all seven files cached, the served copies are deleted, so any later round can
            // only come from the cache.
            new File(TestContent.folder(), ALAFASY + "00100" + a + ".mp3").delete();
        }
        // The set growing past eight sources shows that playback went on after the served files
        // were gone.
        until(() -> played.size() > 8, AYAH_MS);
        assertState("Playing Murottal", R.drawable.pause_repeat_icon);
    }

    @Test
    public void reciterChosenInTheSpinnerOrTheSubmenuIsKeptAndPlayedFromItsUrl() {
        Spinner spinner = reader.findViewById(R.id.spinnerMurottalVersion);
        // Choosing entry 2 stores that reciter's address as "murottal"; the menu item below
        // replaces it.
        spinner.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://everyayah.com/data/Husary_128kbps/", prefs().getString("murottal", null));
        Toolbar toolbar = reader.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.reciter_abdul_basit, 0);
        assertEquals("http://everyayah.com/data/Abdul_Basit_Murattal_192kbps/", prefs().getString("murottal", null));

        // Only the first file is served for the reciter chosen last.
        TestContent.put("data/Abdul_Basit_Murattal_192kbps/001001.mp3", new byte[] {1});
        fab.performClick();
        until(() -> label().equals("Playing Murottal"));
        assertTrue(cached("Abdul_Basit_Murattal_192kbps/001001.mp3"));
        // The file lands in the chosen reciter's folder, and nothing is fetched for the default
        // reciter.
        assertFalse(cached("Alafasy_128kbps/001001.mp3"));
    }

    @Test
    public void longPressOnThePagePlaysOnlyTheAyahsUnderTheFinger() throws Exception {
        // A full run first stores the page's blocks; played is then cleared so only the long
        // presses below are counted.
        fab.performClick();
        until(() -> label().equals("Murottal Stop"), AYAH_MS);
        played.clear();
        ImagePager page = ((ImageAdapter) pager.getAdapter()).getImageAt(pager.getCurrentItem());
        // The overlay's surface is given 800x1200, the same size as the blocks' viewport.
        surfaceChanged(page.getDrawingTool(), 800, 1200);

        // y 50 lies above ayah 1's block, which starts at 100.
        longPress(page, 400, 50); // above every block
        assertEquals("Murottal Stop", label());
        assertEquals(0, played.size());
        // y 340 falls inside ayah 3's block, which spans 300 to 380, so exactly one file is
        // played.
        longPress(page, 400, 340); // in ayah 3's block
        until(() -> label().equals("Playing Murottal"));
        until(() -> label().equals("Murottal Stop"), AYAH_MS);
        assertEquals(1, played.size());

        fab.performLongClick(); // repeat: a point in no block still plays nothing and stops
        // With repeat on, a press outside every block still plays nothing and leaves the state at
        // Stop.
        longPress(page, 400, 50);
        assertEquals("Murottal Stop", label());
        assertEquals(1, played.size());
    }

    @Test
    public void blocksStayWithTheirPageWhenThePageTurnsDuringTheirDownload() {
        fab.performClick(); // page 1's blocks are on their way
        pager.setCurrentItem(pager.getCurrentItem() - 1);
        fab.performClick(); // page 2 has no blocks or recitation on the server
        // The wait ends once any block row is stored; all seven must then belong to page 1.
        until(() -> blocks("page = 1") + blocks("page = 2") > 0);
        assertEquals(7, blocks("page = 1"));
        assertEquals(0, blocks("page = 2"));
    }

    @Test
    public void aCancelWhilePreparingOrAFileTheServerLacksEndsInStop() {
        fab.performClick();
        // A second click while preparing cancels playback.
        fab.performClick();
        assertState("Murottal Stop", R.drawable.play_icon);
        // The cancelled download is allowed to land and settle, and it must not start playback.
        settleAfter(() -> cached("Alafasy_128kbps/001001.mp3"));
        assertState("Murottal Stop", R.drawable.play_icon);
        assertNothingPlays();

        // Deletes the first file of the reciter at spinner entry 2, so playing with that reciter
        // has to fail.
        new File(TestContent.folder(), "data/Husary_128kbps/001001.mp3").delete();
        ((Spinner) reader.findViewById(R.id.spinnerMurottalVersion)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        fab.performClick();
        until(() -> label().equals("Murottal Stop"));
        assertState("Murottal Stop", R.drawable.play_icon);
        assertNothingPlays();
        // After the failure the pager takes touches again.
        assertTrue(pager.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10)));
    }

    @Test
    public void leavingTheReaderStopsIt() throws IOException {
        fab.performClick(); // the first file is still downloading
        // Pressing back while the first file downloads has to finish the reader.
        reader.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(reader.isFinishing());
        settleAfter(() -> cached("Alafasy_128kbps/001001.mp3"));
        assertNothingPlays();

        // A fresh reader is opened; players keeps the earlier ones, so the check below covers them
        // too.
        open();
        fab.performClick();
        until(() -> label().equals("Playing Murottal"));
        // The toolbar's home item has to finish the reader and stop playback as well.
        shadowOf(reader).clickMenuItem(android.R.id.home);
        assertTrue(reader.isFinishing());
        assertNothingPlays();
    }

    private void assertNothingPlays() {
        // Checks every player ever created in the test, not only the latest one.
        for (ShadowMediaPlayer player : players) {
            assertFalse(player.getState() == ShadowMediaPlayer.State.STARTED);
        }
    }

    private void assertState(String label, int icon) {
        assertEquals(label, label());
        // The icon is compared by the resource id it was created from.
        assertEquals(icon, shadowOf(fab.getImage()).getCreatedFromResId());
    }

    private String label() {
        return ((TextView) reader.findViewById(R.id.murottal_status_label)).getText().toString();
    }

    private int blocks(String where) {
        // Opens a MurottalManagerImpl on the reader, counts the rows of the "ayah" column that
        // match where, and closes it again.
        MurottalManagerImpl store = new MurottalManagerImpl(reader);
        int n = store.queryHelper(new String[] {"ayah"}, where, null).size();
        store.close();
        return n;
    }

    private SharedPreferences prefs() {
        return reader.getSharedPreferences("cordoba_settings", 0);
    }

    private static boolean cached(String path) {
        // Looks the path up under the murottal directory, the place where downloads are kept.
        return new File(QuranUtils.getMurottalDirectory(), path).exists();
    }

    private static MotionEvent touch(int action, float x, float y) {
        // Down time and event time are both now.
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
    }

    private static void longPress(View view, float x, float y) {
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        // 600 ms of main looper time pass between down and up, more than the platform's default
        // long-press timeout of 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, y));
    }

    /** The GL thread's part on a device: it reports the overlay's surface size to the renderer. */
    private static void surfaceChanged(DrawingRectangle overlay, int width, int height) throws Exception {
        // The renderer is a private field, so it is read by reflection.
        Field renderer = DrawingRectangle.class.getDeclaredField("renderer");
        renderer.setAccessible(true);
        // Builds a GL10 proxy whose methods all do nothing and return null, and passes it with the
        // size to the renderer's onSurfaceChanged.
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (p, m, a) -> null);
        ((DrawingRectangleRenderer) renderer.get(overlay)).onSurfaceChanged(gl, width, height);
    }

    /** Waits for a background download to finish, then lets its completion run. */
    private static void settleAfter(BooleanSupplier downloaded) {
        until(downloaded);
        // After the download has landed, a further 200 ms of wall time passes so that its
        // completion can run before the caller checks.
        long end = System.currentTimeMillis() + 200;
        until(() -> System.currentTimeMillis() > end);
    }
}
