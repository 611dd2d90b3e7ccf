package com.belbezo.android.alqurancordoba.business.sql.impl;

import com.belbezo.android.alqurancordoba.common.QuranInfo;

/**
 * A row of the surah index: a juz header (number = juz) or a surah (number = surah).
 */
public class QuranElementImpl {
    public String text;
    public boolean isJuz;
    public int number;
    public int page;
    public boolean ismaki;

    public QuranElementImpl(String text, boolean isJuz, int number, int page) {
        this.text = text;
        this.isJuz = isJuz;
        this.number = number;
        this.page = page;
        this.ismaki = !isJuz && QuranInfo.SURA_IS_MAKKI[number - 1];
    }
}
