/*
 * Follows the launch path from the package's launcher intent: the turnstile screen starts the
 * splash, the splash starts the main screen after a delay and finishes, and the main screen's
 * pager holds two pages. Robolectric only records started activities, so each screen is built by
 * hand from the intent its predecessor started.
 */
package com.belbezo.android.alqurancordoba.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import com.belbezo.android.alqurancordoba.R;
import com.belbezo.android.alqurancordoba.TestContent;
import java.time.Duration;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @BeforeClass
    public static void server() {
        TestContent.folder();
    }

    @Test
    public void launcherLeadsThroughTheSplashToTheMainScreen() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(TurnstileActivity.class.getName(), launch.getComponent().getClassName());
        Activity turnstile = Robolectric.buildActivity(TurnstileActivity.class, launch).setup().get();
        Intent splash = shadowOf(turnstile).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), splash.getComponent().getClassName());

        Activity splashScreen = Robolectric.buildActivity(SplashScreenActivity.class, splash).setup().get();
        // Advances the paused main looper's clock by five seconds so the splash's delayed start of
        // the main screen runs; the splash delay must not exceed this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent main = shadowOf(splashScreen).getNextStartedActivity();
        assertEquals(QuranCordobaActivityV2.class.getName(), main.getComponent().getClassName());
        assertTrue(splashScreen.isFinishing());

        Activity mainScreen = Robolectric.buildActivity(QuranCordobaActivityV2.class, main).setup().get();
        ViewPager pager = mainScreen.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
    }
}
