/*
 * Tests the jump dialog that the main activity opens from its menu. Choosing a surah refills the
 * ayah spinner, the jump button closes the dialog and starts the reader at the page that holds the
 * chosen ayah, and cancel closes it without starting anything.
 */
package com.belbezo.android.alqurancordoba.activity;

import static com.belbezo.android.alqurancordoba.TestContent.pagesOnDisk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.Spinner;
import com.belbezo.android.alqurancordoba.R;
import com.belbezo.android.alqurancordoba.TestContent;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class QuranJumpDialog3Test {

    @BeforeClass
    public static void server() {
        TestContent.folder();
    }

    private static Dialog open(Activity main) {
        // The looper is idled after the click so that the dialog and its spinners are ready before
        // the test reaches into them.
        shadowOf(main).clickMenuItem(R.id.menu_item_jump);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void jumpOpensThePageOfTheChosenSurahAndAyah() {
        pagesOnDisk(42, 62); // juz 3
        Activity main = Robolectric.buildActivity(QuranCordobaActivityV2.class).setup().get();
        Dialog jump = open(main);
        Spinner surah = jump.findViewById(R.id.spinner_surah2);
        Spinner ayah = jump.findViewById(R.id.spinner_ayah);
        // With the first surah selected by default, the ayah spinner offers 7 entries.
        assertEquals(7, ayah.getAdapter().getCount());
        surah.setSelection(1); // Al-Baqarah
        // Idling lets the surah selection run, which refills the ayah list to 286 entries.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(286, ayah.getAdapter().getCount());
        // The ayah spinner counts from zero, so index 254 is ayah 255.
        ayah.setSelection(254); // Ayat al-Kursi, 2:255
        jump.findViewById(R.id.jumpButton2).performClick();
        assertFalse(jump.isShowing());
        // Surah 2, ayah 255 lies on page 42, and that page is passed to the reader.
        assertEquals(42, shadowOf(main).getNextStartedActivity().getIntExtra("page", 0));
    }

    @Test
    public void cancelLeavesWithoutAJump() {
        Activity main = Robolectric.buildActivity(QuranCordobaActivityV2.class).setup().get();
        Dialog jump = open(main);
        jump.findViewById(R.id.cancelButton2).performClick();
        // Idling lets the dismissal finish before the dialog is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(jump.isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
