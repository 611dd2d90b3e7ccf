/*
 * Tests the main activity's tabs and how its menu items and jump dialog route to other screens,
 * under Robolectric. After each click the shadow's queue of started intents, or the latest dialog,
 * shows where the activity went. The second test also hands a result back from the reader and
 * checks that an "openSettings" answer leads on to the settings screen.
 */
package com.belbezo.android.alqurancordoba.activity;

import static com.belbezo.android.alqurancordoba.TestContent.pagesOnDisk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import com.belbezo.android.alqurancordoba.R;
import com.belbezo.android.alqurancordoba.TestContent;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class QuranCordobaActivityV2Test {

    @BeforeClass
    public static void server() {
        TestContent.folder();
    }

    private static String next(Activity a) {
        // Each call takes the next intent off the shadow's queue, so the calls must follow the
        // same order as the clicks.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void tabsAndMenuItemsLeadWhereTheMenuListenerRoutesThem() {
        Activity main = Robolectric.buildActivity(QuranCordobaActivityV2.class).setup().get();
        ViewPager pager = main.findViewById(R.id.pager);
        // The first tab is titled Surah and the second Bookmark.
        assertEquals("Surah", pager.getAdapter().getPageTitle(0).toString());
        assertEquals("Bookmark", pager.getAdapter().getPageTitle(1).toString());

        shadowOf(main).clickMenuItem(R.id.menu_item_jump);
        Dialog jump = ShadowDialog.getLatestDialog();
        assertTrue(jump instanceof QuranJumpDialog3 && jump.isShowing());
        jump.dismiss();
        shadowOf(main).clickMenuItem(R.id.download_juz);
        assertEquals(DownloadMainActivity.class.getName(), next(main));
        shadowOf(main).clickMenuItem(R.id.menu_item_settings);
        // Settings is started for a result, so it appears on the for-result queue rather than
        // through next().
        IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
        // Request code 2 is the value the activity's result handling has to match when settings
        // returns.
        assertEquals(2, settings.requestCode);
        shadowOf(main).clickMenuItem(R.id.menu_item_help);
        assertEquals(HelpActivity.class.getName(), next(main));
        shadowOf(main).clickMenuItem(R.id.menu_item_about_us);
        assertEquals(AboutUsActivity.class.getName(), next(main));
    }

    @Test
    public void theReadersAnswerReachesTheMenuListener() {
        pagesOnDisk(1, 22);
        Activity main = Robolectric.buildActivity(QuranCordobaActivityV2.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_item_jump);
        // Idling the main looper lets the dialog finish showing before its jump button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.jumpButton2).performClick();
        IntentForResult reader = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(QuranCordobaViewPagerActivity.class.getName(), reader.intent.getComponent().getClassName());
        // Jumping with the dialog's default choice opens the reader at page 1.
        assertEquals(1, reader.intent.getIntExtra("page", 0));

        // The reader answering RESULT_OK with openSettings set to true has to make the main
        // activity start settings.
        shadowOf(main).receiveResult(reader.intent, Activity.RESULT_OK, new Intent().putExtra("openSettings", true));
        assertEquals(SettingsActivity.class.getName(), next(main));
    }
}
