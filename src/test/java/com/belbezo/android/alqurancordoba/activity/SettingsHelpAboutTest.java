/*
 * Drives the settings, help and about screens the way a user reaches them, each opened from the
 * main screen's menu with the intent that fromMainMenu checks and returns. The settings test
 * toggles every box in BOXES and fills the proxy fields. It then calls forgetSettings before each
 * later screen, so what that screen shows must come from stored preferences rather than from
 * memory. The help test finds pager pages through page, and the about test reads every text that
 * sits beside the version line.
 */
package com.belbezo.android.alqurancordoba.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import com.belbezo.android.alqurancordoba.R;
import com.belbezo.android.alqurancordoba.TestContent;
import com.belbezo.android.alqurancordoba.utils.QuranSettings;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J18 settings, J19 help, J20 about: each opened by its menu item on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsHelpAboutTest {

    /**
     * Checkbox ids the settings test clicks once each; index 0 must stay first, because the
     * assertions expect only that box to end up unchecked.
     */
    private static final int[] BOXES = {R.id.settings_keep_screen_on, R.id.settings_full_screen,
            R.id.settings_show_clock, R.id.settings_night_mode, R.id.settings_repeat_murottal, R.id.settings_use_proxy};

    @BeforeClass
    public static void server() {
        TestContent.folder();
    }

    /**
     * Builds and sets up the main screen, clicks the menu item, and asserts that the next started
     * activity has the expected class name. The intent is returned so the caller can launch the
     * target screen with exactly what the menu produced.
     */
    private static Intent fromMainMenu(int item, Class<?> expected) {
        Activity main = Robolectric.buildActivity(QuranCordobaActivityV2.class).setup().get();
        shadowOf(main).clickMenuItem(item);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Forgets the in-memory settings, as a new process would. */
    private static void forgetSettings() {
        // Loads from a preferences file this test never writes, replacing the in-memory values, so
        // a screen opened afterwards shows the saved values only if it reloads them from its own
        // preferences.
        QuranSettings.load(RuntimeEnvironment.getApplication().getSharedPreferences("other", Context.MODE_PRIVATE));
    }

    @Test
    public void settingsChangedThereAreReadByTheScreensOnTheirNextStart() {
        Intent open = fromMainMenu(R.id.menu_item_settings, SettingsActivity.class);
        ActivityController<SettingsActivity> first = Robolectric.buildActivity(SettingsActivity.class, open).setup();
        // One click toggles each box; the later assertions expect keep-screen-on to end unchecked
        // and every other box checked, so keep-screen-on starts checked and the rest start
        // unchecked.
        for (int id : BOXES) {
            first.get().findViewById(id).performClick();
        }
        ((EditText) first.get().findViewById(R.id.settings_proxy_host)).setText("proxy.test");
        ((EditText) first.get().findViewById(R.id.settings_proxy_port)).setText("8118");
        ((EditText) first.get().findViewById(R.id.settings_proxy_username)).setText("ana");
        first.pause().stop().destroy();

        forgetSettings();
        Activity reader = Robolectric.buildActivity(QuranCordobaViewPagerActivity.class,
                new Intent().putExtra("page", 1)).setup().get();
        // Keep-screen-on was turned off in settings, so the freshly started reader must leave
        // FLAG_KEEP_SCREEN_ON clear in its window flags.
        assertEquals(0, reader.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        forgetSettings();
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
        assertFalse(((CheckBox) again.findViewById(BOXES[0])).isChecked());
        for (int i = 1; i < BOXES.length; i++) {
            assertTrue(((CheckBox) again.findViewById(BOXES[i])).isChecked());
        }
        assertEquals("proxy.test", text(again, R.id.settings_proxy_host));
        assertEquals("8118", text(again, R.id.settings_proxy_port));
        assertEquals("ana", text(again, R.id.settings_proxy_username));

        // a port that is no number keeps the stored one
        ((EditText) again.findViewById(R.id.settings_proxy_port)).setText("80a");
        ((CheckBox) again.findViewById(R.id.settings_night_mode)).performClick();
        // `again` is never paused or destroyed, so the night-mode click must already be stored
        // when it happens, and the port "80a", which does not parse as a number, must leave 8118
        // stored.
        forgetSettings();
        SettingsActivity third = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
        assertEquals("8118", text(third, R.id.settings_proxy_port));
        assertFalse(((CheckBox) third.findViewById(R.id.settings_night_mode)).isChecked());
    }

    private static View page(HelpActivity help, int number) {
        for (Fragment f : help.getSupportFragmentManager().getFragments()) {
            // Matches fragments on their "page" argument; a ViewPager only creates fragments near
            // its current item, so the caller moves and idles the pager first, otherwise the
            // AssertionError below is thrown.
            if (f.getArguments().getInt("page") == number) {
                return f.getView();
            }
        }
        throw new AssertionError("no page " + number);
    }

    @Test
    public void helpPagesThroughFivePagesAndItsLastPageFinishes() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class,
                fromMainMenu(R.id.menu_item_help, HelpActivity.class)).setup().get();
        // Runs the main looper's pending work so the pager attaches its first fragments before
        // page 0 is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = help.findViewById(R.id.pager);
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(help.getString(R.string.tutorial_g1),
                ((TextView) page(help, 0).findViewById(R.id.desc_textview)).getText().toString());
        // The finish button is hidden on page 0 and must be shown on page 4, the last of the 5.
        assertFalse(page(help, 0).findViewById(R.id.finish_button).isShown());

        pager.setCurrentItem(4, false);
        shadowOf(Looper.getMainLooper()).idle();
        View last = page(help, 4);
        assertEquals(help.getString(R.string.tutorial_g5),
                ((TextView) last.findViewById(R.id.desc_textview)).getText().toString());
        assertTrue(last.findViewById(R.id.finish_button).isShown());
        assertFalse(help.isFinishing());
        last.findViewById(R.id.finish_button).performClick();
        assertTrue(help.isFinishing());
    }

    @Test
    public void aboutShowsTheNameVersionAndWhatTheAppIs() {
        Activity about = Robolectric.buildActivity(AboutUsActivity.class,
                fromMainMenu(R.id.menu_item_about_us, AboutUsActivity.class)).setup().get();
        StringBuilder shown = new StringBuilder();
        // Collects the text of every child of the version line's parent, one per line, so the
        // checks pass wherever the name, version and description sit in that group; each child is
        // cast to TextView, and the joined text doubles as the failure message.
        ViewGroup texts = (ViewGroup) about.findViewById(R.id.about_version).getParent();
        for (int i = 0; i < texts.getChildCount(); i++) {
            shown.append(((TextView) texts.getChildAt(i)).getText()).append('\n');
        }
        assertTrue(shown.toString(), shown.toString().contains("Al Quran Cordoba"));
        assertTrue(shown.toString(), shown.toString().contains("Version 1.0"));
        assertTrue(shown.toString(), shown.toString().contains(about.getString(R.string.screen_about_desc)));
    }
}
