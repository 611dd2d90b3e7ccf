/*
 * Tests the page reader activity under Robolectric by serving generated page images, launching the
 * reader at a page and inspecting the page it shows. The helpers work as a chain: serve stores a
 * PNG under a page's file name, open starts the activity with the "page" extra, shown maps the
 * pager's current position to its ImagePager, and image pulls out that page's bitmap drawable.
 * Each test first waits for image to become non-null and only then checks the toolbar, taps,
 * swipes, preferences, refresh, night mode, a missing page or a broken translation download.
 */
package com.belbezo.android.alqurancordoba.activity;

import static com.belbezo.android.alqurancordoba.TestContent.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import com.belbezo.android.alqurancordoba.R;
import com.belbezo.android.alqurancordoba.TestContent;
import com.belbezo.android.alqurancordoba.adapter.ImageAdapter;
import com.belbezo.android.alqurancordoba.utils.QuranUtils;
import com.belbezo.android.alqurancordoba.view.ImagePager;
import com.belbezo.android.alqurancordoba.view.QuranViewPager;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import javax.imageio.ImageIO;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** J7: the page reader (QuranCordobaViewPagerActivity with ImageAdapter/ImagePager). */
@RunWith(RobolectricTestRunner.class)
public class PageReaderTest {

    /**
     * Runs once before any test in the class, ahead of the serve, onDisk and open calls that each
     * test makes.
     */
    @BeforeClass
    public static void server() {
        TestContent.folder();
    }

    /** A page image of the given size on the content server (BASE_SERVER + CRD-Juz_01_NNN.png). */
    public static void serve(int page, int width, int height) throws IOException {
        // The picture stays blank because its size is all that matters: the refresh test serves
        // page 9 at 40x60 and then 60x60 and tells the two apart only by width and height.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png);
        TestContent.put(QuranUtils.getFormatFileName(page, null), png.toByteArray());
    }

    /**
     * setup() drives create, start and resume, so the returned controller is already resumed and
     * callers can go on with pause, stop or destroy.
     */
    public static ActivityController<QuranCordobaViewPagerActivity> open(int page) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuranCordobaViewPagerActivity.class).putExtra("page", page);
        return Robolectric.buildActivity(QuranCordobaViewPagerActivity.class, intent).setup();
    }

    /**
     * The pager's current item is an adapter position rather than a page number, so getImageAt
     * resolves the ImagePager for that position; image() treats a null result as no image yet.
     */
    static ImagePager shown(QuranCordobaViewPagerActivity a) {
        QuranViewPager pager = a.findViewById(R.id.quranViewPager);
        return ((ImageAdapter) pager.getAdapter()).getImageAt(pager.getCurrentItem());
    }

    /** The shown page's image, null while it has no bitmap. */
    static Drawable image(QuranCordobaViewPagerActivity a) {
        ImagePager p = shown(a);
        // Only a BitmapDrawable that holds a bitmap counts, so a drawable of another type or an
        // empty BitmapDrawable gives null and makes until(() -> image(a) != null) keep waiting for
        // the real page.
        Drawable d = p == null ? null : p.getImageView().getDrawable();
        return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null ? d : null;
    }

    public static File onDisk(int page) {
        // Uses the same formatted file name as serve, but under the Quran directory, so it names
        // the local copy of a page rather than the served one.
        return new File(QuranUtils.getQuranDirectory(), QuranUtils.getFormatFileName(page, null));
    }

    @Test
    public void opensAtThePageShowsItsImageFollowsSwipesTogglesBarsAndSavesTheLastPage() throws Exception {
        // Page 4 is served as well so that the later swipe has an image to move to.
        serve(3, 40, 60);
        serve(4, 40, 60);
        ActivityController<QuranCordobaViewPagerActivity> reader = open(3);
        QuranCordobaViewPagerActivity a = reader.get();
        // The activity's resources are expected to run with English as the locale language.
        assertEquals("en", a.getResources().getConfiguration().locale.getLanguage());
        until(() -> image(a) != null);
        // The check comes after the wait, so the page must already have been written to the Quran
        // directory by the time its image is shown.
        assertTrue(onDisk(3).isFile());
        Toolbar toolbar = a.findViewById(R.id.toolbar);
        assertEquals("Al-Baqarah", toolbar.getTitle().toString());
        assertEquals("Page 3, Juz 1", toolbar.getSubtitle().toString());

        // a tap on the page hides the bars, the next shows them again
        View decor = a.getWindow().getDecorView();
        // The starting visibility flags are recorded so that two taps can be shown to go there and
        // back: the first changes them and the second restores the same value.
        int before = decor.getSystemUiVisibility();
        tap(a);
        assertNotEquals(before, decor.getSystemUiVisibility());
        tap(a);
        assertEquals(before, decor.getSystemUiVisibility());

        // swiping right to left: the next page sits one position lower
        QuranViewPager pager = a.findViewById(R.id.quranViewPager);
        // Moving from page 3 to page 4 lowers the position by one, so positions run opposite to
        // page numbers.
        pager.setCurrentItem(pager.getCurrentItem() - 1);
        assertEquals(4, pager.getCurrentPage());
        assertEquals("Page 4, Juz 1", toolbar.getSubtitle().toString());

        // The time is taken before pause, so a stored date that is at least this value can only
        // have been written by the pause.
        long now = System.currentTimeMillis();
        // Pausing is what stores the page now shown, 4 rather than the page 3 the reader opened
        // at, in "cordoba_settings".
        reader.pause();
        SharedPreferences prefs = a.getSharedPreferences("cordoba_settings", Context.MODE_PRIVATE);
        assertEquals(4, prefs.getInt("last-reading-page", -1));
        assertTrue(prefs.getLong("last-date-reading-page", 0) >= now);
    }

    /** A tap in the middle of the screen, through the window as a finger gives it. */
    private static void tap(QuranCordobaViewPagerActivity a) {
        View decor = a.getWindow().getDecorView();
        // The tap lands at the centre of the decor view and goes through the activity's
        // dispatchTouchEvent rather than to a single child view.
        float x = decor.getWidth() / 2f, y = decor.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // DOWN and UP at the same point, 50 ms apart, make a short tap rather than a drag or a
        // long press.
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void aPageIsDownloadedOnceAndShownFromTheQuranFolderAfterwards() throws Exception {
        serve(7, 40, 60);
        ActivityController<QuranCordobaViewPagerActivity> first = open(7);
        until(() -> image(first.get()) != null);
        // The first reader runs through its whole lifecycle so that the second open starts a new
        // instance.
        first.pause().stop().destroy();
        // Removing the served copy means the second reader can only show page 7 from the file the
        // first one saved.
        new File(TestContent.folder(), QuranUtils.getFormatFileName(7, null)).delete();
        QuranCordobaViewPagerActivity again = open(7).get();
        until(() -> image(again) != null);
    }

    @Test
    public void refreshPageDeletesThePageAndShowsItDownloadedAgain() throws Exception {
        serve(9, 40, 60);
        QuranCordobaViewPagerActivity a = open(9).get();
        until(() -> image(a) != null);
        // The served page becomes square; after the refresh the wait below ends only once a 60x60
        // drawable is shown, which the old 40x60 file cannot give.
        serve(9, 60, 60);
        Toolbar toolbar = a.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.refresh_page, 0);
        until(() -> image(a) != null && image(a).getIntrinsicWidth() == image(a).getIntrinsicHeight());
        assertTrue(onDisk(9).isFile());
    }

    @Test
    public void nightModeInvertsThePageAndIsKeptInPrefs() throws Exception {
        serve(11, 40, 60);
        QuranCordobaViewPagerActivity a = open(11).get();
        until(() -> image(a) != null);
        // A page in normal mode carries no colour filter.
        assertNull(image(a).getColorFilter());
        Toolbar toolbar = a.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.night_mode, 0);
        // The wait repeats after the switch, so the check below sees the image once it is shown
        // again.
        until(() -> image(a) != null);
        assertTrue(image(a).getColorFilter() instanceof ColorMatrixColorFilter);
        // a verse marked and cleared again stays inverted
        shown(a).updateRectangle(1, 1, 10, 10);
        assertTrue(image(a).getColorFilter() instanceof ColorMatrixColorFilter);
        shown(a).clearRectangle();
        assertTrue(image(a).getColorFilter() instanceof ColorMatrixColorFilter);
        // The night mode choice must also be kept as "nightMode" in "cordoba_settings".
        assertTrue(a.getSharedPreferences("cordoba_settings", Context.MODE_PRIVATE).getBoolean("nightMode", false));
        // Switching the mode leaves the reader on the same page.
        assertEquals(11, ((QuranViewPager) a.findViewById(R.id.quranViewPager)).getCurrentPage());
    }

    @Test
    public void aPageTheServerLacksShowsTheFailureText() throws Exception {
        // Page 600 is never served, so its download is expected to fail.
        QuranCordobaViewPagerActivity a = open(600).get();
        TextView status = (TextView) shown(a).getMessageStatus();
        until(() -> "File not found".contentEquals(status.getText()));
        assertNull(image(a));
        assertFalse(onDisk(600).exists());
        // The loading panel stays visible to hold the failure text, while no image is shown and no
        // file is left.
        assertEquals(View.VISIBLE, shown(a).getLoadingPanel().getVisibility());
    }

    @Test
    public void aBrokenTranslationDownloadLeavesNoFileAndNoCrash() throws Exception {
        // The place where the reader would store the translation for 14, under external storage.
        File file = new File(Environment.getExternalStorageDirectory(), "emiracle/translate/MTR-Juz_01_014.txt");
        // External storage is reported as mounted so that the task goes ahead with writing the
        // file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        QuranCordobaViewPagerActivity a = open(1).get();
        // Background work now runs at once on the calling thread, so execute has finished when the
        // assertion below runs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        TranslateActivityTest.cutOff(() -> a.new LoadTranslateTask().execute(14));
        assertFalse(file.exists());
    }
}
