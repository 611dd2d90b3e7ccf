/*
 * Runs the app's screens under Robolectric and prints what each one lays out. It starts the
 * content server over stubs/content, then launches the manifest's launcher activity. It follows
 * each activity that one starts, up to a fixed number of screens, and ends in the page reader at
 * page 1. For each screen it lets queued and delayed main-looper work run, then prints the visible
 * view tree with ids, bounds, texts and image sizes.
 */
package com.belbezo.android.alqurancordoba;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.File;
import java.time.Duration;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * "Runs the app": serves stubs/content with the content server, starts the launcher activity named in
 * AndroidManifest.xml under Robolectric, follows each activity that it starts in turn, then opens the
 * page reader at page 1 (the Intent a tap on Al-Fatihah leads to) and prints every screen's views.
 * Not matched by Surefire's default includes:  mvn -q test-compile exec:exec@run-app
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

    /**
     * Caps the chain of started activities so a loop of screens that start each other still ends.
     */
    private static final int MAX_SCREENS = 8;

    public static void main(String[] args) {
        // Runs the test class through JUnit so it can be launched as a plain program; the exit
        // code is 0 only when every test passed.
        Result result = JUnitCore.runClasses(LaunchApp.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @BeforeClass
    public static void server() {
        // Must run before any app class reads the server property, which is why it sits in
        // @BeforeClass.
        File folder = TestContent.start(new File("stubs/content"));
        System.out.println("Content server " + System.getProperty("cordoba.server") + " over " + folder);
    }

    @Test
    public void launch() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // getLaunchIntentForPackage resolves the activity the manifest marks as launcher; null
        // means there is none.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        if (intent == null) {
            throw new AssertionError("no launcher activity in the manifest of " + pkg);
        }
        // Stops when an activity started nothing, as getNextStartedActivity then gives null, or
        // after MAX_SCREENS screens.
        for (int i = 0; i < MAX_SCREENS && intent != null; i++) {
            Activity activity = show(intent);
            intent = shadowOf(activity).getNextStartedActivity();
        }
        // The reader is opened by class name with extra "page" = 1, as a tap on the first surah
        // would do.
        Intent reader = new Intent().setClassName(pkg, pkg + ".activity.QuranCordobaViewPagerActivity")
                .putExtra("page", 1);
        show(reader);
    }

    private static Activity show(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() drives the activity through create, start, resume and visible so its views have
        // a layout to print.
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        settle();
        System.out.println("\n=== " + cls.getName() + (activity.getTitle() != null ? " \"" + activity.getTitle() + "\"" : ""));
        dump(activity.getWindow().getDecorView(), "");
        // let delayed tasks (a splash's timer) run
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        settle();
        return activity;
    }

    /** Runs the main looper while background work (downloads) posts back to it. */
    private static void settle() throws InterruptedException {
        // Thirty rounds of 100 ms looper time plus a 20 ms real sleep give background threads
        // about 0.6 s to post results back.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    private static void dump(View v, String indent) {
        // Hidden and gone views are skipped along with their whole subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // A view without an id prints no name.
        String id = v.getId() != View.NO_ID ? safeName(v) : "";
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        Drawable d = v instanceof ImageView ? ((ImageView) v).getDrawable() : null;
        String image = d != null ? " image " + d.getIntrinsicWidth() + "x" + d.getIntrinsicHeight() : "";
        System.out.println(indent + v.getClass().getSimpleName() + id
                + " [" + v.getLeft() + "," + v.getTop() + " " + v.getWidth() + "x" + v.getHeight() + "]" + text + image);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), indent + "  ");
            }
        }
    }

    private static String safeName(View v) {
        try {
            // Ids not defined as resources make getResourceEntryName throw, so the id is printed
            // in hex instead.
            return " #" + v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return " #" + Integer.toHexString(v.getId());
        }
    }
}
