package com.belbezo.android.alqurancordoba;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class AlquranCordobaApplication extends Application {
    private Tracker mTracker;

    /**
     * The app's analytics tracker, made on first use with the id in R.string.ga_trackingId.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(getString(R.string.ga_trackingId));
        }
        return mTracker;
    }
}
