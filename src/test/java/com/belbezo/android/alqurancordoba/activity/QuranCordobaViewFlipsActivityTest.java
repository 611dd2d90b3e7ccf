/*
 * Tests the page-flip reader activity with served coloured page images under Robolectric. Tests
 * open the activity at a page and wait on the static viewFlips view, whose child bitmaps and the
 * action bar subtitle show which page is loaded. They cover flipping, bookmarking from the button
 * and the menu, starting the translation, the views coming back after stop and restart, murottal
 * playback with its overlay, opening at the last page, and fetching a translation under an Arabic
 * default locale. Each test starts from CurlActivityTest.prepare(), and the content folder is
 * prepared once for the class.
 */
package com.belbezo.android.alqurancordoba.activity;

import static com.belbezo.android.alqurancordoba.TestContent.until;
import static com.belbezo.android.alqurancordoba.activity.CurlActivityTest.png;
import static com.belbezo.android.alqurancordoba.activity.CurlActivityTest.recitation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import com.belbezo.android.alqurancordoba.R;
import com.belbezo.android.alqurancordoba.TestContent;
import com.belbezo.android.alqurancordoba.common.QuranInfo;
import com.belbezo.android.alqurancordoba.manager.BookmarksManagerImpl;
import com.belbezo.android.alqurancordoba.manager.TajwitManagerImpl;
import com.belbezo.android.alqurancordoba.utils.QuranUtils;
import com.belbezo.android.alqurancordoba.view.QuranCordobaViewFlips;
import java.io.File;
import java.util.Locale;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QuranCordobaViewFlipsActivityTest {

    @BeforeClass
    public static void server() {
        TestContent.folder();
    }

    @Before
    public void reset() {
        // Runs before every test, so no test starts from the state an earlier one left.
        CurlActivityTest.prepare();
    }

    private static int bookmarkIcon(QuranCordobaViewFlips flips) {
        // Returns the resource id the bookmark icon was created from, so it can be compared with
        // R.drawable constants.
        return shadowOf(flips.getBookmarkIcon().getIcon()).getCreatedFromResId();
    }

    @Test
    public void pagesFlipAndThePopupMenuAndMurottalWork() throws Exception {
        for (int p = 3; p <= 6; p++) {
            // Pages 3 to 6 each get a different colour, 0x0000FF plus the page number.
            TestContent.put("img/" + QuranUtils.getFormatFileName(p, null), png(0x0000FF + p));
        }
        // Only page 4 gets a recitation, and that is the page the murottal part at the end plays.
        recitation(4, QuranInfo.getFirstAyahFromPage(4) + ":1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuranCordobaViewFlipsActivity.class).putExtra("page", 5);
        ActivityController<QuranCordobaViewFlipsActivity> controller = Robolectric.buildActivity(QuranCordobaViewFlipsActivity.class, intent).setup();
        QuranCordobaViewFlipsActivity activity = controller.get();
        QuranCordobaViewFlips flips = QuranCordobaViewFlipsActivity.viewFlips;
        // Children are held in reverse page order, index = 604 - page: page 5 is child 599, page 4
        // is 600, page 3 is 601, and page 604 is child 0. The subtitle carries four leading
        // spaces.
        until(() -> flips.getChildAt(599).getBitmap() != null && "    Page 5".equals(activity.getSupportActionBar().getSubtitle()));
        assertEquals(5, flips.getCurrentPage());
        assertEquals(QuranInfo.getTitleActionBar(5), activity.getSupportActionBar().getTitle().toString());

        // Snapping to child 600 shows page 4.
        flips.snapToScreen(600);
        until(() -> "    Page 4".equals(activity.getSupportActionBar().getSubtitle()) && flips.getChildAt(600).getBitmap() != null);
        assertEquals(QuranInfo.getTitleActionBar(4), activity.getSupportActionBar().getTitle().toString());

        activity.findViewById(R.id.jumpToButton).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof QuranJumpDialog3);
        // building the menu only shows whether the page is bookmarked
        assertTrue(BookmarksManagerImpl.getInstance().getBookmarks().isEmpty());
        // Before any bookmark exists the menu shows the disabled icon.
        assertEquals(R.drawable.ic_bookmark_disable, bookmarkIcon(flips));
        activity.findViewById(R.id.buttonBookmark).performClick();
        // The bookmark button adds the page now shown, 4, and the menu item below removes it again
        // with a toast.
        assertTrue(BookmarksManagerImpl.instance.contains(4));
        assertEquals(R.drawable.bookmarks, bookmarkIcon(flips));
        shadowOf(activity).clickMenuItem(R.id.menuIconBookmark);
        assertFalse(BookmarksManagerImpl.instance.contains(4));
        assertEquals("Remove " + QuranInfo.getPageTitleNoPrefix(4), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_bookmark_disable, bookmarkIcon(flips));

        activity.findViewById(R.id.buttonTranslate).performClick();
        Intent translate = shadowOf(activity).getNextStartedActivity();
        assertEquals(TranslateActivity.class.getName(), translate.getComponent().getClassName());
        // The translation screen is opened for page 4, the page being shown.
        assertEquals(4, translate.getIntExtra("page", 0));
        // back from the translation, the page views that were let go are there again
        until(() -> flips.getChildAt(601).getBitmap() != null);
        // Runs the full pause, stop, save state, restart and resume sequence, as when coming back
        // from another screen.
        controller.pause().stop().saveInstanceState(new Bundle()).restart().resume();
        // All 604 pages have a child view again, and page 4's bitmap is reloaded.
        until(() -> flips.getChildCount() == 604 && flips.getChildAt(600).getBitmap() != null);
        assertEquals(4, flips.getCurrentPage());

        // the murottal panel plays the page shown and draws the ayah's block over it
        TajwitManagerImpl tajwit = CurlActivityTest.tajwit(activity);
        View overlay = flips.getDrawingTool();
        assertNotNull(overlay);
        // The overlay is hidden first, so its being VISIBLE after play shows that playback turned
        // it on.
        overlay.setVisibility(View.GONE);
        activity.findViewById(R.id.button_murottal_control).performClick();
        until(tajwit::isPlaying);
        assertEquals(4, tajwit.getPage());
        assertEquals(View.VISIBLE, overlay.getVisibility());
    }

    @Test
    public void openedAtTheLastPageShowsItAndLoadsItsNeighbour() throws Exception {
        // Only the last page and its neighbour are served.
        TestContent.put("img/" + QuranUtils.getFormatFileName(604, null), png(0x0000FF));
        TestContent.put("img/" + QuranUtils.getFormatFileName(603, null), png(0x0000FE));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuranCordobaViewFlipsActivity.class).putExtra("page", 604);
        QuranCordobaViewFlipsActivity activity = Robolectric.buildActivity(QuranCordobaViewFlipsActivity.class, intent).setup().get();
        QuranCordobaViewFlips flips = QuranCordobaViewFlipsActivity.viewFlips;
        // Page 603 is child 1, so its bitmap appearing shows that the neighbour was loaded.
        until(() -> "    Page 604".equals(activity.getSupportActionBar().getSubtitle()) && flips.getChildAt(1).getBitmap() != null);
        // Child 0 holds page 604, the page the activity opened at.
        assertTrue(flips.getChildAt(0).isActive());
    }

    @Test
    public void translationIsFetchedUnderANativeDigitLocaleAndABrokenDownloadLeavesNoFile() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "emiracle/translate");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The translation is served under one path and is expected to be stored under
        // "emiracle/translate" in external storage.
        TestContent.put("android/e-miracle/MTR-Juz_01_012.txt", "first\n".getBytes("UTF-8"));
        QuranCordobaViewFlipsActivity activity = Robolectric.buildActivity(QuranCordobaViewFlipsActivity.class).setup().get();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The Arabic default locale is set only around execute and put back straight away; the
        // file must still be found under the name with digits 012.
        Locale.setDefault(new Locale("ar"));
        activity.new LoadTranslateTask().execute(12);
        Locale.setDefault(Locale.US);
        assertTrue(new File(dir, "MTR-Juz_01_012.txt").isFile());

        // Nothing is served for 13, and the download runs inside cutOff; afterwards no file named
        // 013 may exist.
        TranslateActivityTest.cutOff(() -> activity.new LoadTranslateTask().execute(13));
        assertFalse(new File(dir, "MTR-Juz_01_013.txt").exists());
    }
}
