/*
 * Tests the murottal tab of the download screen. The user picks a reciter, checks surah rows and
 * starts DownloadZipService. The service fetches one zip per checked surah from the test server,
 * unzips it into the reciter's folder under the murottal directory and marks the row downloaded.
 * The SelfStop shadow shows whether the service stopped itself, and HostServices.get returns the
 * running instance or null once it is gone. TestContent.network switches the network type to cover
 * Wi-Fi, mobile data with a confirm dialog, and no connection.
 */
package com.belbezo.android.alqurancordoba.fragments;

import static com.belbezo.android.alqurancordoba.TestContent.network;
import static com.belbezo.android.alqurancordoba.TestContent.until;
import static com.belbezo.android.alqurancordoba.TestContent.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import com.belbezo.android.alqurancordoba.HostServices;
import com.belbezo.android.alqurancordoba.R;
import com.belbezo.android.alqurancordoba.TestContent;
import com.belbezo.android.alqurancordoba.activity.DownloadMainActivity;
import com.belbezo.android.alqurancordoba.manager.ZipManagerImpl;
import com.belbezo.android.alqurancordoba.service.DownloadZipService;
import com.belbezo.android.alqurancordoba.utils.QuranSettings;
import com.belbezo.android.alqurancordoba.utils.QuranUtils;
import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostServices.SelfStop.class)
public class DownloadAudioFragmentTest {

    /**
     * Public so other tests can use it. The reciter's folder and spinner item use the URL's last
     * path segment, "Husary_128kbps".
     */
    public static final String HUSARY = "http://everyayah.com/data/Husary_128kbps/";

    @BeforeClass
    public static void server() {
        TestContent.folder();
    }

    /** Starts with no murottal file on disk (external storage outlives a test). */
    @Before
    public void noMurottal() {
        // Removed before each test so a row's downloaded state comes only from the current test.
        TestContent.deleteTree(QuranUtils.getMurottalDirectory());
    }

    public static void check(ListView list, int position) {
        // getChildAt counts laid-out rows, so this reaches adapter positions only while the list
        // sits at the top, as it does in these tests.
        list.getChildAt(position).findViewById(position).performClick(); // the row's checkbox carries its position as id
    }

    public static String rowText(ListView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.checkTextJuz)).getText().toString();
    }

    private static ActivityController<DownloadMainActivity> openMurottalTab() {
        ActivityController<DownloadMainActivity> controller = Robolectric.buildActivity(DownloadMainActivity.class).setup();
        ((ViewPager) controller.get().findViewById(R.id.pager)).setCurrentItem(1);
        // Page 1 of the pager is the murottal tab; idling lets its list fill.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void checkedSurahOfTheSavedReciterIsDownloadedUnzippedAndMarked() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        QuranSettings.getInstance().setMurottalUrl(HUSARY);
        // Surah 1's zip is served under the reciter URL at zips/001.zip, padded to three digits.
        // One entry sits in a subfolder to check that nested paths are kept.
        TestContent.put("data/Husary_128kbps/zips/001.zip", zip("001001.mp3", "001002.mp3", "extra/001003.mp3"));
        Locale.setDefault(new Locale("ar")); // a default locale with its own digits: the zip names stay 001...
        DownloadMainActivity centre = openMurottalTab().get();
        // Reset once the screen is built, so the rest of the test formats with US digits.
        Locale.setDefault(Locale.US);
        assertEquals("Husary_128kbps", ((Spinner) centre.findViewById(R.id.SelectMurratal)).getSelectedItem());
        ListView list = centre.findViewById(R.id.downloadList3);
        // One row per surah, 114 in all.
        assertEquals(114, list.getAdapter().getCount());
        assertEquals("1. Al-Fatihah", rowText(list, 0));
        check(list, 0);
        centre.findViewById(R.id.downloadJuz3).performClick();
        // A toast confirms that the download has started.
        assertEquals(centre.getString(R.string.notif_download_audio), ShadowToast.getTextOfLatestToast());
        String downloaded = "1. Al-Fatihah " + centre.getString(R.string.downloaded);
        // Polls until the row text gains the downloaded suffix.
        until(() -> downloaded.equals(rowText(list, 0)));
        File dir = new File(QuranUtils.getMurottalDirectory(), "Husary_128kbps");
        // Each zip entry's content equals its own name, so reading a file back checks both its
        // location and its data.
        assertEquals("001002.mp3", new String(Files.readAllBytes(new File(dir, "001002.mp3").toPath())));
        assertEquals("extra/001003.mp3", new String(Files.readAllBytes(new File(dir, "extra/001003.mp3").toPath())));
        // The downloaded zip itself does not remain in the reciter folder after extraction.
        assertFalse(new File(dir, "murottal-Husary_128kbps-1.zip").exists());
        // The zip record keyed by surah "1" and "murottal-Husary_128kbps" is marked downloaded.
        assertTrue(new ZipManagerImpl(centre).findAllZip("1", "murottal-Husary_128kbps").get(0).getDownloaded());
    }

    @Test
    public void aSwitchedReciterIsSavedListedAndDownloadedAndTheServiceStopsWhenDone() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        QuranSettings.getInstance().setMurottalUrl("http://everyayah.com/data/Alafasy_128kbps/");
        // Surah 2 is served for both reciters, so either selection can download it.
        TestContent.put("data/Alafasy_128kbps/zips/002.zip", zip("002001.mp3"));
        TestContent.put("data/Husary_128kbps/zips/002.zip", zip("002001.mp3"));
        ActivityController<DownloadMainActivity> controller = openMurottalTab();
        DownloadMainActivity centre = controller.get();
        ListView list = centre.findViewById(R.id.downloadList3);
        check(list, 1);
        centre.findViewById(R.id.downloadJuz3).performClick();
        until(() -> rowText(list, 1).endsWith(centre.getString(R.string.downloaded)));

        ((Spinner) centre.findViewById(R.id.SelectMurratal)).setSelection(2);
        // Spinner position 2 is Husary; the choice is saved under "murottal" at once, with the
        // full URL.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HUSARY, centre.getSharedPreferences("cordoba_settings", 0).getString("murottal", null));
        // The row loses its downloaded suffix because surah 2 is not yet on disk for Husary.
        assertEquals("2. Al-Baqarah", rowText(list, 1));
        check(list, 1);
        centre.findViewById(R.id.downloadJuz3).performClick();
        until(() -> rowText(list, 1).endsWith(centre.getString(R.string.downloaded)));
        assertTrue(new File(QuranUtils.getMurottalDirectory(), "Husary_128kbps/002001.mp3").exists());
        // The service stops itself once its work is done.
        assertTrue(shadowOf(HostServices.get(DownloadZipService.class)).isStoppedBySelf());

        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // After the screen is closed and the looper has run, no service instance remains and a
        // "Download Done" toast was shown.
        assertNull(HostServices.get(DownloadZipService.class));
        assertTrue(ShadowToast.showedToast("Download Done"));
    }

    @Test
    public void offlineOnlyToastsAndOffWifiAsksFirst() throws Exception {
        network(null);
        DownloadMainActivity centre = openMurottalTab().get();
        ListView list = centre.findViewById(R.id.downloadList3);
        check(list, 0);
        View download = centre.findViewById(R.id.downloadJuz3);
        download.performClick();
        // With no network the click only shows a toast and no service is started.
        assertEquals(centre.getString(R.string.connection_lost), ShadowToast.getTextOfLatestToast());
        assertNull(HostServices.get(DownloadZipService.class));

        network(ConnectivityManager.TYPE_MOBILE);
        download.performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // On mobile data a dialog warns before anything is downloaded.
        assertEquals(centre.getString(R.string.download_warning_content_no_wifi), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Declining leaves no service running.
        assertNull(HostServices.get(DownloadZipService.class));
        download.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming starts the service; the test waits until it has run and stopped itself.
        until(() -> HostServices.get(DownloadZipService.class) != null && shadowOf(HostServices.get(DownloadZipService.class)).isStoppedBySelf());
        // The started intent carries the surah number of row 0, "1", as "zip-download".
        assertEquals("1", shadowOf(centre).getNextStartedService().getStringExtra("zip-download"));
    }
}
