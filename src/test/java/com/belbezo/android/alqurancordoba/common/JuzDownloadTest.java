/*
 * Checks that jumping to a surah from the reader's menu first downloads the whole juz when its
 * pages are missing, with a progress dialog, and only then moves the pager. Pages 42 to 81 are
 * served once for the class. Each test opens the reader at page 1 and idles the main looper so the
 * download service is bound. It then drives the jump dialog and polls with until for pager moves
 * and files on disk. Cancelling is checked by timing: after the cancel, the test waits long enough
 * for a full juz and then counts the files.
 */
package com.belbezo.android.alqurancordoba.common;

import static com.belbezo.android.alqurancordoba.TestContent.pagesOnDisk;
import static com.belbezo.android.alqurancordoba.TestContent.until;
import static com.belbezo.android.alqurancordoba.activity.PageReaderTest.onDisk;
import static com.belbezo.android.alqurancordoba.activity.PageReaderTest.open;
import static com.belbezo.android.alqurancordoba.activity.PageReaderTest.serve;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.widget.Spinner;
import com.belbezo.android.alqurancordoba.R;
import com.belbezo.android.alqurancordoba.TestContent;
import com.belbezo.android.alqurancordoba.activity.QuranCordobaViewPagerActivity;
import com.belbezo.android.alqurancordoba.view.QuranViewPager;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J8: QuranMenuListener.jumpTo downloads a missing juz through DownloadImgService before the jump. */
@RunWith(RobolectricTestRunner.class)
public class JuzDownloadTest {

    /** Juz 3 holds pages 42..61, surah 3 starts on page 50; juz 4 holds 62..81, surah 4 starts on page 77. */
    private static final int ALI_IMRAN = 50, AN_NISA = 77;

    @BeforeClass
    public static void server() throws Exception {
        TestContent.folder();
        // Serves juz 3 and juz 4 (pages 42 to 81), so both jumps in the first test can be fetched.
        for (int p = 42; p < 82; p++) {
            serve(p, 40, 60);
        }
    }

    private static QuranCordobaViewPagerActivity reader() {
        QuranCordobaViewPagerActivity a = open(1).get();
        shadowOf(Looper.getMainLooper()).idle(); // DownloadImgService bound
        return a;
    }

    /** The menu's jump dialog: the surah at the given position, ayah 1, Jump. */
    private static void jump(QuranCordobaViewPagerActivity a, int surahPosition) {
        ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_item_jump, 0);
        // The dialog opened by the menu item is the most recent one recorded.
        Dialog jump = ShadowDialog.getLatestDialog();
        ((Spinner) jump.findViewById(R.id.spinner_surah2)).setSelection(surahPosition);
        // The jump uses ayah 1, so the target is the surah's first page.
        jump.findViewById(R.id.jumpButton2).performClick();
    }

    /**
     * Counts the pages from..end-1 that exist as files; for example, (42, 62) covers the 20 pages
     * of juz 3.
     */
    private static int onDiskCount(int from, int end) {
        int n = 0;
        for (int p = from; p < end; p++) {
            n += onDisk(p).isFile() ? 1 : 0;
        }
        return n;
    }

    @Test
    public void aMissingJuzIsDownloadedWithProgressThenThePageOpensAndCancelStopsADownload() throws Exception {
        QuranCordobaViewPagerActivity a = reader();
        QuranViewPager pager = a.findViewById(R.id.quranViewPager);
        // Spinner position 2 is the third surah, which starts on page 50 inside juz 3.
        jump(a, 2);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        assertTrue(progress.isShowing());
        until(() -> pager.getCurrentPage() == ALI_IMRAN);
        // All 20 pages of juz 3 are on disk by the time the pager has moved, and the dialog is
        // then closed.
        assertEquals(20, onDiskCount(42, 62));
        assertFalse(progress.isShowing());

        jump(a, 3);
        ProgressDialog next = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The negative button of the progress dialog cancels the juz 4 download.
        next.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        until(() -> !next.isShowing());
        long end = System.currentTimeMillis() + 1500; // time enough for the whole juz, had it gone on
        until(() -> System.currentTimeMillis() > end);
        // Fewer than 20 pages of juz 4 arrived and the pager stays on page 50, so the cancelled
        // jump never happened.
        assertTrue(onDiskCount(62, 82) < 20);
        assertEquals(ALI_IMRAN, pager.getCurrentPage());
        // a later request for the same juz is not cancelled
        jump(a, 3);
        // The third jump downloads all of juz 4 and lands on page 77.
        until(() -> pager.getCurrentPage() == AN_NISA);
        assertEquals(20, onDiskCount(62, 82));
    }

    @Test
    public void aJuzAlreadyOnDiskOpensThePageAtOnce() throws Exception {
        // Pages 42 to 61 are already on disk, so no download is needed.
        pagesOnDisk(42, 62);
        QuranCordobaViewPagerActivity a = reader();
        jump(a, 2);
        assertEquals(ALI_IMRAN, ((QuranViewPager) a.findViewById(R.id.quranViewPager)).getCurrentPage());
        // No progress dialog appeared; the latest dialog is still the jump dialog.
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void aJumpAskedBeforeTheServiceIsBoundIsSentOnceItIs() throws Exception {
        // Juz 5 is served and none of its pages is left on disk, so jumpTo has to download.
        for (int p = 82; p < 102; p++) { // juz 5
            serve(p, 40, 60);
            onDisk(p).delete();
        }
        // jumpTo is called straight after construction, without idling the looper. Any binding the
        // listener starts cannot have completed yet, but the page must still arrive.
        QuranMenuListener qml = new QuranMenuListener(reader());
        int[] jumped = {0};
        qml.setJumpListener(page -> jumped[0] = page);
        qml.jumpTo(90);
        // The jump listener gets 90 only once all 20 pages of juz 5 are on disk.
        until(() -> jumped[0] == 90);
        assertEquals(20, onDiskCount(82, 102));
    }
}
