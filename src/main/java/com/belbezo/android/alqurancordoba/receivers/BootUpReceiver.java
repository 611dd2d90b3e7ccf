/*
 * Starts a repeating alarm that launches NotificationService whenever this receiver gets a
 * broadcast. The first start comes about ten seconds after receipt and later ones roughly every
 * ten seconds, as an inexact RTC_WAKEUP alarm that can wake the device.
 */
package com.belbezo.android.alqurancordoba.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belbezo.android.alqurancordoba.service.NotificationService;
import com.fenvibex.android.log.Logger;

import java.util.Date;

public class BootUpReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Set the alarm here.
        Logger.log(this, "load on boot complete => " + new Date());

        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on each broadcast,
        // so setting the alarm again replaces the earlier one instead of adding another.
        PendingIntent pi = PendingIntent.getService(context, 0, new Intent(context, NotificationService.class), PendingIntent.FLAG_UPDATE_CURRENT );
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 10000L, 10000L, pi);
    }
}
