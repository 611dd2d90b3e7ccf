/*
 * Shows QuranElementImpl rows, each either a juz header or a surah entry, and narrows them by
 * case-insensitive text search. Two arrays are kept: originalElement is the full list every search
 * scans, and elmnt is what the list shows, read by getCount, getItem and getView. getFilter and
 * searchViewSurah both build a new elmnt from the matching originals and call
 * notifyDataSetChanged, so the list redraws from the result. Rows are recycled through a
 * QuranViewSurahHolder kept in each row's tag, and every text view uses one font loaded from
 * assets.
 */
package com.belbezo.android.alqurancordoba.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.belbezo.android.alqurancordoba.R;
import com.belbezo.android.alqurancordoba.business.sql.impl.QuranElementImpl;
import com.belbezo.android.alqurancordoba.view.holder.QuranViewSurahHolder;
import com.fenvibex.android.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter for Quran Surah list
 *
 */
public class ListViewSurahAdapter extends BaseAdapter {
	
	/**
	 * Reassigned on every getView call, so it refers only to the row being bound at that moment.
	 */
	private QuranViewSurahHolder holder;
	private QuranElementImpl[] elmnt;
	private QuranElementImpl[] originalElement;
	private LayoutInflater mInflater;
	private Typeface face;
	private Context ctx;

	public ListViewSurahAdapter(Context context,QuranElementImpl[] originalElmnt,QuranElementImpl[] aQuranElements) {
		// Cache the LayoutInflate to avoid asking for a new one each time.
		mInflater = LayoutInflater.from(context);		
		ctx = context;
		elmnt = aQuranElements;
		originalElement = originalElmnt;
		// Loaded once per adapter and shared by every row rather than loaded per inflated view.
		face = Typeface.createFromAsset(context.getAssets(), "fonts/DOSIS-MEDIUM.OTF");
	}

	public int getCount() {
		return elmnt.length;
	}

	public QuranElementImpl getItem(int position) {
		return elmnt[position];
	}

	public long getItemId(int position) {
		// Ids are positions in elmnt, so the same element gets a different id after a search
		// changes the array.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A ViewHolder keeps references to children views to avoid unnecessary
		// calls

		// When convertView is not null, we can reuse it directly, there is no
		// need
		// to reinflate it. We only inflate a new View when the convertView
		// supplied
		// by ListView is null.
		if (convertView == null) {			
			// Inflate a new view			
			convertView = mInflater.inflate(R.layout.quranjuz_row2, null);
			// Creates a ViewHolder and store references to the children
			// views
			// we want to bind data to.
			View layout = convertView.findViewById(R.id.linearLayout99);
			TextView namasurat = (TextView) convertView.findViewById(R.id.text1);
			namasurat.setTypeface(face);
			TextView ketSurat = (TextView) convertView.findViewById(R.id.text2);
			ketSurat.setTypeface(face);
			TextView page = (TextView) convertView.findViewById(R.id.text3);
			page.setTypeface(face);
			TextView khitmahColumn = (TextView) convertView
					.findViewById(R.id.text4);
			khitmahColumn.setTypeface(face);
			holder = new QuranViewSurahHolder();
			holder.setLayout(layout);
			holder.setNamaSurat(namasurat);
			holder.setKetSurat(ketSurat);
			holder.setPage(page);
			holder.setTextView4(khitmahColumn);
			convertView.setTag(holder);
		} else {
			// Get the ViewHolder back to get fast access to the TextViews.
			holder = (QuranViewSurahHolder) convertView.getTag();
		}
		// Every visible field is set in both branches because a recycled row may last have shown
		// the other kind. A juz row puts its text in the first column, blanks the next two and
		// hides the page with INVISIBLE, which keeps the column's space, where GONE would not.
		if (elmnt[position].isJuz) {
			holder.getLayout().setBackgroundResource(R.drawable.list_juz_selector);
			holder.getNamaSurat().setTextColor(getCtx().getResources().getColor(R.color.juz_list_text_color));
			holder.getNamaSurat().setVisibility(View.VISIBLE);
			holder.getNamaSurat().setText(elmnt[position].text);
			holder.getKetSurat().setText("");
			holder.getPage().setText("");
			holder.getTextView4().setText(String.valueOf(elmnt[position].page));
			holder.getTextView4().setVisibility(View.INVISIBLE);
		} else {
			holder.getLayout().setBackgroundResource(R.drawable.list_surah_selector);
			holder.getNamaSurat().setTextColor(Color.BLACK);
			holder.getKetSurat().setTextColor(ctx.getResources().getColor(R.color.secondary_text));
			holder.getPage().setTextColor(ctx.getResources().getColor(R.color.secondary_text));
			holder.getTextView4().setTextColor(ctx.getResources().getColor(R.color.secondary_text));
			// Surah rows put the number in the first column and move the text to the second.
			holder.getNamaSurat().setText(String.valueOf(elmnt[position].number));
			holder.getKetSurat().setText(elmnt[position].text);
			// ismaki alone picks between the two fixed labels; no other value is checked.
			if (elmnt[position].ismaki)
				holder.getPage().setText("Makiyyah");
			else
				holder.getPage().setText("Madaniyyah");
			holder.getTextView4().setText(
					String.valueOf(elmnt[position].page));
			holder.getTextView4().setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	public QuranElementImpl[] getElmnt() {
		return elmnt;
	}

	public void setElmnt(QuranElementImpl[] elmnt) {
		this.elmnt = elmnt;
	}

	public Filter getFilter() {
		return new Filter() {

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults oReturn = new FilterResults();
				List<QuranElementImpl> tempElms = new ArrayList<QuranElementImpl>();
				if (constraint != null) {
					// A null or empty original array yields an empty list, so the list then shows
					// no rows.
					if (originalElement != null && originalElement.length > 0) {
						// Both sides are uppercased, so "an" and "AN" match the same elements;
						// each search starts from the full original array, not from the previous
						// result.
						String textSearch = constraint.toString().toUpperCase();
						for (int i = 0; i < originalElement.length; i++) {
							if (originalElement[i].text.toUpperCase().contains(
									textSearch)) {
								tempElms.add(originalElement[i]);
							}
						}
					}
					oReturn.values = tempElms;
				}
				return oReturn;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				// Runs on the UI thread, where replacing elmnt and notifying together keeps
				// getCount and getView consistent.
				List<QuranElementImpl> list = (List<QuranElementImpl>) results.values;
				elmnt = list.toArray(new QuranElementImpl[list.size()]);
				notifyDataSetChanged();
			}
		};
	}

	/**
	 * Same match as the filter, done synchronously on the calling thread; textSearch must not be
	 * null.
	 */
	public void searchViewSurah(String textSearch) {
		List<QuranElementImpl> tempElms = new ArrayList<QuranElementImpl>();
		for (int i = 0; i < originalElement.length; i++) {
			if (originalElement[i].text.toUpperCase().contains(
					textSearch.toUpperCase())) {
				tempElms.add(originalElement[i]);
			}
		}
		Logger.log("elms.length=>" + tempElms.size());
		// The result becomes a new array, so originalElement is never changed by searching.
		elmnt = tempElms.toArray(new QuranElementImpl[tempElms.size()]);
		notifyDataSetChanged();
	}

	public Context getCtx() {
		return ctx;
	}

	public void setCtx(Context ctx) {
		this.ctx = ctx;
	}

}
