/*
 * Drives the main activity's first fragment, a list of juz header rows and surah rows, through its
 * adapter, its toolbar search and its item taps, using Robolectric. The first half reads every row
 * to check the headers' order and the surah count, filters by a query, and taps a match to check
 * the reader's page extra. The second half removes juz 2's pages from disk and serves them,
 * relaunches the activity and taps the juz 2 header. It then expects a progress dialog, a reader
 * at page 22 and the last fetched page on disk.
 */
package com.belbezo.android.alqurancordoba.fragments;

import static com.belbezo.android.alqurancordoba.TestContent.pagesOnDisk;
import static com.belbezo.android.alqurancordoba.TestContent.until;
import static com.belbezo.android.alqurancordoba.activity.PageReaderTest.onDisk;
import static com.belbezo.android.alqurancordoba.activity.PageReaderTest.serve;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.belbezo.android.alqurancordoba.R;
import com.belbezo.android.alqurancordoba.TestContent;
import com.belbezo.android.alqurancordoba.activity.QuranCordobaActivityV2;
import com.belbezo.android.alqurancordoba.activity.QuranCordobaViewPagerActivity;
import com.belbezo.android.alqurancordoba.common.QuranInfo;
import java.util.HashSet;
import java.util.Set;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SurahListFragmentTest {

    /**
     * Runs once before any test of the class; the same TestContent folder is what the static page
     * helpers write to and serve from.
     */
    @BeforeClass
    public static void server() {
        TestContent.folder();
    }

    /**
     * Fails with a ClassCastException if the id names something other than a TextView, and with a
     * NullPointerException if the row lacks it.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void indexListsEveryJuzAndSurahFiltersAndATapOpensTheReaderAtTheRowsPage() throws Exception {
        // Juz 1 is put on disk so its surah rows open the reader straight away, unlike the juz 2
        // header tapped later.
        pagesOnDisk(1, 22); // juz 1
        ActivityController<QuranCordobaActivityV2> first = Robolectric.buildActivity(QuranCordobaActivityV2.class).setup();
        AppCompatActivity main = first.get();
        // Drains the main looper so the fragment is attached and its list filled before the
        // adapter is read.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment tab = main.getSupportFragmentManager().getFragments().get(0);
        assertTrue(tab instanceof SurahListFragment);
        ListView list = tab.getView().findViewById(R.id.surah_listview);

        // Both sides are upper-cased below, so the mixed case checks that matching ignores case.
        String query = "bAQara"; // Al-Baqarah, in the rows of juz 1, 2 and 3
        int juz = 0, matches = 0;
        Set<String> surahs = new HashSet<>();
        // A row with an empty text2 is a juz header, and its text1 must read the title plus a
        // running count, so the headers must come in order 1 to 30. Other rows are surahs, keyed
        // by text1 in a set so that a surah listed under several juz counts once.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (text(row, R.id.text2).isEmpty()) {
                juz++;
                assertEquals(QuranInfo.getJuzTitle() + " " + juz, text(row, R.id.text1));
            } else {
                surahs.add(text(row, R.id.text1));
                matches += text(row, R.id.text2).toUpperCase().contains(query.toUpperCase()) ? 1 : 0;
            }
        }
        // The full list has 166 rows (checked below): 30 headers plus 136 surah rows, so 22 surah
        // rows repeat a surah already listed under an earlier juz.
        assertEquals(30, juz);
        assertEquals(114, surahs.size());
        // Row 0 is the juz 1 header, row 1 the first surah and row 2 the second; getSuraName takes
        // index 1 for it, and text4's "2" is the page the later tap opens.
        View baqarah = list.getAdapter().getView(2, null, list);
        assertEquals("2", text(baqarah, R.id.text1));
        assertEquals(QuranInfo.getSuraName(1), text(baqarah, R.id.text2));
        assertEquals("Madaniyyah", text(baqarah, R.id.text3));
        assertEquals("2", text(baqarah, R.id.text4));
        assertEquals("Makiyyah", text(list.getAdapter().getView(1, null, list), R.id.text3));

        MenuItem search = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search);
        // The SearchView only exists once the action view is expanded; setQuery with submit false
        // filters on the text change alone.
        search.expandActionView();
        SearchView view = (SearchView) search.getActionView();
        view.setQuery(query, false);
        assertEquals(3, matches);
        // The filter drops every header and keeps one match per juz 1, 2 and 3, and it may finish
        // after setQuery returns, hence the polling.
        until(() -> list.getAdapter().getCount() == 3);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent reader = shadowOf(main).getNextStartedActivity();
        assertEquals(QuranCordobaViewPagerActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(2, reader.getIntExtra("page", 0));
        // Clearing the query must bring back all 166 rows, headers included.
        view.setQuery("", false);
        until(() -> list.getAdapter().getCount() == 166);

        // Back, then the main screen again: a tap on the "Juz 2" row (not on disk) downloads it with progress, then opens the reader
        for (int p = 22; p < 42; p++) {
            // Each juz 2 page leaves the disk and is served instead, so the header tap below has
            // to fetch it.
            onDisk(p).delete();
            serve(p, 40, 60);
        }
        main.onBackPressed();
        // The first activity is fully torn down, so the relaunched one is the only one the shadows
        // record.
        first.pause().stop().destroy();
        AppCompatActivity again = Robolectric.buildActivity(QuranCordobaActivityV2.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list2 = again.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.surah_listview);
        int juz2 = 0;
        // Walks the rows to the juz 2 header; with no such row, getView runs past the end and
        // throws.
        while (!text(list2.getAdapter().getView(juz2, null, list2), R.id.text1).equals(QuranInfo.getJuzTitle() + " 2")) {
            juz2++;
        }
        list2.performItemClick(list2.getAdapter().getView(juz2, null, list2), juz2, 0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
        // peekNextStartedActivity leaves the intent queued, so the next line still reads it.
        until(() -> shadowOf(again).peekNextStartedActivity() != null);
        // Juz 2 starts at page 22, the first page removed and served above; page 41 is the last
        // one fetched by the loop.
        assertEquals(22, shadowOf(again).getNextStartedActivity().getIntExtra("page", 0));
        assertTrue(onDisk(41).isFile());
    }
}
