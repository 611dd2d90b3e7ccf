/*
 * Checks the shop screen. The reader's "extras" menu item must start it, and each of its three app
 * entries must open the same store page with ACTION_VIEW. Its ad container must hold an AdView
 * while online and be gone with no network. Texts are compared in English and in Indonesian,
 * chosen by setting the QuranSettings language flag before the shop is built.
 */
package com.belbezo.android.alqurancordoba.activity;

import static com.belbezo.android.alqurancordoba.TestContent.network;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.belbezo.android.alqurancordoba.R;
import com.belbezo.android.alqurancordoba.TestContent;
import com.belbezo.android.alqurancordoba.utils.QuranSettings;
import com.google.android.gms.ads.AdView;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J23: the shop, opened by the reader's menu item "extras". */
@RunWith(RobolectricTestRunner.class)
public class CordobaShopActivityTest {

    /**
     * Every entry in the shop is expected to open this one developer page; the loop below compares
     * each click's data string against it.
     */
    private static final String STORE = "https://play.google.com/store/apps/developer?id=example-developer";

    @BeforeClass
    public static void server() {
        TestContent.folder();
    }

    private static String text(Activity a, int id) {
        // Throws ClassCastException if the id is not a TextView, which fails the test.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void theReaderMenuOpensTheThreeAppsWithTheirStoreLinksAndTheBanner() {
        Activity reader = Robolectric.buildActivity(QuranCordobaViewPagerActivity.class, new Intent().putExtra("page", 1)).setup().get();
        shadowOf(reader).clickMenuItem(R.id.extras);
        Intent open = shadowOf(reader).getNextStartedActivity();
        assertEquals(CordobaShopActivity.class.getName(), open.getComponent().getClassName());
        // The flag is set after the menu click but before the shop is built, because the shop
        // picks its texts when it is created.
        QuranSettings.getInstance().setLanguageEnglish(true);
        Activity shop = Robolectric.buildActivity(CordobaShopActivity.class, open).setup().get();

        assertEquals("Hajj and Umrah Guidance", text(shop, R.id.textsubhajjumrah));
        assertEquals("Prayer Times", text(shop, R.id.Textprayertimes));
        // getNextStartedActivity consumes the recorded intent, so each pass checks only the intent
        // that its own click started.
        for (int id : new int[] {R.id.qurantajwid, R.id.hajjumrah, R.id.prayertimes}) {
            shop.findViewById(id).performClick();
            Intent store = shadowOf(shop).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals(STORE, store.getDataString());
        }
        ViewGroup ads = shop.findViewById(R.id.ads);
        assertEquals(View.VISIBLE, ads.getVisibility());
        // The banner is expected as the container's first child.
        assertTrue(ads.getChildAt(0) instanceof AdView);
    }

    @Test
    public void offlineTheBannerIsHiddenAndIndonesianTextsFollowTheLanguage() {
        // The network state is set before the shop is created, so the shop sees no connection when
        // it decides whether to show the banner.
        network(null);
        QuranSettings.getInstance().setLanguageEnglish(false);
        // Built without an intent, which shows the shop needs nothing from the reader to start.
        Activity shop = Robolectric.buildActivity(CordobaShopActivity.class).setup().get();
        assertEquals(View.GONE, shop.findViewById(R.id.ads).getVisibility());
        assertEquals("Panduan Haji dan Umroh dilengkapi dengan Peta Interaktif", text(shop, R.id.textsubhajjumrah));
        assertEquals("Jadwal Shalat", text(shop, R.id.Textprayertimes));
    }
}
