/*
 * Checks that the reader's bookmarks menu item starts the bookmarks screen for a result with
 * request code 3, and that the screen's answer moves the reader. Each test first writes the older
 * bookmark list into the "cordoba_settings" preferences. It then opens TafsirViewFlipsActivity at
 * a page and waits until its first load shows that page. Next it builds BookmarksActivity from the
 * captured intent and hands that activity's result code and data back to the reader through the
 * Robolectric shadow. One test taps the second of two bookmarks and expects page 300; the other
 * leaves an empty list with back and expects the page unchanged.
 */
package com.belbezo.android.alqurancordoba.activity;

import static com.belbezo.android.alqurancordoba.TestContent.pagesOnDisk;
import static com.belbezo.android.alqurancordoba.TestContent.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import com.belbezo.android.alqurancordoba.R;
import com.belbezo.android.alqurancordoba.TestContent;
import com.belbezo.android.alqurancordoba.common.QuranInfo;
import com.belbezo.android.alqurancordoba.manager.BookmarksManagerImpl;
import com.belbezo.android.alqurancordoba.view.TafsirViewFlips;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** J21: the bookmarks screen, asked for by a reader's menu item (request 3). */
@RunWith(RobolectricTestRunner.class)
public class BookmarksActivityTest {

    @BeforeClass
    public static void server() {
        // Runs once, before any test of the class, so every test reads from the same prepared
        // content.
        TestContent.folder();
    }

    /** The older bookmark list (prefs "bookmarks") with these pages, loaded. */
    static void bookmarks(String pages) {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("cordoba_settings", Context.MODE_PRIVATE);
        // The manager is loaded only after the write, so it reads this test's list and not one
        // left by an earlier test.
        prefs.edit().putString("bookmarks", pages).commit();
        BookmarksManagerImpl.load(prefs);
    }

    private static int shownPage(Activity reader) {
        // The page comes from the flip view itself, not from the intent, so it reflects any jump
        // made after creation.
        return ((TafsirViewFlips) reader.findViewById(R.id.quranViewFlips)).getCurrentPage();
    }

    /** The tafsir reader at the page, once its first load has placed it there. */
    private static Activity reader(int page) {
        Activity reader = Robolectric.buildActivity(TafsirViewFlipsActivity.class, new Intent().putExtra("page", page)).setup().get();
        // Without this wait, later assertions could read the view before its first load has placed
        // it on the requested page.
        until(() -> shownPage(reader) == page);
        return reader;
    }

    private static IntentForResult askBookmarks(Activity reader) {
        shadowOf(reader).clickMenuItem(R.id.menu_item_bookmarks);
        // The click records the started intent instead of running it; this returns that record and
        // consumes it.
        IntentForResult asked = shadowOf(reader).getNextStartedActivityForResult();
        assertEquals(BookmarksActivity.class.getName(), asked.intent.getComponent().getClassName());
        assertEquals(3, asked.requestCode);
        return asked;
    }

    private static void answer(Activity reader, IntentForResult asked, Activity bookmarks) {
        // The original request intent is passed back so the shadow can match the result to request
        // code 3 and call the reader's onActivityResult.
        shadowOf(reader).receiveResult(asked.intent, shadowOf(bookmarks).getResultCode(), shadowOf(bookmarks).getResultIntent());
    }

    @Test
    public void aTappedBookmarkTakesTheReaderThatAskedToItsPage() throws Exception {
        bookmarks("50,300");
        pagesOnDisk(282, 302); // juz 15 on disk: the jump goes through at once
        Activity reader = reader(1);
        IntentForResult asked = askBookmarks(reader);
        BookmarksActivity bookmarks = Robolectric.buildActivity(BookmarksActivity.class, asked.intent).setup().get();
        ListView list = bookmarks.findViewById(R.id.bookmarks_listview);
        assertEquals(2, list.getAdapter().getCount());
        // The list keeps the stored order: with "50,300", item 0 is page 50 and item 1 is page
        // 300, labelled with that page's sura name.
        assertEquals("Page 300 - " + QuranInfo.getSuraNameFromPage(300), list.getAdapter().getItem(1));
        // The click passes position 1 and id 1, both pointing at the page-300 row.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertTrue(bookmarks.isFinishing());
        answer(reader, asked, bookmarks);
        assertEquals(300, shownPage(reader));
    }

    @Test
    public void withNoBookmarksItSaysSoAndLeavingMovesNothing() throws Exception {
        // An empty string stores no pages, so the screen shows its empty message instead of the
        // list.
        bookmarks("");
        Activity reader = reader(7);
        IntentForResult asked = askBookmarks(reader);
        BookmarksActivity bookmarks = Robolectric.buildActivity(BookmarksActivity.class, asked.intent).setup().get();
        assertEquals(View.VISIBLE, bookmarks.findViewById(R.id.bookmarks_empty).getVisibility());
        assertEquals(View.GONE, bookmarks.findViewById(R.id.bookmarks_listview).getVisibility());
        // Leaving with back sets no page result, so the reader must stay on page 7 once the result
        // is delivered.
        bookmarks.onBackPressed();
        assertTrue(bookmarks.isFinishing());
        answer(reader, asked, bookmarks);
        assertEquals(7, shownPage(reader));
    }
}
