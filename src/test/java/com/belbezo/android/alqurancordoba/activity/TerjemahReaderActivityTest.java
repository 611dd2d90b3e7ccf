/*
 * Tests the translation reader, a ViewPager whose item is 604 minus the page (page 1 is item 603,
 * page 22 is item 582), each item a fragment holding a ListView of ayah and translation rows. The
 * action bar shows surah, page and juz, and follows the pager. Pages come from JSON put under
 * terjemah/terjemah_en and are kept in a cache file after the first fetch. The start page comes
 * from the "page" extra, else the stored "last-opening-page", else page 1.
 */
package com.belbezo.android.alqurancordoba.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.belbezo.android.alqurancordoba.R;
import com.belbezo.android.alqurancordoba.TestContent;
import com.belbezo.android.alqurancordoba.common.AlquranCordobaSettings;
import java.io.File;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TerjemahReaderActivityTest {

    @BeforeClass
    public static void server() {
        TestContent.folder();
    }

    private static AppCompatActivity open(Intent intent) {
        return Robolectric.buildActivity(TerjemahReaderActivity.class, intent).setup().get();
    }

    /** The list of the page at the pager's current item, once its load has ended (bounded wait). */
    private static ListView list(AppCompatActivity reader) throws InterruptedException {
        ViewPager pager = reader.findViewById(R.id.pager);
        // FragmentPagerAdapter tags each fragment "android:switcher:<pager id>:<item>", which is
        // how the current page's fragment is found; its quran_imageview id is a ListView here.
        ListView list = reader.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + pager.getCurrentItem())
                .getView().findViewById(R.id.quran_imageview);
        // Idles the main looper and sleeps up to 60 times 50 ms, about 3 s, so background loads
        // finish and post their adapter; the list is returned even if the adapter is still null,
        // which the missing-page check relies on.
        for (int i = 0; i < 60 && list.getAdapter() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return list;
    }

    private static String row(ListView list, int position) {
        // Builds a fresh row view from the adapter rather than reading a laid-out child, so rows
        // can be read without layout; the two texts are joined with a space, as in "283 first".
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.ayah_textview)).getText() + " "
                + ((TextView) row.findViewById(R.id.terjemah_textview)).getText();
    }

    private static String bar(AppCompatActivity reader) {
        ActionBar bar = reader.getSupportActionBar();
        return bar.getTitle() + " / " + bar.getSubtitle();
    }

    @Test
    public void translateMenuItemListsThePageAyahsAndSwipingMovesTheToolbar() throws Exception {
        TestContent.put("terjemah/terjemah_en/DQ_049.json",
                "{\"data\":[{\"ayah\":283,\"terjemah\":\"first\"},{\"ayah\":284,\"terjemah\":\"second\"}]}".getBytes("UTF-8"));
        Activity quran = Robolectric.buildActivity(QuranCordobaViewPagerActivity.class,
                new Intent().putExtra("page", 49)).setup().get();
        shadowOf(quran).clickMenuItem(R.id.translate2);
        Intent next = shadowOf(quran).getNextStartedActivity();
        assertEquals(TerjemahReaderActivity.class.getName(), next.getComponent().getClassName());
        AppCompatActivity reader = open(next);
        assertEquals("Translation Al-Baqarah / Page 49, Juz 3", bar(reader));
        ListView list = list(reader);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("283 first", row(list, 0));
        assertEquals("284 second", row(list, 1));

        ((ViewPager) reader.findViewById(R.id.pager)).setCurrentItem(604 - 50);
        // Item 604 - 50 = 554 is page 50, and the bar must switch to the new surah.
        assertEquals("Ali 'Imran / Page 50, Juz 3", bar(reader));
    }

    @Test
    public void withoutPageExtraOpensTheLastOpeningPageElsePageOne() {
        AppCompatActivity reader = open(new Intent());
        assertEquals(603, ((ViewPager) reader.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("Translation Al-Fatihah / Page 1, Juz 1", bar(reader));

        AlquranCordobaSettings.getPrefs(RuntimeEnvironment.getApplication()).edit().putInt("last-opening-page", 22).commit();
        reader = open(new Intent());
        assertEquals(604 - 22, ((ViewPager) reader.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("Translation Al-Baqarah / Page 22, Juz 2", bar(reader));
    }

    @Test
    public void pageIsReadFromItsCacheFileTheSecondTimeAndAMissingPageLeavesAnEmptyList() throws Exception {
        File served = TestContent.put("terjemah/terjemah_en/DQ_300.json",
                "{\"data\":[{\"ayah\":1,\"terjemah\":\"cached\"}]}".getBytes("UTF-8"));
        assertEquals("1 cached", row(list(open(new Intent().putExtra("page", 300))), 0));
        // Deleting the file put for page 300 leaves only the reader's own cache, so the second
        // open must read from there.
        served.delete();
        assertEquals("1 cached", row(list(open(new Intent().putExtra("page", 300))), 0));

        // Page 301 was never put, so even after the full wait its list has no adapter.
        assertNull(list(open(new Intent().putExtra("page", 301))).getAdapter());
    }

    @Test
    public void aReaderRestoredFromSavedStateListsTheSamePage() throws Exception {
        TestContent.put("terjemah/terjemah_en/DQ_302.json", "{\"data\":[{\"ayah\":5,\"terjemah\":\"kept\"}]}".getBytes("UTF-8"));
        Intent intent = new Intent().putExtra("page", 302);
        ActivityController<TerjemahReaderActivity> first = Robolectric.buildActivity(TerjemahReaderActivity.class, intent).setup();
        Bundle saved = new Bundle();
        // The bundle is filled before the first reader is destroyed and is then passed to setup,
        // so the second reader starts from saved state.
        first.saveInstanceState(saved).pause().stop().destroy(); // as when the process is killed in the background
        assertEquals("5 kept", row(list(Robolectric.buildActivity(TerjemahReaderActivity.class, intent).setup(saved).get()), 0));
    }
}
