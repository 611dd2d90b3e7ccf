package com.belbezo.android.alqurancordoba.view.holder;

import android.widget.TextView;

/**
 * Holds the three text views of one bookmark row so they are found once and reused from the
 * row's tag.
 */
public class BookmarkViewHolder {
    private TextView text1;
    private TextView text2;
    private TextView text3;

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
}
