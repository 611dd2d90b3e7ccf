/*
 * Covers the tajwid helper opened from the reader's menu. Its action bar holds two tabs kept in
 * step with a TabViewFlips, so selecting a tab moves the flips and snapping the flips selects the
 * tab. Once pagesOnDisk has put pages on disk, a row click in the surah list sends the reader that
 * row's page. In the bookmark list a long press must not open a page but ask to remove it, and OK
 * removes the bookmark from both BookmarksManagerImpl and the list.
 */
package com.belbezo.android.alqurancordoba.activity;

import static com.belbezo.android.alqurancordoba.TestContent.pagesOnDisk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import com.belbezo.android.alqurancordoba.R;
import com.belbezo.android.alqurancordoba.TestContent;
import com.belbezo.android.alqurancordoba.manager.BookmarksManagerImpl;
import com.belbezo.android.alqurancordoba.view.TabViewFlips;
import java.time.Duration;
import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J22: the tajwid helper, opened by the reader's menu item "tajwid helper". */
@RunWith(RobolectricTestRunner.class)
public class TajwidHelperActivityTest {

    @BeforeClass
    public static void server() {
        TestContent.folder();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theReaderMenuOpensSurahsAndBookmarksOnTabsAndARowJumpsToItsPage() throws Exception {
        Activity reader = Robolectric.buildActivity(QuranCordobaViewPagerActivity.class, new Intent().putExtra("page", 1)).setup().get();
        shadowOf(reader).clickMenuItem(R.id.tajwid_helper);
        Intent open = shadowOf(reader).getNextStartedActivity();
        assertEquals(TajwidHelperActivity.class.getName(), open.getComponent().getClassName());
        TajwidHelperActivity helper = Robolectric.buildActivity(TajwidHelperActivity.class, open).setup().get();
        idle();

        ActionBar bar = helper.getSupportActionBar();
        assertEquals(2, bar.getTabCount());
        assertEquals("Surah", bar.getTabAt(0).getText());
        assertEquals("Bookmarks", bar.getTabAt(1).getText());
        TabViewFlips flips = helper.findViewById(R.id.centerLayout);
        bar.getTabAt(1).select();
        assertEquals(1, flips.getCurrentScreen());
        flips.snapToScreen(0);
        assertEquals(0, bar.getSelectedNavigationIndex());

        // juz 1 on disk: the jump to Al-Baqarah (row 2: juz 1, Al-Fatihah, Al-Baqarah) goes through at once
        pagesOnDisk(1, 22);
        ListView surahs = helper.findViewById(R.id.listSurah);
        assertEquals(166, surahs.getAdapter().getCount());
        // Position 2 is passed as both the clicked position and the id; the jump must carry page 2
        // in its "page" extra.
        surahs.performItemClick(surahs.getAdapter().getView(2, null, surahs), 2, 2);
        Intent jump = shadowOf(helper).getNextStartedActivity();
        assertEquals(QuranCordobaViewPagerActivity.class.getName(), jump.getComponent().getClassName());
        assertEquals(2, jump.getIntExtra("page", 0));
    }

    @Test
    public void aLongPressOnABookmarkOnlyAsksAndOkRemovesIt() throws Exception {
        BookmarksActivityTest.bookmarks("50,300");
        pagesOnDisk(42, 62); // juz 3
        TajwidHelperActivity helper = Robolectric.buildActivity(TajwidHelperActivity.class).setup().get();
        idle();
        helper.getSupportActionBar().getTabAt(1).select();
        // Advances the clock one second after picking the bookmark tab so the list loads and lays
        // out its rows; getChildCount counts laid-out rows, here one per bookmark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ListView list = helper.findViewById(R.id.listBookmark2);
        assertEquals(2, list.getChildCount());

        View row = list.getChildAt(0);
        float x = row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        // Presses at the centre of the first row in list coordinates and holds for the long-press
        // timeout plus 200 ms of looper time so the long-press callback fires, then lifts; the
        // null check below proves the up event did not also start the reader.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        assertNull(shadowOf(helper).getNextStartedActivity());

        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(helper.getString(R.string.menu_bookmarks_remove), shadowOf(ask).getTitle().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Only 300 remains, so the first row was the bookmark for page 50, and the adapter drops
        // to one row.
        assertEquals(Arrays.asList(300), BookmarksManagerImpl.getInstance().getBookmarks());
        assertEquals(1, list.getAdapter().getCount());
    }
}
