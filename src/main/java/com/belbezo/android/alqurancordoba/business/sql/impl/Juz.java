package com.belbezo.android.alqurancordoba.business.sql.impl;

/**
 * One entry of assets json/juz.json: pages start (inclusive) to end (exclusive). checked and
 * currentDownloaded are the download list's state.
 */
public class Juz {
    private Integer juz;
    private Integer start;
    private Integer end;
    private boolean checked;
    private Integer currentDownloaded = 0;

    public int getJuz() {
        return juz;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public Integer getCurrentDownloaded() {
        return currentDownloaded;
    }

    public void setCurrentDownloaded(Integer currentDownloaded) {
        this.currentDownloaded = currentDownloaded;
    }
}
