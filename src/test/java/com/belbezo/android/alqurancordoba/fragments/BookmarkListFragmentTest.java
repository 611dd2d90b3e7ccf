/*
 * Tests the bookmarks tab of the main screen: the last-read page header, the bookmark list,
 * tapping a row to open its page, swiping a row open to trash it, the clear button with its
 * confirm dialog, and the one-time move of comma-separated bookmarks from preferences into the
 * database. Bookmarks are seeded through BookmarkManager before the activity is built, and
 * stored() reads them back as page numbers. Rows exist only after the ListView is measured and
 * laid out. So row() idles the looper, to apply pending adapter changes, and then forces a 480x800
 * layout on every call.
 */
package com.belbezo.android.alqurancordoba.fragments;

import static com.belbezo.android.alqurancordoba.TestContent.pagesOnDisk;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.belbezo.android.alqurancordoba.R;
import com.belbezo.android.alqurancordoba.TestContent;
import com.belbezo.android.alqurancordoba.activity.QuranCordobaActivityV2;
import com.belbezo.android.alqurancordoba.business.Bookmark;
import com.belbezo.android.alqurancordoba.common.QuranInfo;
import com.belbezo.android.alqurancordoba.manager.BookmarkManager;
import com.daimajia.swipe.SwipeLayout;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BookmarkListFragmentTest {

    private Context app;
    private SharedPreferences prefs;
    private AppCompatActivity main;
    private View tab;
    private ListView list;

    @BeforeClass
    public static void server() {
        TestContent.folder();
    }

    @Before
    public void juzOneOnDisk() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("cordoba_settings", 0);
        // Pages 1 to 21 are on disk before each test, so opening a bookmarked page in juz 1 needs
        // no download.
        pagesOnDisk(1, 22);
    }

    private void bookmark(int... pages) {
        // Each page given becomes one saved Bookmark; no duplicate check is made here.
        for (int page : pages) {
            Bookmark b = new Bookmark();
            b.setPage(page);
            new BookmarkManager(app).saveEntity(b);
        }
    }

    /**
     * Returns pages in the order the SparseArray from findAllBookmarked holds them, which the
     * asserts compare against ascending lists such as [3, 9, 12].
     */
    private List<Integer> stored() {
        SparseArray<Bookmark> all = new BookmarkManager(app).findAllBookmarked();
        List<Integer> pages = new ArrayList<>();
        for (int i = 0; i < all.size(); i++) {
            pages.add(all.valueAt(i).getPage());
        }
        return pages;
    }

    private void open() {
        main = Robolectric.buildActivity(QuranCordobaActivityV2.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The second fragment in the manager is the bookmark tab, and its ListView reuses the
        // surah_listview id.
        tab = main.getSupportFragmentManager().getFragments().get(1).getView();
        list = tab.findViewById(R.id.surah_listview);
    }

    private View row(int position) {
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // getChildAt counts only laid-out children, so position equals adapter position only while
        // the list is not scrolled.
        return list.getChildAt(position);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private void tapAndTrash(int position, int expectedPage) {
        // A tap starts the page reader with the bookmark's page in the "page" extra.
        list.performItemClick(row(position), position, position);
        assertEquals(expectedPage, shadowOf(main).getNextStartedActivity().getIntExtra("page", 0));
        ((SwipeLayout) row(position).findViewById(R.id.swipe)).open();
        // The trash button is pressed only after the SwipeLayout has been opened. Each row() call
        // lays the list out again.
        row(position).findViewById(R.id.trash).performClick();
    }

    @Test
    public void tabShowsLastPageAndBookmarksThatTrashClearAndTapsAct() {
        // A fixed timestamp makes the formatted date in the header predictable.
        long read = 1700000000000L;
        prefs.edit().putInt("last-reading-page", 50).putLong("last-date-reading-page", read).commit();
        bookmark(2, 7);
        open();
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy - hh:mm");
        assertEquals("Page 50 - " + QuranInfo.getSuraNameFromPage(50), text(tab, R.id.bookmak_current_page_row2));
        assertEquals(sdf.format(new Date(read)), text(tab, R.id.bookmak_current_page_desc));
        assertEquals(2, list.getAdapter().getCount());
        View first = row(0);
        assertEquals("Page 2 - " + QuranInfo.getSuraNameFromPage(2), text(first, R.id.namasurat));
        assertEquals("2", text(first, R.id.page));
        assertEquals(sdf.format(new BookmarkManager(app).getBookmarkByPage(2).getCreatedOn()), text(first, R.id.ketSurat));

        // The second row is page 7; after it is trashed, only page 2 remains.
        tapAndTrash(1, 7);
        assertEquals(List.of(2), stored());

        tab.findViewById(R.id.clear_button).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button cancels the clear, so the bookmarks remain.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(2), stored());
        tab.findViewById(R.id.clear_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button confirms the clear, so both the database and the adapter are empty.
        assertEquals(List.of(), stored());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void afterATrashTheRowsMoveUpAndAReusedRowActsOnItsNewBookmark() {
        bookmark(2, 3, 4);
        open();
        // Trashing row 0 (page 2) moves pages 3 and 4 up one row.
        tapAndTrash(0, 2);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("3", text(row(0), R.id.page));
        assertEquals("4", text(row(1), R.id.page));
        // Row 0 now opens page 3, not the removed page 2, and trashing it deletes 3.
        tapAndTrash(0, 3);
        assertEquals(List.of(4), stored());
        assertEquals("4", text(row(0), R.id.page));
    }

    @Test
    public void olderBookmarksMoveIntoTheDatabaseOnceWithoutDuplicates() {
        // A last page of -1 makes the header show page 1. "3,9" is the older comma-separated
        // bookmark store.
        prefs.edit().putInt("last-reading-page", -1).putString("bookmarks", "3,9").commit();
        open();
        assertEquals("Page 1 - " + QuranInfo.getSuraNameFromPage(1), text(tab, R.id.bookmak_current_page_row2));
        assertEquals(List.of(3, 9), stored());
        // The preference is emptied after the move, so the same pages are not imported again.
        assertEquals("", prefs.getString("bookmarks", null));
        assertEquals(2, list.getAdapter().getCount());

        // Page 9 is already stored and 12 appears twice; only one 12 is added, giving 3, 9, 12.
        prefs.edit().putString("bookmarks", "9,12,12").commit();
        open();
        assertEquals(List.of(3, 9, 12), stored());
    }
}
