/*
 * Shows a dialog where the user picks a sura and an ayah from two spinners and jumps to the Quran
 * page holding that verse. onCreate sets the layout, wires the two buttons, then fills the
 * spinners; picking a sura rebuilds the ayah spinner with the numbers 1 to that sura's ayah count.
 * The jump button turns the chosen pair into a page through QuranInfo, stores it in page (null
 * when outside 1 to 604), hides the keyboard, closes the dialog and then passes the page to the
 * QuranMenuListener. Cancel clears page and closes. showSuras also builds per-juz sura lists and
 * juz and sura elements kept in fields.
 */
package com.belbezo.android.alqurancordoba.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belbezo.android.alqurancordoba.R;
import com.belbezo.android.alqurancordoba.common.QuranInfo;
import com.belbezo.android.alqurancordoba.common.QuranMenuListener;

import java.util.ArrayList;

public class QuranJumpDialog3 extends Dialog {
	/**
	 * Result of the last jump, read through getPage; null after cancel or an out-of-range page.
	 */
	private Integer page = null;
	private QuranElement[] element_juz;
	private QuranMenuListener qml;
	JuzAdapter suraAdapter;
	/**
	 * One-based sura and ayah numbers taken from the spinners at the last jump click.
	 */
	public int surah_ke, ayah_ke;
	Spinner surahSpinner, ayahSpinner;
	/**
	 * mylist and mylist2 hold one entry per juz, 30 in all, and showSuras fills both with the same
	 * titles.
	 */
	Juz[] mylist2 = new Juz[30];
	Juz[] mylist = new Juz[30];
	String[] nama_surat = QuranInfo.SURA_NAMES;
	/**
	 * Instance initializers run after super(context) in the constructor, so getContext() already
	 * has the dialog's context here.
	 */
	ArrayAdapter<String> isi_spinner_surah = new ArrayAdapter<String>(
			getContext(), android.R.layout.simple_dropdown_item_1line,
			nama_surat);
	Activity act = new Activity();

	public QuranJumpDialog3(Context context, QuranMenuListener qml) {
		super(context);
		this.qml = qml;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jump_to3);
		// The click listeners read surahSpinner and ayahSpinner only when clicked, so assigning them
		// after this call still works.
		showJumpDialog();
		surahSpinner = (Spinner) findViewById(R.id.spinner_surah2);
		ayahSpinner = (Spinner) findViewById(R.id.spinner_ayah);

		isi_spinner_surah
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// getOwnerActivity returns null unless an owner activity was set on this dialog.
		act = this.getOwnerActivity();
		// Must run after surahSpinner and ayahSpinner are found, since it sets their adapters and
		// listener.
		showSuras();
	}

	public void showJumpDialog() {
		setTitle(R.string.jump_dialog_title3);
		final Button gotoButton = (Button) findViewById(R.id.jumpButton2);
		gotoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Spinner positions are zero-based, so position 0 becomes sura 1 and ayah 1.
				int point_surah = surahSpinner.getSelectedItemPosition() + 1;
				int point_ayah = ayahSpinner.getSelectedItemPosition() + 1;
				surah_ke = point_surah;
				ayah_ke = point_ayah;
				Log.d("Paging", "Selected surah_ke: " + surah_ke + " ayah_kee: "
						+ ayah_ke);
				Log.d("Paging",
						"jump page to: "
								+ QuranInfo.getPageFromSuraAyah(surah_ke,
										ayah_ke));
				// jump stores the range-checked page and closes the dialog; the listener is then
				// given the page exactly as QuranInfo computed it.
				jump(QuranInfo.getPageFromSuraAyah(surah_ke, ayah_ke));

				qml.jumpTo(QuranInfo.getPageFromSuraAyah(surah_ke, ayah_ke));
			}
		});

		final Button cancel = (Button) findViewById(R.id.cancelButton2);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				page = null;
				leave();
			}
		});
	}

	public Integer getPage() {
		return page;
	}

	public void jump(int halaman) { 
		int page1 = halaman;

		// Pages 1 to 604 are kept; for example 605 or 0 becomes 0 and page ends up null, while 12
		// stays 12.
		if (page1 <= 0 || page1 >= 605) {
			page1 = 0;
		}
		if (page1 > 0) {
			page = Integer.valueOf(page1);
		} else {
			page = null;
		}

		leave();
	}

	/**
	 * Uses surahSpinner's window token, so this must not run before onCreate has assigned
	 * surahSpinner.
	 */
	public void leave() {
		// Hide keyboard
		InputMethodManager imm = (InputMethodManager) surahSpinner.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(surahSpinner.getWindowToken(), 0);

		cancel();
	}

	/**
	 * Builds the juz and sura lists from QuranInfo's start-page tables, then sets the sura adapter
	 * and the listener that fills the ayah spinner.
	 */
	public void showSuras() {
		QuranElement[] elements = new QuranElement[114];
		element_juz = new QuranElement[30];
		int pos = 0, posjuz = 0;
		int sura = 1;
		for (int juz = 1; juz <= 30; ++juz) {
			element_juz[posjuz++] = new QuranElement(QuranInfo.getJuzTitle()
					+ " " + juz, true, juz, QuranInfo.JUZ_PAGE_START[juz - 1]);
			// The next juz's first page bounds this juz; juz 30 uses 605, past the last page, so
			// it takes every remaining sura.
			final int next = juz == 30 ? 605
					: QuranInfo.JUZ_PAGE_START[juz];
			// sura is not reset between juz, so each sura is added once, under the first juz whose
			// next start page is above the sura's start page.
			while (sura <= 114 && QuranInfo.SURA_PAGE_START[sura - 1] < next) {
				String title = (sura) + ". " + QuranInfo.getSuraTitle() + " "
						+ QuranInfo.getSuraName(sura - 1);
				elements[pos++] = new QuranElement(title, false, sura,
						QuranInfo.SURA_PAGE_START[sura - 1]);
				++sura;
			}
		}

		for (int juz = 0; juz < QuranInfo.JUZ_PAGE_START.length; juz++) {

			mylist[juz] = new Juz(juz + 1);
			mylist2[juz] = new Juz(juz + 1);

			// Inclusive page range of this juz; the last juz uses 1000 as its top so any later
			// start page counts.
			int batasbawah = QuranInfo.JUZ_PAGE_START[juz];
			int batasatas;
			if (juz != 29) {
				batasatas = QuranInfo.JUZ_PAGE_START[juz + 1] - 1;
			} else {
				batasatas = 1000;
			}

			for (int j = 0; j < QuranInfo.SURA_PAGE_START.length; j++) {

				if (QuranInfo.SURA_PAGE_START[j] >= batasbawah
						&& QuranInfo.SURA_PAGE_START[j] <= batasatas) {
					if (j > 0) {
						// When sura j+1 starts inside this juz but sura j started before it, sura
						// j runs into this juz and is listed first.
						if (QuranInfo.SURA_PAGE_START[j - 1] < batasbawah) {
							// Index j-1 is sura j, so j is its one-based number here.
							String title = j + " "
									+ QuranInfo.getSuraName(j - 1);
							Log.d("Pagination", title);
							mylist[juz].listSurah.add(title);
							mylist2[juz].listSurah.add(title);
						}
					}
					String title = (j + 1) + " " + QuranInfo.getSuraName(j);
					mylist[juz].listSurah.add(title);
					mylist2[juz].listSurah.add(title);
				}
			}
			// A juz in which no sura starts repeats the last title of the previous juz, the sura
			// that runs through it.
			if (mylist[juz].listSurah.size() == 0) {
				mylist[juz]
						.listSurah
						.add(mylist[juz - 1].listSurah
								.get(mylist[juz - 1].listSurah.size() - 1));
				mylist2[juz]
						.listSurah
						.add(mylist[juz - 1].listSurah
								.get(mylist[juz - 1].listSurah.size() - 1));
			}

		}

		suraAdapter = new JuzAdapter(getContext(), mylist);

		// The sura spinner shows the plain name list; selecting an item triggers the listener
		// below.
		surahSpinner.setAdapter(isi_spinner_surah);
		ayahSpinner.setPadding(5, 0, 0, 0);
		surahSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				ArrayList<String> list_ayah = new ArrayList<String>();
				// The selected position indexes the ayah-count table directly; a sura with 7 ayahs
				// yields the entries "1" to "7".
				int num_ayah = QuranInfo.SURA_NUM_AYAHS[surahSpinner
						.getSelectedItemPosition()];

				for (int i = 0; i <= num_ayah - 1; i++) {
					list_ayah.add(i, String.valueOf(i + 1));

				}

				ArrayAdapter<String> adapter_ayah = new ArrayAdapter<String>(
						getContext(),
						android.R.layout.simple_dropdown_item_1line, list_ayah);

				adapter_ayah
						.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				ayahSpinner.setAdapter(adapter_ayah);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}

		});
	}

	/**
	 * One juz number with the display titles of the suras listed under it.
	 */
	class Juz {
		public int nomer_juz;
		public ArrayList<String> listSurah;

		public Juz(int no) {
			nomer_juz = no;
			listSurah = new ArrayList<String>();
		}

		/**
		 * Joins titles with newlines and trims the trailing one; an empty list gives an empty
		 * string.
		 */
		public String getSurah() {
			String temp = "";
			for (int i = 0; i < listSurah.size(); i++) {
				temp += listSurah.get(i) + "\n";
			}
			return temp.trim();
		}
	}

	/**
	 * Adapter whose rows show "Juz n" above that juz's sura titles, both in the font from the
	 * app's assets.
	 */
	protected class JuzAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context ctx;
		private Juz[] juz;

		public JuzAdapter(Context context, Juz[] list_juz) {
			ctx = context;
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(context);
			juz = list_juz;
		}

		@Override
		public int getCount() {
			return juz.length;
		}

		@Override
		public Object getItem(int arg0) {
			return juz[arg0];
		}

		@Override
		public long getItemId(int arg0) {
			// Every item reports id 0.
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// A new row is inflated and the font reloaded from assets on each call; the passed-in
			// view is not reused.
			View row = mInflater.inflate(
					com.belbezo.android.alqurancordoba.R.layout.quranrow_juz,
					null);
			TextView juzLabel = (TextView) row
					.findViewById(com.belbezo.android.alqurancordoba.R.id.noJuz);
			TextView surahLabel = (TextView) row
					.findViewById(com.belbezo.android.alqurancordoba.R.id.listSurah);
			Typeface tf = Typeface.createFromAsset(ctx.getAssets(),
					"fonts/SAN.TTF");

			juzLabel.setText("Juz " + juz[position].nomer_juz);
			juzLabel.setTypeface(tf);
			surahLabel.setText(juz[position].getSurah());
			surahLabel.setTypeface(tf);

			return row;
		}
	}

	/**
	 * Adapter over QuranElement entries that shows each element's text and blanks the second
	 * label.
	 */
	protected static class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private QuranElement[] elements;

		public EfficientAdapter(Context context, QuranElement[] metadata) {
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(context);
			elements = metadata;
		}

		@Override
		public int getCount() {
			return elements.length;
		}

		@Override
		public Object getItem(int position) {
			return elements[position];
		}

		@Override
		public long getItemId(int position) {
			// Item ids are the positions themselves.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = mInflater.inflate(R.layout.quran_row_spinner, null);

			TextView noJuz = (TextView) view.findViewById(R.id.noJuz);
			TextView listsura = (TextView) view.findViewById(R.id.listSurah);

			noJuz.setText(elements[position].text);
			listsura.setText("");

			return view;

		}

		static class ViewHolder {
			TextView metadata;
			TextView text;
			ImageView row_icon;
			TextView page;
		}
	}

	/**
	 * Same rows as JuzAdapter but built from the spinner row layout and its own label ids.
	 */
	class JuzAdapter2 extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context ctx;
		private Juz[] juz;

		public JuzAdapter2(Context context, Juz[] list_juz) {
			ctx = context;
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(context);
			juz = list_juz;
		}

		@Override
		public int getCount() {
			return juz.length;
		}

		@Override
		public Object getItem(int arg0) {
			return juz[arg0];
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			View row = mInflater
					.inflate(
							com.belbezo.android.alqurancordoba.R.layout.quran_row_spinner,
							null);
			TextView juzLabel = (TextView) row
					.findViewById(com.belbezo.android.alqurancordoba.R.id.noJuzSpinner);
			TextView surahLabel = (TextView) row
					.findViewById(com.belbezo.android.alqurancordoba.R.id.listSurahSpinner);
			Typeface tf = Typeface.createFromAsset(ctx.getAssets(),
					"fonts/SAN.TTF");

			juzLabel.setText("Juz " + juz[position].nomer_juz);
			juzLabel.setTypeface(tf);
			surahLabel.setText(juz[position].getSurah());
			surahLabel.setTypeface(tf);

			return row;
		}
	}

	/**
	 * One list entry: isJuz tells a juz header from a sura, number is the juz or sura number, and
	 * page is where it starts.
	 */
	protected class QuranElement {
		public String text;
		public boolean isJuz;
		public int number;
		public int page;

		public QuranElement(String text, boolean isJuz, int number, int page) {
			this.text = text;
			this.isJuz = isJuz;
			this.number = number;
			this.page = page;
		}
	}

}
