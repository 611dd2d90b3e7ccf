/*
 * Checks bookmarking the shown page in the view-pager reader, opened at page 5 through
 * PageReaderTest.open. Clicking the bookmark icon saves a Bookmark with a creation time, and the
 * toolbar's bookmark item toggles the same bookmark. The icon and the menu item must both follow
 * its state, compared by the drawable resource each was created from. The second test checks that
 * a bookmark saved by one reader shows in a new one and that the icon follows pager moves.
 */
package com.belbezo.android.alqurancordoba.activity;

import static com.belbezo.android.alqurancordoba.activity.PageReaderTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.widget.ImageView;
import com.belbezo.android.alqurancordoba.R;
import com.belbezo.android.alqurancordoba.TestContent;
import com.belbezo.android.alqurancordoba.business.Bookmark;
import com.belbezo.android.alqurancordoba.manager.BookmarkManager;
import com.belbezo.android.alqurancordoba.view.QuranViewPager;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J9: bookmarking the shown page from the reader's bookmark icon and its menu item. */
@RunWith(RobolectricTestRunner.class)
public class PageBookmarkTest {

    @BeforeClass
    public static void server() {
        TestContent.folder();
    }

    private static int res(Drawable d) {
        // Drawables are compared by the resource id the shadow recorded, since the drawable
        // objects themselves differ.
        return shadowOf(d).getCreatedFromResId();
    }

    @Test
    public void theIconAndTheMenuItemAddAndRemoveThePagesBookmark() {
        QuranCordobaViewPagerActivity a = open(5).get();
        ImageView icon = a.findViewById(R.id.bookmark_view);
        // A separate BookmarkManager reads the same store, so it sees what the activity wrote.
        BookmarkManager bookmarks = new BookmarkManager(a);
        assertEquals(R.drawable.ic_book_white_36dp, res(icon.getDrawable()));

        icon.performClick();
        Bookmark saved = bookmarks.getBookmarkByPage(5);
        assertNotNull(saved.getCreatedOn());
        assertEquals(R.drawable.ic_book_orange_36dp, res(icon.getDrawable()));
        // After one save the list has exactly one entry, found at key 0, holding page 5.
        SparseArray<Bookmark> listed = bookmarks.findAllBookmarked();
        assertEquals(1, listed.size());
        assertEquals(5, listed.get(0).getPage().intValue());

        Toolbar toolbar = a.findViewById(R.id.toolbar);
        // Runs the menu item as if it were selected; with the page already bookmarked this removes
        // it, and both icons switch back.
        toolbar.getMenu().performIdentifierAction(R.id.menuIconBookmark, 0);
        assertNull(bookmarks.getBookmarkByPage(5));
        assertEquals(R.drawable.ic_bookmark_disable, res(toolbar.getMenu().findItem(R.id.menuIconBookmark).getIcon()));
        assertEquals(R.drawable.ic_book_white_36dp, res(icon.getDrawable()));

        // A second use of the item adds the bookmark again, so the item toggles rather than only
        // removing.
        toolbar.getMenu().performIdentifierAction(R.id.menuIconBookmark, 0);
        assertNotNull(bookmarks.getBookmarkByPage(5));
        assertEquals(R.drawable.bookmarks, res(toolbar.getMenu().findItem(R.id.menuIconBookmark).getIcon()));
        assertEquals(R.drawable.ic_book_orange_36dp, res(icon.getDrawable()));
    }

    @Test
    public void theIconShowsTheStateOfEachPage() {
        QuranCordobaViewPagerActivity first = open(5).get();
        // The bookmark saved here outlives this activity, so the next reader opened at page 5
        // starts with the orange icon.
        first.findViewById(R.id.bookmark_view).performClick();

        QuranCordobaViewPagerActivity a = open(5).get();
        ImageView icon = a.findViewById(R.id.bookmark_view);
        assertEquals(R.drawable.ic_book_orange_36dp, res(icon.getDrawable()));
        QuranViewPager pager = a.findViewById(R.id.quranViewPager);
        // Moving one item shows a page without a bookmark, and moving back must restore the orange
        // icon.
        pager.setCurrentItem(pager.getCurrentItem() - 1);
        assertEquals(R.drawable.ic_book_white_36dp, res(icon.getDrawable()));
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        assertEquals(R.drawable.ic_book_orange_36dp, res(icon.getDrawable()));
    }
}
