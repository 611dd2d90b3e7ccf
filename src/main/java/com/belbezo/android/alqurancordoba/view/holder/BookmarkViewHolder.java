package com.belbezo.android.alqurancordoba.view.holder;

/**
 * Holds the three text views of one bookmark row: the same holder as a surah row's.
 */
public class BookmarkViewHolder extends QuranViewSurahHolder {
}
