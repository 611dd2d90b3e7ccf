/*
 * Holds one day's prayer times for a city and country, each as a Date built by joining the year,
 * month and day text to a time-of-day string and parsing the result. Three constructors differ in
 * whether imsyak and sunset are included and whether the date parts arrive as strings or ints;
 * setters allow filling the same fields directly instead. The year, month and day are not stored
 * separately; getYear, getMonth and getDate read them back from fajr. A parse failure leaves the
 * failed field and all later fields null while city and country are still set.
 */
package com.belbezo.android.alqurancordoba.business.sql.impl;

import android.annotation.SuppressLint;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class JadwalShalatImpl {

    private Date fajr;
    private Date ashr;
    private Date maghrib;
    private Date isha;
    private Date dzuhr;
    private Date syuruq;
    private Date imsyak;
    private Date sunset;
    private String city;
    private String country;
    /**
     * No constructor assigns id, so it reads 0 until setId is called.
     */
    private long id;

    /**
     * Six-time form: imsyak and sunset are never assigned here and stay null.
     */
    public JadwalShalatImpl(String country, String city, String year, String month, String date,
                            String fajr, String syuruq, String dzuhr, String ashr, String maghrib, String isha) {
        // Each time string is prefixed with the date as year-month-day and a space, then parsed as
        // yyyy-MM-dd HH:mm in the device's default locale and time zone, so the time strings must
        // be 24-hour hours and minutes separated by a colon.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // All parses share one try block, so the first malformed value skips every assignment
        // after it; fields parsed earlier keep their values.
        try {
            this.fajr = formatter.parse(year+"-"+month+"-"+date+" "+fajr);
            this.syuruq = formatter.parse(year+"-"+month+"-"+date+" "+syuruq);
            this.dzuhr = formatter.parse(year+"-"+month+"-"+date+" "+dzuhr);
            this.ashr = formatter.parse(year+"-"+month+"-"+date+" "+ashr);
            this.maghrib = formatter.parse(year+"-"+month+"-"+date+" "+maghrib);
            this.isha = formatter.parse(year+"-"+month+"-"+date+" "+isha);
        } catch (ParseException e) {
            // The exception is only printed; construction still completes, and callers see null
            // for the fields that were not parsed.
            e.printStackTrace();
        }
        // Assigned after the catch, so city and country are set even when parsing fails.
        this.country = country;
        this.city=city;
    }

    /**
     * Eight-time form: same parsing rule as above, with imsyak first and sunset between ashr and
     * maghrib in the argument order.
     */
    public JadwalShalatImpl(String country, String city,String year, String month, String date,
                            String imsyak,String fajr, String syuruq, String dzuhr, String ashr, String sunset,String maghrib, String isha) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        try {
            this.imsyak = formatter.parse(year+"-"+month+"-"+date+" "+imsyak);
            this.fajr = formatter.parse(year+"-"+month+"-"+date+" "+fajr);
            this.syuruq = formatter.parse(year+"-"+month+"-"+date+" "+syuruq);
            this.dzuhr = formatter.parse(year+"-"+month+"-"+date+" "+dzuhr);
            this.ashr = formatter.parse(year+"-"+month+"-"+date+" "+ashr);
            this.sunset = formatter.parse(year+"-"+month+"-"+date+" "+sunset);
            this.maghrib = formatter.parse(year+"-"+month+"-"+date+" "+maghrib);
            this.isha = formatter.parse(year+"-"+month+"-"+date+" "+isha);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        this.country = country;
        this.city=city;
    }

    /**
     * Int form: the numbers are concatenated without zero padding, so month 3 becomes "3". It
     * still parses because SimpleDateFormat reads numeric fields by their digits when hyphens
     * separate them.
     */
    public JadwalShalatImpl(String country, String city,int year, int month, int date,
                            String imsyak,String fajr, String syuruq, String dzuhr, String ashr, String sunset,String maghrib,String isha) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        try {
            this.imsyak = formatter.parse(year+"-"+month+"-"+date+" "+imsyak);
            this.fajr = formatter.parse(year+"-"+month+"-"+date+" "+fajr);
            this.syuruq = formatter.parse(year+"-"+month+"-"+date+" "+syuruq);
            this.dzuhr = formatter.parse(year+"-"+month+"-"+date+" "+dzuhr);
            this.ashr = formatter.parse(year+"-"+month+"-"+date+" "+ashr);
            this.sunset = formatter.parse(year+"-"+month+"-"+date+" "+sunset);
            this.maghrib = formatter.parse(year+"-"+month+"-"+date+" "+maghrib);
            this.isha = formatter.parse(year+"-"+month+"-"+date+" "+isha);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        this.country = country;
        this.city=city;
    }
    /**
     * Every field stays null, and id stays 0, until the setters fill them.
     */
    public JadwalShalatImpl() {

        super();
    }

    /**
     * The year comes from the fajr Date, formatted in the default time zone; it fails when fajr is
     * null, for example after the no-argument constructor or a failed parse.
     */
    public String getYear() {
        return DateFormat.format("yyyy", getFajr()).toString();
    }
    /**
     * Two-digit month taken from fajr, so it depends on fajr being set just as getYear does.
     */
    public String getMonth() {
        return DateFormat.format("MM", getFajr()).toString();
    }

    /**
     * Two-digit day of month taken from fajr.
     */
    public String getDate() {
        return DateFormat.format("dd", getFajr()).toString();
    }
    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }


    public String getCity() {
        return city;
    }


    public void setCity(String city) {
        this.city = city;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setFajr(Date fajr) {
        this.fajr=fajr;
    }

    public void setSyuruq(Date syuruq) {
        this.syuruq=syuruq;
    }

    public void setDzuhr(Date dzuhr) {
        this.dzuhr=dzuhr;
    }

    public void setAshr(Date ashr) {
        this.ashr=ashr;
    }

    public void setMaghrib(Date maghrib) {
        this.maghrib=maghrib;
    }

    public void setIsha(Date isha) {
        this.isha=isha;
    }

    public Date getFajr() {
        return fajr;
    }

    public Date getSyuruq() {
        return syuruq;
    }

    public Date getDzuhr() {
        return dzuhr;
    }

    public Date getAshr() {
        return ashr;
    }

    public Date getMaghrib() {
        return maghrib;
    }

    public Date getIsha() {
        return isha;
    }

    public Date getImsyak() {
        return imsyak;
    }

    public void setImsyak(Date imsyak) {
        this.imsyak = imsyak;
    }

    public Date getSunset() {
        return sunset;
    }

    public void setSunset(Date sunset) {
        this.sunset = sunset;
    }
}
