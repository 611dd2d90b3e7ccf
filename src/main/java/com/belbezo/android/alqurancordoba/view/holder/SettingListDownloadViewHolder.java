/*
 * Holds the widgets of one download row. The checkbox and juz label go through accessors, while
 * the progress bar, percentage label and animation thread are public fields that callers read and
 * write directly.
 */
package com.belbezo.android.alqurancordoba.view.holder;

import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belbezo.android.alqurancordoba.fragments.DownloadImageFragment;

public class SettingListDownloadViewHolder {
    private CheckBox cb1;
    private TextView textJuz;
    public ProgressBar progressBar;
    public TextView percentageTextView;
    public DownloadImageFragment.AnimatedThread animatedThread;

    public CheckBox getCb1() {
        return cb1;
    }

    public void setCb1(CheckBox cb1) {
        this.cb1 = cb1;
    }

    public TextView getTextJuz() {
        return textJuz;
    }

    public void setTextJuz(TextView textJuz) {
        this.textJuz = textJuz;
    }
}
