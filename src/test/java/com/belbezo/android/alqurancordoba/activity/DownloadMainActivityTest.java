/*
 * Checks the download centre. The main screen's download menu item must open it with two tabs, "Al
 * Quran" and "Murottal", each tab showing its own download list, and a tab click must switch the
 * pager. A second test checks that the ad banner stays gone with no network, and that online it
 * appears only once an ad has loaded.
 */
package com.belbezo.android.alqurancordoba.activity;

import static com.belbezo.android.alqurancordoba.TestContent.network;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.belbezo.android.alqurancordoba.R;
import com.belbezo.android.alqurancordoba.TestContent;
import com.google.android.gms.ads.AdView;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadMainActivityTest {

    @BeforeClass
    public static void server() {
        TestContent.folder();
    }

    @Test
    public void downloadMenuItemOpensTheTabsAlQuranAndMurottal() {
        Activity main = Robolectric.buildActivity(QuranCordobaActivityV2.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.download_juz);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(DownloadMainActivity.class.getName(), next.getComponent().getClassName());
        Activity centre = Robolectric.buildActivity(DownloadMainActivity.class, next).setup().get();
        // Lets the pager attach its fragments, so the first tab's list exists and is shown.
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = centre.findViewById(R.id.pager);
        // The tab views are read from the sliding strip's first child rather than the strip
        // itself.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) centre.findViewById(R.id.sliding_tabs)).getChildAt(0);
        assertEquals(2, tabs.getChildCount());
        assertEquals("Al Quran", ((TextView) tabs.getChildAt(0)).getText().toString());
        assertEquals("Murottal", ((TextView) tabs.getChildAt(1)).getText().toString());
        assertTrue(centre.findViewById(R.id.downloadList2).isShown());
        // Clicking the second tab must move the pager to item 1 and show the murottal list.
        tabs.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(centre.findViewById(R.id.downloadList3).isShown());
    }

    @Test
    public void theAdBannerShowsOnlyWhenOnlineAndAnAdHasLoaded() {
        network(null);
        // Only create runs, so these checks cover what the activity decides while it is being
        // created.
        ViewGroup ads = Robolectric.buildActivity(DownloadMainActivity.class).create().get().findViewById(R.id.ads);
        assertEquals(View.GONE, ads.getVisibility());
        // With no network no ad listener is set, so a later ad load could not show the banner.
        assertNull(((AdView) ads.getChildAt(0)).getAdListener());

        // With a mobile connection a listener is set, yet the banner stays gone until onAdLoaded
        // makes it visible.
        network(ConnectivityManager.TYPE_MOBILE);
        ads = Robolectric.buildActivity(DownloadMainActivity.class).create().get().findViewById(R.id.ads);
        assertEquals(View.GONE, ads.getVisibility());
        ((AdView) ads.getChildAt(0)).getAdListener().onAdLoaded();
        assertEquals(View.VISIBLE, ads.getVisibility());
    }
}
