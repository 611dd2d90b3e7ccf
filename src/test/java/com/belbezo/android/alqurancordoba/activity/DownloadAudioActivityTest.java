/*
 * Checks the murottal download screen. Choosing the third reciter in the spinner must save it
 * under the "murottal" preference. Checking the surah 3 row and pressing the download button must
 * fetch and unpack that surah's zip, mark the row as downloaded and record the zip as downloaded.
 * The class installs the HostServices.SelfStop shadow, and takes the row helpers and the expected
 * reciter value from DownloadAudioFragmentTest.
 */
package com.belbezo.android.alqurancordoba.activity;

import static com.belbezo.android.alqurancordoba.TestContent.network;
import static com.belbezo.android.alqurancordoba.TestContent.until;
import static com.belbezo.android.alqurancordoba.TestContent.zip;
import static com.belbezo.android.alqurancordoba.fragments.DownloadAudioFragmentTest.HUSARY;
import static com.belbezo.android.alqurancordoba.fragments.DownloadAudioFragmentTest.check;
import static com.belbezo.android.alqurancordoba.fragments.DownloadAudioFragmentTest.rowText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;
import com.belbezo.android.alqurancordoba.HostServices;
import com.belbezo.android.alqurancordoba.R;
import com.belbezo.android.alqurancordoba.TestContent;
import com.belbezo.android.alqurancordoba.manager.ZipManagerImpl;
import com.belbezo.android.alqurancordoba.utils.QuranSettings;
import com.belbezo.android.alqurancordoba.utils.QuranUtils;
import java.io.File;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostServices.SelfStop.class)
public class DownloadAudioActivityTest {

    @BeforeClass
    public static void server() {
        TestContent.folder();
    }

    @Test
    public void chosenReciterIsSavedAndItsCheckedSurahDownloaded() throws Exception {
        // Wi-Fi is set before the screen is built so the download can start.
        network(ConnectivityManager.TYPE_WIFI);
        // A different reciter is saved first, so the saved value changes only if the spinner
        // selection stores it.
        QuranSettings.getInstance().setMurottalUrl("http://everyayah.com/data/Alafasy_128kbps/");
        // The surah 3 zip holds a single entry, 003001.mp3, which must be unpacked into the local
        // Husary folder.
        TestContent.put("data/Husary_128kbps/zips/003.zip", zip("003001.mp3"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadAudioActivity.class);
        DownloadAudioActivity screen = Robolectric.buildActivity(DownloadAudioActivity.class, intent).setup().get();
        // Runs the tasks the screen posted during setup before the selection changes.
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) screen.findViewById(R.id.SelectMurratal)).setSelection(2);
        // Lets the spinner's selection listener run, which writes the preference.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HUSARY, screen.getSharedPreferences("cordoba_settings", 0).getString("murottal", null));

        ListView list = screen.findViewById(R.id.downloadList3);
        // Index 2 is the third row, surah 3, Ali 'Imran.
        check(list, 2);
        screen.findViewById(R.id.downloadJuz3).performClick();
        String downloaded = "3. Ali 'Imran " + screen.getString(R.string.downloaded);
        // The row's text switches to the downloaded label only once the download has finished, so
        // this waits for completion.
        until(() -> downloaded.equals(rowText(list, 2)));
        assertTrue(new File(QuranUtils.getMurottalDirectory(), "Husary_128kbps/003001.mp3").exists());
        // The zip record is looked up by surah "3" and the reciter's key; its first match must be
        // flagged as downloaded.
        assertTrue(new ZipManagerImpl(screen).findAllZip("3", "murottal-Husary_128kbps").get(0).getDownloaded());
    }
}
