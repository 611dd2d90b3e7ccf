package com.belbezo.android.alqurancordoba.business.sql.impl;

/**
 * One ayah on a page, as the murottal player queues it.
 */
public class AyahImpl {
    private int page;
    private Integer surah;
    private Integer ayah;

    public AyahImpl(int page, Integer surah, Integer ayah) {
        this.page = page;
        this.surah = surah;
        this.ayah = ayah;
    }

    public int getPage() {
        return page;
    }

    public Integer getSurah() {
        return surah;
    }

    public Integer getAyah() {
        return ayah;
    }
}
