/*
 * Finds the text colour and size the system uses for notification titles and body text, so that
 * custom RemoteViews can match them. It builds a throwaway notification whose title and text are
 * marker strings, inflates its standard content view, and walks the view tree for the TextViews
 * showing those markers. The results are cached in static fields on the first call to either
 * public method. If anything throws, both colours become black and the sizes keep their current
 * values, 11 by default.
 */
package com.belbezo.android.alqurancordoba.utils;

import android.app.Notification;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

public class NotificationUpdater {
    private static final String COLOR_SEARCH_RECURSE_TITLE = "TITLE";
    private static final String COLOR_SEARCH_RECURSE_TIP = "TEXT";

    /**
     * null means the colours have not been extracted yet; both public methods use this field as
     * the cache check.
     */
    private static Integer notificationTextColor = null;
    private static Integer notificationTextTitleColor = null;
    /**
     * Stored in sp, because recurseGroup divides the pixel size by scaledDensity.
     */
    private static float notificationTextSize = 11;
    private static float notificationTextTitleSize = 11;

    /**
     * Depth-first search of the tree. E.g. a textSize of 33px with a scaledDensity of 3 gives
     * 11sp. A marker that is never found leaves its fields unchanged.
     */
    private static void recurseGroup(Context context, ViewGroup gp, DisplayMetrics dm) {
        TextView text;
        int count = gp.getChildCount();
        for (int i = 0; i < count; ++i) {
            if (gp.getChildAt(i) instanceof TextView) {
                text = (TextView) gp.getChildAt(i);
                String szText = text.getText().toString();
                if (COLOR_SEARCH_RECURSE_TIP.equals(szText)) {
                    notificationTextColor = text.getTextColors().getDefaultColor();
                    notificationTextSize = text.getTextSize()/dm.scaledDensity;
                } else if (COLOR_SEARCH_RECURSE_TITLE.equals(szText)) {
                    notificationTextTitleColor = text.getTextColors().getDefaultColor();
                    notificationTextTitleSize = text.getTextSize()/dm.scaledDensity;
                }
            } else if (gp.getChildAt(i) instanceof ViewGroup) {
                recurseGroup(context, (ViewGroup)gp.getChildAt(i), dm);
            }
        }
    }

    private static void extractColors(Context context) {
        try {
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(dm);

            // the system's own layout, filled with the marker texts that recurseGroup looks for
            Notification.Builder builder = new Notification.Builder(context)
                    .setContentTitle(COLOR_SEARCH_RECURSE_TITLE).setContentText(COLOR_SEARCH_RECURSE_TIP);
            // From Android N the builder creates the content view itself; on older versions it is
            // read from the built Notification's contentView field.
            RemoteViews contentView = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? builder.createContentView() : builder.build().contentView;
            LinearLayout group = new LinearLayout(context);
            // apply inflates the RemoteViews into real views, with group as the parent used while
            // inflating.
            ViewGroup notificationView = (ViewGroup)contentView.apply(context, group);

            recurseGroup(context, notificationView, dm);

            group.removeAllViews();
        } catch (Exception ex) {
            notificationTextColor = Color.BLACK;
            notificationTextTitleColor = Color.BLACK;
        }
    }

	/**
	 * The size goes through setFloat to TextView.setTextSize(float), which takes sp, the unit the
	 * cached size is in.
	 */
	public static void setTextColourAndSize(Context context, RemoteViews remoteViews, int id) {
        if (notificationTextColor == null)
            extractColors(context);
        remoteViews.setTextColor(id, notificationTextColor);
        remoteViews.setFloat(id, "setTextSize", notificationTextSize);
    }

	public static void setTextTitleColourAndSize(Context context, RemoteViews remoteViews, int id) {
        // This checks the body colour, not the title colour, because a single extraction pass
        // fills both.
        if (notificationTextColor == null)
            extractColors(context);
        remoteViews.setTextColor(id, notificationTextTitleColor);
        remoteViews.setFloat(id, "setTextSize", notificationTextTitleSize);
	}
}
