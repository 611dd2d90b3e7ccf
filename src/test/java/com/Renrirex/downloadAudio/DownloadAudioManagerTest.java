/*
 * Checks that a juz download fetches each verse's audio file and saves it in the reciter's folder.
 * The test first puts 148 verse files under the reciter path of the served content folder. It then
 * runs one DownloadAudio call for juz "1" and waits for one toast per file. After checking the
 * toast count and each file's bytes, it repeats the call on the same manager.
 */
package com.Renrirex.downloadAudio;

import static com.belbezo.android.alqurancordoba.TestContent.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.belbezo.android.alqurancordoba.TestContent;
import com.belbezo.android.alqurancordoba.utils.QuranSettings;
import com.belbezo.android.alqurancordoba.utils.QuranUtils;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadAudioManagerTest {

    @BeforeClass
    public static void server() {
        TestContent.folder();
    }

    @Test
    public void juzOnesVerseFilesAreDownloadedIntoTheReciterFolderOnce() throws Exception {
        // The path after the host is the one the content server answers to, since the test content
        // sets the HTTP proxy to that server.
        QuranSettings.instance.setMurottalUrl("http://everyayah.com/data/Alafasy_128kbps/");
        // juz 1: Al-Fatihah 1-7 and Al-Baqarah 1-141
        List<String> verses = new ArrayList<>();
        // Counter 1..148 maps to surah and verse in three digits each: 1 to 7 give 001001..001007,
        // then 8 gives 002001 and 148 gives 002141.mp3.
        for (int ayah = 1; ayah <= 148; ayah++) {
            verses.add(ayah <= 7 ? String.format("001%03d.mp3", ayah) : String.format("002%03d.mp3", ayah - 7));
        }
        for (String verse : verses) {
            // Each file holds its own name as bytes, so the byte check below tells a file written
            // under the wrong name from the right one.
            TestContent.put("data/Alafasy_128kbps/" + verse, verse.getBytes());
        }

        DownloadAudioManager manager = new DownloadAudioManager(RuntimeEnvironment.getApplication());
        manager.DownloadAudio(Collections.singletonList("1"));
        // until runs the main looper, where the download's toasts are posted, and fails after 30
        // seconds if the count never reaches 148.
        until(() -> ShadowToast.shownToastCount() >= verses.size());
        // a run that has ended starts no more downloads
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        // An exact count after the pause shows each verse gave one toast and no late download
        // added more.
        assertEquals(verses.size(), ShadowToast.shownToastCount());
        assertTrue(ShadowToast.showedToast("Download Success"));
        assertFalse(ShadowToast.showedToast("Download Failed"));
        // The files land in a folder named after the URL's last path segment, under the murottal
        // directory.
        File folder = new File(QuranUtils.getMurottalDirectory(), "Alafasy_128kbps");
        for (String verse : verses) {
            assertArrayEquals(verse.getBytes(), Files.readAllBytes(new File(folder, verse).toPath()));
        }

        // the same manager downloads the juz again, once per file
        manager.DownloadAudio(Collections.singletonList("1"));
        // A second full pass doubles the count to 296; only this lower bound is checked.
        until(() -> ShadowToast.shownToastCount() >= 2 * verses.size());
    }
}
