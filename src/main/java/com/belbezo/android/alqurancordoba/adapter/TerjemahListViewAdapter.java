/*
 * Lists Terjemah entries, one row per item, showing the ayah number on an accent background beside
 * its text, with rows alternating white and a light secondary colour. Rows are recycled through a
 * QuranListHolder kept in the view's tag.
 */
package com.belbezo.android.alqurancordoba.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belbezo.android.alqurancordoba.R;
import com.belbezo.android.alqurancordoba.business.Bookmark;
import com.belbezo.android.alqurancordoba.business.Terjemah;

import java.util.List;

public class TerjemahListViewAdapter extends BaseAdapter {


	private Context ctx;
	private QuranListHolder holder;
	private List<Terjemah> listTerjemah;
	private List<Bookmark> originalElement;
	private LayoutInflater mInflater;

	/**
	 * 255 divided by the item count with integer division, e.g. 7 items give 36; it is fixed in
	 * the constructor and not recomputed if the list changes.
	 */
	private int colorDiff = 0;
	private int colorNow = 0;

	public TerjemahListViewAdapter(Context context, List<Terjemah> listTerjemah) {
		// Cache the LayoutInflate to avoid asking for a new one each time.
		mInflater = LayoutInflater.from(context);
		ctx = context;
		this.listTerjemah = listTerjemah;

		// An empty list would otherwise divide by zero
		colorDiff = listTerjemah.isEmpty() ? 0 : 255 / listTerjemah.size();
	}

	public int getCount() {
		return listTerjemah.size();
	}

	public Terjemah getItem(int position) {
		return listTerjemah.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Terjemah terjemah = getItem(position);
		// A new view gets a new holder and its tag; a recycled view's holder is read back instead.
		if (convertView == null) {
			holder = new QuranListHolder();
			convertView = mInflater.inflate(R.layout.item_terjemah_list, parent, false);			
			holder.ayahNumber = (TextView) convertView.findViewById(R.id.ayah_textview);		
			holder.terjemahTextView = (TextView) convertView.findViewById(R.id.terjemah_textview);	
			convertView.setTag(holder);
		} else {
			holder = (QuranListHolder) convertView.getTag();
		}	
		
		colorNow = colorDiff*position;
		if (colorNow > 255)
			colorNow = 0;
		
		holder.ayahNumber.setBackgroundResource(R.color.accent);
		// Even positions 0, 2, 4 are white and odd ones secondary_light; both cases are set
		// because a recycled view keeps the previous row's background.
		if(position%2==0)
			convertView.setBackgroundColor(Color.WHITE);
		else
			convertView.setBackgroundResource(R.color.secondary_light);
				
		// String.valueOf turns the ayah into text before it is shown, so setText receives a
		// string.
		holder.ayahNumber.setText(String.valueOf(terjemah.getAyah()));
		holder.terjemahTextView.setText(terjemah.getTerjemah());
		return convertView;
	}

	public class QuranListHolder {
		View layout;
		TextView ayahNumber;		
		TextView terjemahTextView;	
	}

	public Context getCtx() {
		return ctx;
	}

	public void setCtx(Context ctx) {
		this.ctx = ctx;
	}

}
