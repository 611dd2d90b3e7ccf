/*
 * Holds the views of one surah row so they can be found once and then reused. Every field is set
 * and read through plain accessors with no logic, and a field that was never set returns null.
 */
package com.belbezo.android.alqurancordoba.view.holder;

import android.view.View;
import android.widget.TextView;

public class QuranViewSurahHolder {
    private TextView text1;
    private TextView text2;
    private TextView text3;
    private TextView textView4;
    private TextView namaSurat;
    private TextView ketSurat;
    private TextView page;
    /**
     * Root view of the row, kept next to the separate text views so callers can reach the whole
     * row as well as its parts.
     */
    private View layout;

    public TextView getText1() {
        return text1;
    }

    public void setText1(TextView text1) {
        this.text1 = text1;
    }

    public TextView getText2() {
        return text2;
    }

    public void setText2(TextView text2) {
        this.text2 = text2;
    }

    public TextView getText3() {
        return text3;
    }

    public void setText3(TextView text3) {
        this.text3 = text3;
    }

    public TextView getNamaSurat() {
        return namaSurat;
    }

    public void setNamaSurat(TextView namaSurat) {
        this.namaSurat = namaSurat;
    }

    public TextView getKetSurat() {
        return ketSurat;
    }

    public void setKetSurat(TextView ketSurat) {
        this.ketSurat = ketSurat;
    }

    public TextView getPage() {
        return page;
    }

    public void setPage(TextView page) {
        this.page = page;
    }

    public View getLayout() {
        return layout;
    }

    public void setLayout(View layout) {
        this.layout = layout;
    }

    public TextView getTextView4() {
        return textView4;
    }

    public void setTextView4(TextView textView4) {
        this.textView4 = textView4;
    }
}
