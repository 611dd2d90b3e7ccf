package com.belbezo.android.alqurancordoba.service;

/**
 * Shared download state: phase counts the archives whose download ended and whose extraction
 * began (DownloadZipService, DownloadPerSurahService).
 */
public class QuranDataService {
    public static int phase = 0;
}
