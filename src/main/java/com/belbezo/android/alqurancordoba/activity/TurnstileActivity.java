/*
 * Starts the app's full-screen main screen and, on the first creation within the process, runs
 * one-time setup. That setup launches the splash screen and starts location updates, saving each
 * result and its geocoded country and locality to the "cordoba_settings" preferences. While the
 * stored first-run setting reads false, it also records a title bar size for the screen density,
 * parses the Arbain hadith asset and then stores the setting as true. Touches are passed to a
 * gesture detector whose handlers log taps, and onDestroy removes the location listener.
 */
package com.belbezo.android.alqurancordoba.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.belbezo.android.alqurancordoba.R;
import com.belbezo.android.alqurancordoba.manager.HadistArbainManagerImpl;
import com.belbezo.android.alqurancordoba.utils.QuranSettings;
import com.belbezo.android.alqurancordoba.view.MainMenuView;
import com.fenvibex.android.log.Logger;

import java.io.IOException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class TurnstileActivity extends Activity {
    private MainMenuView glSurface;
    private RelativeLayout relativeLayout;
    private GestureDetector menuGestureDetector;
    private int indexMenu = -1;
    /**
     * Static, so it survives new instances of this activity within the same process; the setup
     * block in onCreate runs once per process.
     */
    private static boolean firstLaunch = false;
    /**
     * The listener that initializeLocation registered, removed at destroy.
     */
    private LocationListener locationListener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Remove the Title Bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Remove the Status Bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.turnstile_layout);
        glSurface = (MainMenuView) findViewById(R.id.turnstile);
        relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout_turnstile);
        String locale = getResources().getConfiguration().locale.getDisplayName() ;
        Logger.log("locale=>" + locale);
        // Settings are loaded before the first-run check below reads them.
        QuranSettings.load(getSharedPreferences("cordoba_settings", MODE_PRIVATE));
        if (!firstLaunch) {
            firstLaunch = true;
            Intent i = new Intent(this, SplashScreenActivity.class);
            startActivityForResult(i, 1);

            initializeLocation();
            // The block runs while isFirstRun returns false; storing true afterwards keeps it from
            // running on later launches.
            if (!QuranSettings.getInstance().isFirstRun()) {
                initializeFirstLaunch();
                initializeHadistArbain();
                QuranSettings.updateFirstRun(getSharedPreferences("cordoba_settings", MODE_PRIVATE), true);
            }

        }
        menuGestureDetector = new GestureDetector(this, new MenuGestureDetector());
    }

    /**
     * Parses the bundled hadith XML through the manager; any parser, SAX or I/O error is printed
     * and the setup continues.
     */
    protected void initializeHadistArbain() {
        HadistArbainManagerImpl manager = new HadistArbainManagerImpl(this);
        try {
            manager.parseHadits(getResources().getAssets().open("xml/hadits_arbain.xml"));
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    protected void initializeFirstLaunch() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int titleBarSize = 36;
        // Only high, medium and low densities are mapped (72, 48 and 36); any other density, such
        // as extra-high, keeps the default of 36 and is logged.
        switch (dm.densityDpi) {
            case DisplayMetrics.DENSITY_HIGH:
                titleBarSize = 72;
                break;
            case DisplayMetrics.DENSITY_LOW:
                titleBarSize = 36;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                titleBarSize = 48;
                break;
            default:
                Logger.log(this, "Unknown density");
        }

        QuranSettings.getInstance().setTitleBarSize(titleBarSize);
    }

    protected void initializeLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                initializeLocation(location);
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            public void onProviderEnabled(String provider) {
            }

            public void onProviderDisabled(String provider) {
            }
        };
        Criteria criteria = new Criteria();
        // With an empty Criteria and enabledOnly false, the best provider may be one that is
        // currently disabled.
        String bestProvider = locationManager.getBestProvider(criteria, false);
        try {
            // Zero minimum time and distance ask for every update, and each one is saved through
            // initializeLocation(Location). A failure to register is printed and logged with the
            // provider name, and the last-known lookup still runs.
            locationManager.requestLocationUpdates(bestProvider, 0, 0, locationListener);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log("INITIALIZE_LOCATIOIN", bestProvider);
        }
        // A cached fix is used at once when available, first from the chosen provider and then
        // from the network provider, so settings may be filled before any new update arrives.
        Location location = locationManager.getLastKnownLocation(bestProvider);
        if (location != null) {
            initializeLocation(location);
        } else {
            location = locationManager
                    .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location != null) {
                initializeLocation(location);
            }
        }
    }

    public void initializeLocation(Location location) {
        Geocoder geoCoder = new Geocoder(this);

        try {
            // Coordinates are saved before geocoding, so they are kept even when the geocoder
            // throws an IOException or finds no address.
            QuranSettings.saveLocation(getSharedPreferences("cordoba_settings", MODE_PRIVATE), location.getLatitude(), location.getLongitude());

            // Asks for at most one address; only that first address supplies the country and
            // locality.
            List<Address> list = geoCoder.getFromLocation(location.getLatitude(),
                    location.getLongitude(), 1);

            Logger.log("INTIALIZE_LOCATION", "INTIALIZE_LATITUDE=" + location.getLatitude());
            Logger.log("INTIALIZE_LOCATION", "INTIALIZE_LONGITUDE=" + location.getLongitude());
            if ((list != null && list.size() > 0)) {
                Address address = list.get(0);
                QuranSettings.saveCountry(getSharedPreferences("cordoba_settings", MODE_PRIVATE), address.getCountryName());
                QuranSettings.saveLocation(getSharedPreferences("cordoba_settings", MODE_PRIVATE), address.getLocality());
                Logger.log("INTIALIZE_LOCATION", "INTIALIZE_LOCATION=" + QuranSettings.getInstance().getAdzanCity());
            } else {
                Logger.log("INTIALIZE_LOCATION", "INTIALIZE_LOCATION=" + null);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the updates requested in initializeLocation; without this the system would keep
        // delivering fixes to the listener of a destroyed activity.
        if (locationListener != null) {
            ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector's result is ignored, and the event is always passed on to the default
        // handling.
        menuGestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    public void startMenu() {
        // No menu entry is mapped to an activity, so nothing is started
        Intent i = null;
        if (i != null) {
            startActivityForResult(i, 1);
        }
    }

    protected class MenuGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Logger.log("MenuGestureDetector", "double tap click");
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Logger.log("MenuGestureDetector", "single tap click");
            new Runnable() {
                public void run() {
                    startMenu();
                }
            };
            Logger.log(this, "indexMenu=>" + indexMenu);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            Logger.log("MenuGestureDetector", "long tap click");
        }
    }

    /**
     * Only logs the change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.log("turnstile on configuration changed!");
    }
}
