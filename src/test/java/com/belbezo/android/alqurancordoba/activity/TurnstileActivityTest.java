/*
 * Robolectric tests for the launch gate activity. Each test builds TurnstileActivity with prepared
 * location fixes, a stubbed geocoder answer and saved settings. It then checks which activity is
 * started, which rows land in the hadits table and which location values are stored in the
 * "cordoba_settings" preferences. A private static flag on the activity stands for an earlier
 * launch in the same process; it is reset by reflection before and after every test, so each test
 * starts as a fresh process would.
 */
package com.belbezo.android.alqurancordoba.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import com.belbezo.android.alqurancordoba.TestContent;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Installing Geocoded for the whole class means every Geocoder lookup made during these tests is
 * answered from the static address instead of a real service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TurnstileActivityTest.Geocoded.class)
public class TurnstileActivityTest {

    /** The geocoder's answer: the address set by the test, else none. */
    @Implements(Geocoder.class)
    public static class Geocoded {
        /**
         * Static, so a test can set it before the activity is built. newProcess resets it to null,
         * so by default the geocode result is empty.
         */
        static Address address;

        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            // Returns at most one address and ignores lat, lon and max. A null address gives an
            // empty list, not null, which is the "nothing found" case the second test relies on.
            return address == null ? Collections.<Address>emptyList() : Collections.singletonList(address);
        }
    }

    private Context app;
    private SharedPreferences prefs;

    @BeforeClass
    public static void server() {
        TestContent.folder();
    }

    @Before
    public void newProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Mode 0 is private mode. This is the same preference file the activity writes, so the
        // assertions read what it stored.
        prefs = app.getSharedPreferences("cordoba_settings", 0);
        // The activity's static launch flag is cleared so the activity sees no earlier launch.
        firstLaunch(false);
        Geocoded.address = null;
    }

    @After
    public void processEnds() throws Exception {
        // Cleared again so a flag set during this test cannot reach the next one.
        firstLaunch(false);
    }

    /**
     * Writes the activity's private static field by reflection; null is a valid target only
     * because the field is static. It throws NoSuchFieldException if the field is renamed.
     */
    private static void firstLaunch(boolean value) throws Exception {
        Field f = TurnstileActivity.class.getDeclaredField("firstLaunch");
        f.setAccessible(true);
        f.set(null, value);
    }

    private LocationManager locations() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    private static Location fix(String provider, double lat, double lon) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lon);
        // A current timestamp keeps the fix from looking stale to code that checks its age.
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /**
     * Reads every hadits row, ordered by number, as a "number:juz" string; for example the first
     * imported row is "1:1". The array is sized from the cursor count and filled by cursor
     * position, so an empty table gives an empty array.
     */
    private String[] hadits() {
        try (SQLiteDatabase db = app.openOrCreateDatabase("cordobatablet.db", 0, null);
                Cursor c = db.rawQuery("select number, juz from hadist_arbain order by number", null)) {
            String[] rows = new String[c.getCount()];
            while (c.moveToNext()) {
                rows[c.getPosition()] = c.getInt(0) + ":" + c.getInt(1);
            }
            return rows;
        }
    }

    private int haditsInAsset() throws Exception {
        String xml = new String(app.getAssets().open("xml/hadits_arbain.xml").readAllBytes(), "UTF-8");
        // Counts occurrences of the opening tag: splitting "a<hadits>b<hadits>c" gives three
        // parts, so two records. The -1 limit keeps trailing empty parts, so a tag at the very end
        // still counts.
        return xml.split("<hadits>", -1).length - 1;
    }

    @Test
    public void firstRunImportsHaditsAndStoresTheLocationThenLaterLaunchesSkipTheImport() throws Exception {
        // Only a GPS fix is set here, so the stored coordinates must come from it.
        shadowOf(locations()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 36.72, -4.42));
        Geocoded.address = new Address(Locale.US);
        Geocoded.address.setCountryName("Spain");
        Geocoded.address.setLocality("Cordoba");

        Activity first = Robolectric.buildActivity(TurnstileActivity.class).setup().get();
        assertEquals(SplashScreenActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        String[] rows = hadits();
        // One row per record in the bundled XML asset, so the import neither drops nor duplicates
        // records.
        assertEquals(haditsInAsset(), rows.length);
        assertEquals("1:1", rows[0]);
        // numbered across the groups: the last row carries the last group's juz and the count as number
        assertTrue(rows[rows.length - 1].startsWith(rows.length + ":"));
        // If numbering restarted in each group, the last number would not equal the row count. A
        // last juz of 1 would mean every row stayed in the first group.
        assertFalse(rows[rows.length - 1].endsWith(":1"));
        // firstRun being true is what lets a later process skip the import.
        assertTrue(prefs.getBoolean("firstRun", false));
        assertEquals(36.72, Double.parseDouble(prefs.getString("latitude", null)), 1e-9);
        assertEquals(-4.42, Double.parseDouble(prefs.getString("longitude", null)), 1e-9);
        assertEquals("Spain", prefs.getString("country", null));
        assertEquals("Cordoba", prefs.getString("adzanCity", null));

        // a recreation in the same process does nothing once more
        Activity again = Robolectric.buildActivity(TurnstileActivity.class).setup().get();
        // Same process, with the launch flag still set by the first build, so no activity is
        // started at all.
        assertNull(shadowOf(again).getNextStartedActivity());

        // a later launch (new process) shows the splash but no longer imports
        try (SQLiteDatabase db = app.openOrCreateDatabase("cordobatablet.db", 0, null)) {
            // The table is emptied so that any re-import would show up as rows again.
            db.delete("hadist_arbain", null, null);
        }
        // Simulates a new process, while firstRun in the preferences stays true.
        firstLaunch(false);
        Activity later = Robolectric.buildActivity(TurnstileActivity.class).setup().get();
        assertEquals(SplashScreenActivity.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());
        // The table is still empty, so the import did not run on this launch.
        assertEquals(0, hadits().length);
    }

    @Test
    public void locationFallsBackToTheNetworkFixAndAnEmptyGeocodeKeepsCountryAndCity() {
        // Prefilled so the test can tell whether an empty geocode overwrites them. firstRun is
        // already true, so no import runs here.
        prefs.edit().putBoolean("firstRun", true).putString("country", "Indonesia").putString("adzanCity", "jakarta").commit();
        // No GPS fix is set, so the network provider's fix is the only one available.
        shadowOf(locations()).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, -7.25, 112.75));
        Robolectric.buildActivity(TurnstileActivity.class).setup();
        assertEquals(-7.25, Double.parseDouble(prefs.getString("latitude", null)), 1e-9);
        // Geocoded.address is null from newProcess, so the geocode is empty and the saved country
        // and city must stay as they were.
        assertEquals("Indonesia", prefs.getString("country", null));
        assertEquals("jakarta", prefs.getString("adzanCity", null));
    }

    @Test
    public void noFixStoresNoLocationAndTheUpdatesEndWithTheScreen() {
        ActivityController<TurnstileActivity> turnstile = Robolectric.buildActivity(TurnstileActivity.class).setup();
        assertFalse(prefs.contains("latitude"));
        // firstRun is set even though no location was found.
        assertTrue(prefs.getBoolean("firstRun", false));
        // Without any fix the activity asks for location updates, with exactly one listener.
        assertEquals(1, shadowOf(locations()).getLocationUpdateListeners().size());
        turnstile.destroy();
        // Destroying the activity removes that listener, so no updates outlive the screen.
        assertTrue(shadowOf(locations()).getLocationUpdateListeners().isEmpty());
    }
}
