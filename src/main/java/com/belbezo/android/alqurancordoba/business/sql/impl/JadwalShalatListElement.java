/*
 * Row model for a list of prayer times, holding a name, a display time string, an alarm flag and a
 * ToggleButton reference as public fields that callers read and write directly.
 */
package com.belbezo.android.alqurancordoba.business.sql.impl;

import android.annotation.SuppressLint;
import android.widget.ToggleButton;

import java.text.SimpleDateFormat;
import java.util.Date;

public class JadwalShalatListElement {

    public String shalat;
    public String waktu;
    /**
     * No constructor assigns toggle; it stays null until a caller sets it.
     */
    public ToggleButton toggle;
    public boolean alarm;

    @SuppressLint("SimpleDateFormat")
    public JadwalShalatListElement(String shalat,Date waktu){
        // Formats to a 24-hour hours:minutes string, so 4:05 PM becomes "16:05"; alarm keeps its
        // default of false.
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
        this.shalat=shalat;
        this.waktu=formatter.format(waktu);
    }

    public JadwalShalatListElement(String shalat, String waktu) {
        this.shalat=shalat;
        this.waktu=waktu;

    }

    public JadwalShalatListElement(String shalat, String waktu,boolean alarm){
        this.shalat=shalat;
        this.waktu=waktu;
        this.alarm=alarm;
    }
}
