/*
 * Builds a list of juz and sura rows in a ListView and turns a tapped row into a page jump. The
 * constructor stores the context in a static field that the adapters read through getCtx, installs
 * the click listener, then calls showSuras. showSuras fills two parallel arrays, each juz heading
 * followed by the suras listed for that juz, and hands both to a new ListViewSurahAdapter. A tap
 * takes its page from the row's text4 label and passes it to QuranMenuListener.jumpTo.
 * EfficientAdapter draws heading rows and sura rows differently and can filter rows by title.
 */
package com.belbezo.android.alqurancordoba.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belbezo.android.alqurancordoba.R;
import com.belbezo.android.alqurancordoba.adapter.ListViewSurahAdapter;
import com.belbezo.android.alqurancordoba.business.sql.impl.QuranElementImpl;
import com.belbezo.android.alqurancordoba.common.QuranInfo;
import com.belbezo.android.alqurancordoba.common.QuranMenuListener;
import com.belbezo.android.alqurancordoba.view.holder.QuranViewSurahHolder;
import com.fenvibex.android.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class QuranViewSurah {
	/**
	 * Filled with equal but separate objects from tempElements, and both arrays go to the adapter.
	 */
	private QuranElementImpl[] elements;
	private QuranElementImpl[] tempElements;
	private ListViewSurahAdapter suraAdapter;
	/**
	 * Static, so every instance shares it and the most recently constructed one overwrites it.
	 */
	private static Context ctx;
	private ListView viewSura;
	private QuranMenuListener qml;

	public QuranViewSurah(Context ctx, ListView viewSura, QuranMenuListener qmlp) {
		this.qml = qmlp;
		QuranViewSurah.ctx = ctx;
		this.viewSura = viewSura;
		viewSura.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				// The jump page comes from the row's visible text4 label, not from elem, which is
				// read only for the log line.
				QuranElementImpl elem = elements[position];
				TextView pageView = (TextView) view.findViewById(R.id.text4);
				// A missing or empty label means no jump; non-numeric text makes Integer.parseInt
				// throw NumberFormatException.
				if (pageView != null && !pageView.getText().toString().equals("")) {
					String pageText = pageView.getText().toString();
					qml.jumpTo(Integer.parseInt(pageText));
				}
				Logger.log(this, "Selected item: " + position + " goto page: " + elem.page);
			}
		});
		showSuras();
	}

	public void showSuras() {
		int pos = 0;
		// The loops write 30 headings plus one slot per entry of SURA_PER_JUZ, so those entries
		// must total 166 - 30 = 136 to fill the arrays exactly.
		elements = new QuranElementImpl[114 + 30 + 22];
		tempElements = new QuranElementImpl[114 + 30 + 22];

		for (int juz = 1; juz <= 30; juz++) {
			// Heading row: isJuz is true, number is the juz number and page is the juz's first
			// page.
			elements[pos] = new QuranElementImpl(QuranInfo.getJuzTitle() + " " + juz, true, juz, QuranInfo.JUZ_PAGE_START[juz - 1]);
			tempElements[pos] = new QuranElementImpl(QuranInfo.getJuzTitle() + " " + juz, true, juz, QuranInfo.JUZ_PAGE_START[juz - 1]);
			pos++;

			// Entries are 1-based sura numbers, hence the -1 when indexing the sura tables.
			int[] surahList = QuranInfo.SURA_PER_JUZ[juz - 1];
			for (int j = 0; j < surahList.length; j++) {
				String title = QuranInfo.getSuraName(surahList[j] - 1);
				int pageSurah = QuranInfo.SURA_PAGE_START[surahList[j] - 1];
				// The first sura under a juz points at the juz's start page instead of the sura's
				// own start, so a sura that carries over into this juz opens where the juz begins.
				if (j == 0) {
					pageSurah = QuranInfo.JUZ_PAGE_START[juz - 1];
				}
				elements[pos] = new QuranElementImpl(title, false, surahList[j], pageSurah);
				tempElements[pos] = new QuranElementImpl(title, false, surahList[j], pageSurah);
				pos++;
			}
		}
		// A new adapter is built on each call, so calling showSuras again resets the list to the
		// full contents.
		suraAdapter = new ListViewSurahAdapter(ctx, elements, tempElements);
		viewSura.setAdapter(suraAdapter);
	}

	public static Context getCtx() {
		return ctx;
	}

	/**
	 * Binds each element's text, a meta string for its number and its page into quranrow_surah
	 * rows, using a font loaded from assets.
	 */
	private class SuraAdapter extends BaseAdapter {
		private Context ctx;
		private LayoutInflater mInflater;
		/**
		 * Reassigned on every getView call, so it only holds the holder of the row being bound.
		 */
		private QuranViewSurahHolder holder;
		private Typeface tf;
		public SuraAdapter(Context context) {
			this.ctx = context;
			mInflater = LayoutInflater.from(context);
			tf = Typeface.createFromAsset(ctx.getAssets(), "fonts/BAUHS93.TTF");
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
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = mInflater.inflate(R.layout.quranrow_surah, null);
				TextView namaSuratView = (TextView) view.findViewById(R.id.namasurat);
				namaSuratView.setTypeface(tf);
				TextView ketSuratView = (TextView) view.findViewById(R.id.ketSurat);
				ketSuratView.setTypeface(tf);
				TextView pageView = (TextView) view.findViewById(R.id.page);
				pageView.setTypeface(tf);
				holder = new QuranViewSurahHolder();
				holder.setText1(namaSuratView);
				holder.setText2(ketSuratView);
				holder.setText3(pageView);
				view.setTag(holder);
			} else {
				holder = (QuranViewSurahHolder) view.getTag();
			}

			holder.getText1().setText(String.valueOf(elements[position].text));
			// For heading rows, number is the juz number, not a sura number.
			String info = QuranInfo.getSuraListMetaString(elements[position].number);
			holder.getText2().setText(info);
			holder.getText3().setText(String.valueOf(elements[position].page));
			return view;
		}
	}

	/**
	 * Keeps the full set in originalElement for searching and shows elmnt. Note that the
	 * constructor's second argument becomes originalElement and its third becomes elmnt.
	 */
	protected static class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private QuranElement[] elmnt;
		private QuranElement[] originalElement;
		private QuranViewSurahHolder holder;
		private Typeface face;

		public EfficientAdapter(Context context, QuranElement[] originalElement, QuranElement[] metadata) {
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(context);
			this.elmnt = metadata;
			this.originalElement = originalElement;
			// The font is loaded through the outer class's static ctx, not the context argument,
			// so a QuranViewSurah must have been constructed first.
			face = Typeface.createFromAsset(ctx.getAssets(), "fonts/DOSIS-MEDIUM.OTF");
		}

		/**
		 * The number of items in the list
		 *
		 * @see android.widget.ListAdapter#getCount()
		 */
		@Override
		public int getCount() {
			return elmnt.length;
		}

		/**
		 * Since the data comes from an array, just returning the index is
		 * sufficent to get at the data. If we were using a more complex data
		 * structure, we would return whatever object represents one row in the
		 * list.
		 *
		 * @see android.widget.ListAdapter#getItem(int)
		 */
		@Override
		public Object getItem(int position) {
			return elmnt[position];
		}

		/**
		 * Use the array index as a unique id.
		 *
		 * @see android.widget.ListAdapter#getItemId(int)
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Make a view to hold each row.
		 *
		 * @see android.widget.ListAdapter#getView(int, android.view.View,
		 *      android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// When convertView is not null, we can reuse it directly, there is
			// no need
			// to reinflate it. We only inflate a new View when the view
			// supplied by ListView is null.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.quranjuz_row2, null);

				View layout = convertView.findViewById(R.id.linearLayout99);
				TextView text1 = (TextView) convertView.findViewById(R.id.text1);
				text1.setTypeface(face);
				TextView text2 = (TextView) convertView.findViewById(R.id.text2);
				text2.setTypeface(face);
				TextView text3 = (TextView) convertView.findViewById(R.id.text3);
				text3.setTypeface(face);
				TextView text4 = (TextView) convertView.findViewById(R.id.text4);
				text4.setTypeface(face);
				holder = new QuranViewSurahHolder();
				holder.setLayout(layout);
				holder.setNamaSurat(text1);
				holder.setKetSurat(text2);
				holder.setPage(text3);
				holder.setTextView4(text4);
				convertView.setTag(holder);
			} else {
				// Get the holder back to get fast access to the TextViews.
				holder = (QuranViewSurahHolder) convertView.getTag();
			}

			// Bind the data efficiently with the holder.
			if (elmnt[position].isJuz) {
				// Heading rows show only the title. The page is still written into text4 but
				// hidden, and the click listener reads text4 whatever its visibility.
				holder.getLayout().setBackgroundColor(QuranViewSurah.getCtx().getResources().getColor(R.color.juz_list_bg));
				holder.getNamaSurat().setTextColor(QuranViewSurah.getCtx().getResources().getColor(R.color.juz_list_text_color));
				holder.getNamaSurat().setVisibility(View.VISIBLE);
				holder.getNamaSurat().setText(elmnt[position].text);
				holder.getKetSurat().setText("");
				holder.getPage().setText("");
				holder.getTextView4().setText(String.valueOf(elmnt[position].page));
				holder.getTextView4().setVisibility(View.INVISIBLE);
			} else {
				// Content rows show the sura number in the first text and the name in the second,
				// followed by a Makkiyah or Madaniyyah label.
				holder.getLayout().setBackgroundColor(QuranViewSurah.getCtx().getResources().getColor(R.color.juz_list_bg_content));
				holder.getNamaSurat().setTextColor(Color.BLACK);
				holder.getNamaSurat().setText(String.valueOf(elmnt[position].number));
				holder.getKetSurat().setText(elmnt[position].text);

				if (elmnt[position].ismaki) {
					holder.getPage().setText("Makiyyah");
				} else {
					holder.getPage().setText("Madaniyyah");
				}
				holder.getTextView4().setText(String.valueOf(elmnt[position].page));
				holder.getTextView4().setVisibility(View.VISIBLE);
			}
			return convertView;
		}

		public QuranElement[] getElmnt() {
			return elmnt;
		}

		public void setElmnt(QuranElement[] elmnt) {
			this.elmnt = elmnt;
		}

		/**
		 * Matches a case-insensitive substring against every original element, headings included.
		 * An empty searchText matches all rows, and a null one throws NullPointerException.
		 */
		public void searchViewSurah(String searchText) {
			List<QuranElement> tempElms = new ArrayList<QuranElement>();
			for (int i = 0; i < originalElement.length; i++) {
				if (originalElement[i].text.toUpperCase().contains(searchText.toUpperCase())) {
					tempElms.add(originalElement[i]);
				}
			}
			Logger.log("elms.length=>" + tempElms.size());
			// Swaps in the filtered array, and notifyDataSetChanged redraws the list from it.
			elmnt = tempElms.toArray(new QuranElement[tempElms.size()]);
			this.notifyDataSetChanged();
		}
	}

	protected class QuranElement {
		public String text;
		public boolean isJuz;
		public int number;
		public int page;
		public boolean ismaki;

		public QuranElement(String text, boolean isJuz, int number, int page) {
			this.text = text;
			this.isJuz = isJuz;
			this.number = number;
			this.page = page;
			// Indexes SURA_IS_MAKKI by number - 1 for heading rows too, which then read the flag
			// at their juz number. The adapter ignores ismaki for headings.
			this.ismaki = QuranInfo.SURA_IS_MAKKI[number - 1];
		}
	}

	public ListView getViewSura() {
		return viewSura;
	}

	public void setViewSura(ListView viewSura) {
		this.viewSura = viewSura;
	}
}
