package com.belbezo.android.alqurancordoba.common;

import com.Renrirex.object.Surah;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Facts of the 604-page Madani mushaf. Surah tables are indexed by surah - 1, juz tables by
 * juz - 1. A juz is the run of pages from its start page up to the next juz's start page, so a
 * juz "touches" every surah shown on those pages. Page 605 stands for the end of the mushaf.
 */
public class QuranInfo {

	public static final String[] SURA_NAMES = {
			"Al-Fatihah", "Al-Baqarah", "Ali 'Imran", "An-Nisa'", "Al-Ma'idah", "Al-An'am", "Al-A'raf",
			"Al-Anfal", "At-Taubah", "Yunus", "Hud", "Yusuf", "Ar-Ra'd", "Ibrahim", "Al-Hijr", "An-Nahl",
			"Al-Isra'", "Al-Kahf", "Maryam", "Taha", "Al-Anbiya'", "Al-Hajj", "Al-Mu'minun", "An-Nur",
			"Al-Furqan", "Asy-Syu'ara'", "An-Naml", "Al-Qasas", "Al-'Ankabut", "Ar-Rum", "Luqman",
			"As-Sajdah", "Al-Ahzab", "Saba'", "Fatir", "Yasin", "As-Saffat", "Sad", "Az-Zumar", "Gafir",
			"Fussilat", "Asy-Syura", "Az-Zukhruf", "Ad-Dukhan", "Al-Jasiyah", "Al-Ahqaf", "Muhammad",
			"Al-Fath", "Al-Hujurat", "Qaf", "Az-Zariyat", "At-Tur", "An-Najm", "Al-Qamar", "Ar-Rahman",
			"Al-Waqi'ah", "Al-Hadid", "Al-Mujadilah", "Al-Hasyr", "Al-Mumtahanah", "As-Saff", "Al-Jumu'ah",
			"Al-Munafiqun", "At-Tagabun", "At-Talaq", "At-Tahrim", "Al-Mulk", "Al-Qalam", "Al-Haqqah",
			"Al-Ma'arij", "Nuh", "Al-Jinn", "Al-Muzzammil", "Al-Muddassir", "Al-Qiyamah", "Al-Insan",
			"Al-Mursalat", "An-Naba'", "An-Nazi'at", "'Abasa", "At-Takwir", "Al-Infitar", "Al-Mutaffifin",
			"Al-Insyiqaq", "Al-Buruj", "At-Tariq", "Al-A'la", "Al-Gasyiyah", "Al-Fajr", "Al-Balad",
			"Asy-Syams", "Al-Lail", "Ad-Duha", "Asy-Syarh", "At-Tin", "Al-'Alaq", "Al-Qadr", "Al-Bayyinah",
			"Az-Zalzalah", "Al-'Adiyat", "Al-Qari'ah", "At-Takasur", "Al-'Asr", "Al-Humazah", "Al-Fil",
			"Quraisy", "Al-Ma'un", "Al-Kausar", "Al-Kafirun", "An-Nasr", "Al-Lahab", "Al-Ikhlas", "Al-Falaq",
			"An-Nas" };

	public static final int[] SURA_NUM_AYAHS = {
			7, 286, 200, 176, 120, 165, 206, 75, 129, 109, 123, 111, 43, 52, 99, 128, 111, 110, 98, 135,
			112, 78, 118, 64, 77, 227, 93, 88, 69, 60, 34, 30, 73, 54, 45, 83, 182, 88, 75, 85,
			54, 53, 89, 59, 37, 35, 38, 29, 18, 45, 60, 49, 62, 55, 78, 96, 29, 22, 24, 13,
			14, 11, 11, 18, 12, 12, 30, 52, 52, 44, 28, 28, 20, 56, 40, 31, 50, 40, 46, 42,
			29, 19, 36, 25, 22, 17, 19, 26, 30, 20, 15, 21, 11, 8, 8, 19, 5, 8, 8, 11,
			11, 8, 3, 9, 5, 4, 7, 3, 6, 3, 5, 4, 5, 6 };

	public static final int[] SURA_PAGE_START = {
			1, 2, 50, 77, 106, 128, 151, 177, 187, 208, 221, 235, 249, 255, 262, 267, 282, 293, 305, 312,
			322, 332, 342, 350, 359, 367, 377, 385, 396, 404, 411, 415, 418, 428, 434, 440, 446, 453, 458, 467,
			477, 483, 489, 496, 499, 502, 507, 511, 515, 518, 520, 523, 526, 528, 531, 534, 537, 542, 545, 549,
			551, 553, 554, 556, 558, 560, 562, 564, 566, 568, 570, 572, 574, 575, 577, 578, 580, 582, 583, 585,
			586, 587, 587, 589, 590, 591, 591, 592, 593, 594, 595, 595, 596, 596, 597, 597, 598, 598, 599, 599,
			600, 600, 601, 601, 601, 602, 602, 602, 603, 603, 603, 604, 604, 604 };

	public static final int[] JUZ_PAGE_START = {
			1, 22, 42, 62, 82, 102, 121, 142, 162, 182, 201, 222, 242, 262, 282,
			302, 322, 342, 362, 382, 402, 422, 442, 462, 482, 502, 522, 542, 562, 582 };

	/** The ayah number that opens each page (index page - 1); 1 means a surah starts the page. */
	private static final int[] PAGE_AYAH_START = {
			1, 1, 6, 17, 25, 30, 38, 49, 58, 62, 70, 77, 84, 89, 94, 102, 106, 113, 120, 127, 135, 142, 146, 154, 164,
			170, 177, 182, 187, 191, 197, 203, 211, 216, 220, 225, 231, 234, 238, 246, 249, 253, 257, 260, 265, 270, 275, 282, 283, 1,
			10, 16, 23, 30, 38, 46, 53, 62, 71, 78, 84, 92, 101, 109, 116, 122, 133, 141, 149, 154, 158, 166, 174, 181, 187,
			195, 1, 7, 12, 15, 20, 24, 27, 34, 38, 45, 52, 60, 66, 75, 80, 87, 92, 95, 102, 106, 114, 122, 128, 135,
			141, 148, 155, 163, 171, 176, 3, 6, 10, 14, 18, 24, 32, 37, 42, 46, 51, 58, 65, 71, 77, 83, 90, 96, 104,
			109, 114, 1, 9, 19, 28, 36, 45, 53, 60, 69, 74, 82, 91, 95, 102, 111, 119, 125, 132, 138, 143, 147, 152, 158,
			1, 12, 23, 31, 38, 44, 52, 58, 68, 74, 82, 88, 96, 105, 121, 131, 138, 144, 150, 156, 160, 164, 171, 179, 188,
			196, 1, 9, 17, 26, 34, 41, 46, 53, 62, 70, 1, 7, 14, 21, 27, 32, 37, 41, 48, 55, 62, 69, 73, 80,
			87, 94, 100, 107, 112, 118, 123, 1, 7, 15, 21, 26, 34, 43, 54, 62, 71, 79, 89, 98, 107, 6, 13, 20, 29,
			38, 46, 54, 63, 72, 82, 89, 98, 109, 118, 5, 15, 23, 31, 38, 44, 53, 64, 70, 79, 87, 96, 104, 1, 6,
			14, 19, 29, 35, 43, 6, 11, 19, 25, 34, 43, 1, 16, 32, 52, 71, 91, 7, 15, 27, 35, 43, 55, 65, 73,
			80, 88, 94, 103, 111, 119, 1, 8, 18, 28, 39, 50, 59, 67, 76, 87, 97, 105, 5, 16, 21, 28, 35, 46, 54,
			62, 75, 84, 98, 1, 12, 26, 39, 52, 65, 77, 96, 13, 38, 52, 65, 77, 88, 99, 114, 126, 1, 11, 25, 36,
			45, 58, 73, 82, 91, 102, 1, 6, 16, 24, 31, 39, 47, 56, 65, 73, 1, 18, 28, 43, 60, 75, 90, 105, 1,
			11, 21, 28, 32, 37, 44, 54, 59, 62, 3, 12, 21, 33, 44, 56, 68, 1, 20, 40, 61, 84, 112, 137, 160, 184,
			207, 1, 14, 23, 36, 45, 56, 64, 77, 89, 6, 14, 22, 29, 36, 44, 51, 60, 71, 78, 85, 7, 15, 24, 31,
			39, 46, 53, 64, 6, 16, 25, 33, 42, 51, 1, 12, 20, 29, 1, 12, 21, 1, 7, 16, 23, 31, 36, 44, 51,
			55, 63, 1, 8, 15, 23, 32, 40, 49, 4, 12, 19, 31, 39, 45, 13, 28, 41, 55, 71, 1, 25, 52, 77, 103,
			127, 154, 1, 17, 27, 43, 62, 84, 6, 11, 22, 32, 41, 48, 57, 68, 75, 8, 17, 26, 34, 41, 50, 59, 67,
			78, 1, 12, 21, 30, 39, 47, 1, 11, 16, 23, 32, 45, 52, 11, 23, 34, 48, 61, 74, 1, 19, 40, 1, 14,
			23, 33, 6, 15, 21, 29, 1, 12, 20, 30, 1, 10, 16, 24, 29, 5, 12, 1, 16, 36, 7, 31, 52, 15, 32,
			1, 27, 45, 7, 28, 50, 17, 41, 68, 17, 51, 77, 4, 12, 19, 25, 1, 7, 12, 22, 4, 10, 17, 1, 6,
			12, 6, 1, 9, 5, 1, 10, 1, 6, 1, 8, 1, 13, 27, 16, 43, 9, 35, 11, 40, 11, 1, 14, 1, 20,
			18, 48, 20, 6, 26, 20, 1, 31, 16, 1, 1, 1, 7, 35, 1, 1, 16, 1, 24, 1, 15, 1, 1, 8, 10,
			1, 1, 1, 1 };

	private static final int[] MADANI_SURAS = { 2, 3, 4, 5, 8, 9, 13, 22, 24, 33, 47, 48, 49, 55, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 76, 98, 99, 110 };

	public static final boolean[] SURA_IS_MAKKI = new boolean[114];
	public static final int[][] SURA_PER_JUZ = new int[30][];
	/** The ayahs on each page as "sura:ayah-[sura:]ayah", indexed by page (1..604). */
	public static final String[] AYAH_TAFSIR_MUFRADAT = new String[605];

	static {
		Arrays.fill(SURA_IS_MAKKI, true);
		for (int sura : MADANI_SURAS)
			SURA_IS_MAKKI[sura - 1] = false;
		for (int juz = 0; juz < 30; juz++) {
			int first = getSuraNumberFromPage(JUZ_PAGE_START[juz]);
			int last = lastSuraOfPage(juz < 29 ? JUZ_PAGE_START[juz + 1] - 1 : 604);
			SURA_PER_JUZ[juz] = new int[last - first + 1];
			for (int i = 0; i < SURA_PER_JUZ[juz].length; i++)
				SURA_PER_JUZ[juz][i] = first + i;
		}
		AYAH_TAFSIR_MUFRADAT[0] = "";
		for (int page = 1; page <= 604; page++) {
			int sura = getSuraNumberFromPage(page), endSura = lastSuraOfPage(page);
			AYAH_TAFSIR_MUFRADAT[page] = sura + ":" + getFirstAyahFromPage(page) + "-"
					+ (endSura == sura ? "" : endSura + ":") + lastAyahOfPage(page);
		}
	}

	private static int clampPage(int page) {
		return Math.max(1, Math.min(604, page));
	}

	/** The surah of the page's first ayah. */
	public static int getSuraNumberFromPage(int page) {
		page = clampPage(page);
		int sura = 0;
		while (sura < 113 && SURA_PAGE_START[sura + 1] < page)
			sura++;
		if (PAGE_AYAH_START[page - 1] == 1 && SURA_PAGE_START[sura] < page)
			sura++;
		return sura + 1;
	}

	private static int lastSuraOfPage(int page) {
		List<Integer> suras = getListSurahFromPage(page);
		return suras.get(suras.size() - 1);
	}

	private static int lastAyahOfPage(int page) {
		int next = getFirstAyahFromPage(page + 1);
		return next == 1 ? SURA_NUM_AYAHS[lastSuraOfPage(page) - 1] : next - 1;
	}

	/** The first ayah number of the page; page 605 (past the end) gives 1. */
	public static int getFirstAyahFromPage(int page) {
		return page > 604 ? 1 : PAGE_AYAH_START[clampPage(page) - 1];
	}

	/** Every surah shown on the page, in order. */
	public static List<Integer> getListSurahFromPage(int page) {
		page = clampPage(page);
		List<Integer> suras = new ArrayList<Integer>();
		for (int sura = getSuraNumberFromPage(page); sura <= 114; sura++) {
			if (!suras.isEmpty() && SURA_PAGE_START[sura - 1] != page)
				break;
			suras.add(sura);
		}
		return suras;
	}

	public static boolean isPageMoreThanOneSurah(int page) {
		return getListSurahFromPage(page).size() > 1;
	}

	/** The page holding the ayah (both 1-based); a surah after 114 gives 605. */
	public static int getPageFromSuraAyah(int sura, int ayah) {
		if (sura > 114)
			return 605;
		sura = Math.max(1, sura);
		int page = SURA_PAGE_START[sura - 1];
		while (page < 604 && getSuraNumberFromPage(page + 1) == sura && PAGE_AYAH_START[page] <= ayah)
			page++;
		return page;
	}

	public static int getJuzByPage(int page) {
		int juz = 1;
		while (juz < 30 && JUZ_PAGE_START[juz] <= page)
			juz++;
		return juz;
	}

	public static int getAyahCountFromNumberSurah(int sura) {
		return SURA_NUM_AYAHS[sura - 1];
	}

	/** The ayah range of each surah of SURA_PER_JUZ[juz] within that juz (juz 0-based). */
	public static List<Surah> getAyatAwalAkhirPerJuz(int juz) {
		int[] suras = SURA_PER_JUZ[juz];
		int lastPage = juz < 29 ? JUZ_PAGE_START[juz + 1] - 1 : 604;
		List<Surah> list = new ArrayList<Surah>();
		for (int i = 0; i < suras.length; i++) {
			int first = i == 0 ? getFirstAyahFromPage(JUZ_PAGE_START[juz]) : 1;
			int last = i == suras.length - 1 ? lastAyahOfPage(lastPage) : SURA_NUM_AYAHS[suras[i] - 1];
			list.add(new Surah(first, last, suras[i], juz + 1));
		}
		return list;
	}

	public static String getSuraName(int index) {
		return SURA_NAMES[index];
	}

	public static String getSuraNameFromPage(int page) {
		return SURA_NAMES[getSuraNumberFromPage(page) - 1];
	}

	public static String getJuzTitle() {
		return "Juz";
	}

	public static String getSuraTitle() {
		return "Surah";
	}

	/** "Makiyyah, 7 ayat" for the 1-based surah number. */
	public static String getSuraListMetaString(int sura) {
		return (SURA_IS_MAKKI[sura - 1] ? "Makiyyah" : "Madaniyyah") + ", " + SURA_NUM_AYAHS[sura - 1] + " ayat";
	}

	public static String getPageTitle(int page) {
		return getSuraTitle() + " " + getPageTitleNoPrefix(page);
	}

	public static String getPageTitle(int page1, int page2) {
		return getSuraTitle() + " " + getSuraNameFromPage(page1) + ", Page " + page1 + "-" + page2;
	}

	public static String getPageTitleNoPrefix(int page) {
		return getSuraNameFromPage(page) + ", Page " + page;
	}

	public static String getTitleActionBar(int page) {
		return getSuraTitle() + " " + getSuraNameFromPage(page);
	}

	public static String getTitleQuranActionBar(int page) {
		return getSuraNameFromPage(page);
	}

	public static String getPageLabel(int page) {
		return "Page " + page + ", " + getJuzTitle() + " " + getJuzByPage(page);
	}
}
