package com.Renrirex.object;

/**
 * One surah's verse range within a juz. The downloader treats ayatAwal and ayatAkhir as the first
 * and last verse, both included.
 */
public class Surah {
	
	int ayatAwal;
	int ayatAkhir;
	int Surahke;
	int juz;
	
	public Surah(int ayatAwal,int ayatAkhir,int Surahke,int juz)
	{
		this.ayatAwal=ayatAwal;
		this.ayatAkhir=ayatAkhir;
		this.Surahke=Surahke;
		this.juz=juz;
	}
	public int getSurahke() {
		return Surahke;
	}
	public void setSurahke(int surahke) {
		Surahke = surahke;
	}
	public int getJuz() {
		return juz;
	}
	public void setJuz(int juz) {
		this.juz = juz;
	}
	public int getAyatAwal() {
		return ayatAwal;
	}
	public void setAyatAwal(int ayatAwal) {
		this.ayatAwal = ayatAwal;
	}
	public int getAyatAkhir() {
		return ayatAkhir;
	}
	public void setAyatAkhir(int ayatAkhir) {
		this.ayatAkhir = ayatAkhir;
	}
}
