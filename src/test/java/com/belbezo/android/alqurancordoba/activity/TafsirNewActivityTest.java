/*
 * Checks the tafsir screen reached from the reader's menu: it lists the page's text lines, saves
 * the fetched page in the tafsir directory, and retitles itself as the flips move. Flip child and
 * screen indexes are 604 minus the page, so page 5 is child 599 and page 6 is child 598. It reuses
 * rows, cutOff and leaveBeforeLoad from TranslateActivityTest for reading lists, interrupted
 * downloads and early exits.
 */
package com.belbezo.android.alqurancordoba.activity;

import static com.belbezo.android.alqurancordoba.TestContent.network;
import static com.belbezo.android.alqurancordoba.activity.TranslateActivityTest.cutOff;
import static com.belbezo.android.alqurancordoba.activity.TranslateActivityTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import com.belbezo.android.alqurancordoba.R;
import com.belbezo.android.alqurancordoba.TestContent;
import com.belbezo.android.alqurancordoba.utils.QuranUtils;
import com.belbezo.android.alqurancordoba.view.TafsirNewView;
import com.belbezo.android.alqurancordoba.view.TafsirNewViewFlips;
import java.io.File;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TafsirNewActivityTest {

    @BeforeClass
    public static void server() {
        TestContent.folder();
    }

    private static TafsirNewActivity open(Intent intent) {
        return Robolectric.buildActivity(TafsirNewActivity.class, intent).setup().get();
    }

    @Test
    public void tafsirMenuItemShowsThePageTafsirAndFlipsToTheNextPage() throws Exception {
        TestContent.put("tafsir_new/CRD-Juz_01_005.txt", "tafsir a\ntafsir b\n".getBytes("UTF-8"));
        TestContent.put("tafsir_new/CRD-Juz_01_006.txt", "tafsir c\n".getBytes("UTF-8"));
        Activity quran = Robolectric.buildActivity(QuranCordobaViewPagerActivity.class,
                new Intent().putExtra("page", 5)).setup().get();
        shadowOf(quran).clickMenuItem(R.id.menu_item_tafsir);
        Intent next = shadowOf(quran).getNextStartedActivity();
        assertEquals(TafsirNewActivity.class.getName(), next.getComponent().getClassName());
        TafsirNewActivity activity = open(next);
        TafsirNewViewFlips flips = activity.getViewFlips();
        // The text "tafsir a\ntafsir b\n" becomes two rows, which rows joins as "tafsir a|tafsir
        // b".
        assertEquals("tafsir a|tafsir b", rows(flips.getChildAt(604 - 5)));
        assertEquals(604 - 5, flips.getCurrentScreen());
        assertEquals("Tafsir Al-Baqarah, Page 5", activity.getTitle().toString());
        assertTrue(new File(QuranUtils.getTafsirNewDirectory(), "CRD-Juz_01_005.txt").isFile());

        // Snapping to page 6's index must both load that page's text and change the title to page
        // 6.
        flips.snapToScreen(604 - 6);
        assertEquals("tafsir c", rows(flips.getChildAt(604 - 6)));
        assertEquals("Tafsir Al-Baqarah, Page 6", activity.getTitle().toString());
    }

    @Test
    public void offlineOrMissingPageShowsTheMessageAndAnEmptyList() throws Exception {
        // Page 320 was never put, so its list must end with an empty adapter rather than an error.
        assertEquals("", rows(open(new Intent().putExtra("page", 320)).getViewFlips().getChildAt(604 - 320)));
        TestContent.put("tafsir_new/CRD-Juz_01_321.txt", "not fetched\n".getBytes("UTF-8"));
        // After network(null) the screen must show the connection toast and an empty list for page
        // 321, even though its text was put.
        network(null);
        TafsirNewActivity activity = open(new Intent().putExtra("page", 321));
        assertEquals("Cannot Connect to Internet", ShadowToast.getTextOfLatestToast());
        assertEquals("", rows(activity.getViewFlips().getChildAt(604 - 321)));
    }

    @Test
    public void aDownloadCutOffMidwayKeepsNoFile() throws Exception {
        cutOff(() -> {
            // Builds the view for page 322 directly at index 282 and asks it to show that page
            // while downloads go through the proxy that cuts the body off; the check below then
            // proves no partial file was kept.
            new TafsirNewView(RuntimeEnvironment.getApplication(), 604 - 322).showTafsir(322);
            return null;
        });
        assertFalse(new File(QuranUtils.getTafsirNewDirectory(), "CRD-Juz_01_322.txt").exists());
    }

    @Test
    public void leavingBeforeThePageHasLoadedDoesNotCrash() {
        TranslateActivityTest.leaveBeforeLoad(TafsirNewActivity.class, 5);
    }
}
