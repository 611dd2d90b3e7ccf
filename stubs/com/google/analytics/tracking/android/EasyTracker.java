// Stand-in for the unserved library com.google.analytics.tracking.android (Google Analytics SDK v3,
// EasyTracker), written from its callers in this app (TafsirNewActivity: getInstance, activityStart,
// activityStop). It hands on to play-services-analytics: the activity's start and stop are reported
// to GoogleAnalytics, and a start sends a screen view named after the activity to a tracker for the
// app's string resource ga_trackingId (as EasyTracker read it), when the app has one.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class EasyTracker {

    private static EasyTracker instance;

    private final GoogleAnalytics analytics;
    private final Tracker tracker;

    private EasyTracker(Context context) {
        analytics = GoogleAnalytics.getInstance(context);
        int trackingId = context.getResources().getIdentifier("ga_trackingId", "string", context.getPackageName());
        tracker = trackingId == 0 ? null : analytics.newTracker(context.getString(trackingId));
    }

    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EasyTracker(context.getApplicationContext());
        }
        return instance;
    }

    public void activityStart(Activity activity) {
        analytics.reportActivityStart(activity);
        if (tracker != null) {
            tracker.setScreenName(activity.getClass().getCanonicalName());
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    public void activityStop(Activity activity) {
        analytics.reportActivityStop(activity);
    }
}
