/*
 * Exercises the image-based tafsir screen, whose flips are reached through the static
 * TafsirViewFlipsActivity.viewFlips field and indexed as 604 minus the page. Loading runs in the
 * background, so tests wait with until for bitmaps, the action bar title or the status text to
 * change before asserting. The last test runs the screen's LoadTranslateTask directly with
 * AsyncTask work run inline, once under an Arabic default locale and once through the cut-off
 * proxy.
 */
package com.belbezo.android.alqurancordoba.activity;

import static com.belbezo.android.alqurancordoba.TestContent.until;
import static com.belbezo.android.alqurancordoba.activity.CurlActivityTest.png;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;
import com.belbezo.android.alqurancordoba.R;
import com.belbezo.android.alqurancordoba.TestContent;
import com.belbezo.android.alqurancordoba.common.QuranInfo;
import com.belbezo.android.alqurancordoba.utils.QuranUtils;
import com.belbezo.android.alqurancordoba.view.ImageFlips;
import com.belbezo.android.alqurancordoba.view.TafsirViewFlips;
import java.io.File;
import java.util.Locale;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class TafsirViewFlipsActivityTest {

    @BeforeClass
    public static void server() {
        TestContent.folder();
    }

    private static TafsirViewFlipsActivity start(int page) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TafsirViewFlipsActivity.class).putExtra("page", page);
        return Robolectric.buildActivity(TafsirViewFlipsActivity.class, intent).setup().get();
    }

    private static String title(TafsirViewFlipsActivity activity) {
        return activity.getSupportActionBar().getTitle().toString();
    }

    @Test
    public void tafsirPagesLoadFromTheServerAndFlip() throws Exception {
        for (int p = 6; p <= 9; p++) {
            // Puts one image for each page from 6 to 9, covering page 7 and the pages loaded
            // around it after the flip to page 8.
            TestContent.put("tafsir/tafsir_" + p + ".png", png(0x00FF00 + p));
        }
        TafsirViewFlipsActivity activity = start(7);
        TafsirViewFlips flips = TafsirViewFlipsActivity.viewFlips;
        String title = "Tafsir Page 7 Ayah " + QuranInfo.AYAH_TAFSIR_MUFRADAT[7];
        // Child 597 is page 7; the title also carries that page's entry in AYAH_TAFSIR_MUFRADAT.
        until(() -> flips.getChildAt(597).getBitmap() != null && title.equals(title(activity)));
        assertTrue(new File(QuranUtils.getTafsirDirectory() + "/tafsir_7.png").exists());

        flips.snapToScreen(596);
        // Snapping to 596 (page 8) loads that page and the following one, child 595 or page 9,
        // before the current page is checked.
        until(() -> flips.getChildAt(596).getBitmap() != null && flips.getChildAt(595).getBitmap() != null);
        assertEquals(8, flips.getCurrentPage());
        assertEquals("Tafsir Page 8 Ayah " + QuranInfo.AYAH_TAFSIR_MUFRADAT[8], title(activity));

        shadowOf(activity).clickMenuItem(R.id.menu_item_help);
        assertEquals(HelpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTafsirMissingOnTheServerShowsItsStatus() throws Exception {
        TafsirViewFlipsActivity activity = start(300);
        // Page 300 is child 304; with no image put for it, the status view must read
        // "file_not_found" and the bitmap must stay null.
        ImageFlips page = TafsirViewFlipsActivity.viewFlips.getChildAt(304);
        TextView status = activity.findViewById(R.id.messageStatus);
        until(() -> "file_not_found".equals(status.getText().toString()));
        assertNull(page.getBitmap());
    }

    @Test
    public void translationIsFetchedUnderANativeDigitLocaleAndABrokenDownloadLeavesNoFile() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "emiracle/translate");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TestContent.put("android/e-miracle/MTR-Juz_01_015.txt", "first\n".getBytes("UTF-8"));
        TafsirViewFlipsActivity activity = start(15);
        // Replaces the AsyncTask executor with a direct call, so execute runs the background work
        // before returning and the file exists by the next assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The default locale is Arabic only for this one execute and is set back to US at once;
        // the expected name keeps the digits 015, so the file name must not follow the locale's
        // digit forms.
        Locale.setDefault(new Locale("ar"));
        activity.new LoadTranslateTask().execute(15);
        Locale.setDefault(Locale.US);
        assertTrue(new File(dir, "MTR-Juz_01_015.txt").isFile());

        TranslateActivityTest.cutOff(() -> activity.new LoadTranslateTask().execute(16));
        assertFalse(new File(dir, "MTR-Juz_01_016.txt").exists());
    }
}
