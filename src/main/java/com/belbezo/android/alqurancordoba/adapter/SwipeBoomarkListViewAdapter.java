/*
 * Binds bookmarks to swipeable rows that show the page, the surah name found from that page and
 * the creation time, with a trash control that deletes the bookmark. The SparseArray is read by
 * index rather than key, so rows follow the array's ascending key order. BaseSwipeAdapter calls
 * generateView to inflate a row and fillValues to bind it; a delete goes through BookmarkManager
 * and then drops the array entry.
 */
package com.belbezo.android.alqurancordoba.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbezo.android.alqurancordoba.R;
import com.belbezo.android.alqurancordoba.business.Bookmark;
import com.belbezo.android.alqurancordoba.common.QuranInfo;
import com.belbezo.android.alqurancordoba.manager.BookmarkManager;
import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;

import java.text.SimpleDateFormat;

/**
 * Bookmarks are held in a SparseArray, and getItem takes the position as an index into it.
 */
public class SwipeBoomarkListViewAdapter extends BaseSwipeAdapter {

	private Context mContext;
	private SparseArray<Bookmark> listBookmark;
	private BookmarkManager bookmarkManager;

	/**
	 * hh is the 12-hour field and there is no AM/PM marker, so 21:30 prints as 09:30.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy - hh:mm");

	public SwipeBoomarkListViewAdapter(Context ctx, SparseArray<Bookmark> metadata) {
		mContext = ctx;
		listBookmark = metadata;
		bookmarkManager = new BookmarkManager(mContext);
	}
	
	/**
	 * Empties the array held until now, then adopts the new one and redraws.
	 */
	public void refresh(SparseArray<Bookmark> metadata){
		listBookmark.clear();
		listBookmark = metadata;		
		notifyDataSetChanged();
	}
	
	public void clearBookmarks(){
		listBookmark.clear();		
		notifyDataSetChanged();
	}

	@Override
	public int getSwipeLayoutResourceId(int position) {
		return R.id.swipe;
	}

	/**
	 * Builds the row once. Data and the trash listener are bound in fillValues, for the row's
	 * current position.
	 */
	@Override
	public View generateView(final int position, ViewGroup parent) {
		final Bookmark bookmark = getItem(position);
		View v = LayoutInflater.from(mContext).inflate(
				R.layout.item_swipe_bookmark_list, parent, false);
		final SwipeLayout swipeLayout = (SwipeLayout) v
				.findViewById(getSwipeLayoutResourceId(position));

		swipeLayout.addSwipeListener(new SimpleSwipeListener() {
			public void onOpen(SwipeLayout layout) {
			}
		});
		return v;
	}

	@Override
	public void fillValues(final int position, View convertView) {
		QuranListHolder holder;
		final Bookmark bookmark = getItem(position);
		// A new listener is set on each bind so it captures the bookmark and position of the data
		// now in this row, not those from when the view was built.
		convertView.findViewById(R.id.trash).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The bookmark is deleted from storage first, then its entry, and the rows after it
				// move up.
				bookmarkManager.deleteEntity(bookmark);
				// removeAt takes an index, matching getItem, so the removed entry is the one this
				// row showed.
				listBookmark.removeAt(position);
				SwipeBoomarkListViewAdapter.this.notifyDataSetChanged();
			}
		});
		// A row reused by the adapter already carries its holder; only a first bind looks the
		// views up.
		if (convertView.getTag() instanceof QuranListHolder) {
			holder = (QuranListHolder) convertView.getTag();
		} else {
			holder = new QuranListHolder();
			holder.surahName = (TextView) convertView.findViewById(R.id.namasurat);
			holder.dateTextView = (TextView) convertView.findViewById(R.id.ketSurat);
			holder.pageNumberTextView = (TextView) convertView.findViewById(R.id.page);
			convertView.setTag(holder);
		}

		holder.surahName.setTextColor(mContext.getResources().getColor(
				R.color.secondary_text));
		holder.pageNumberTextView.setTextColor(mContext.getResources().getColor(
				R.color.secondary_text));
		holder.dateTextView.setTextColor(mContext.getResources().getColor(
				R.color.secondary_text));

		// The page number fills the format string and also selects the surah name through
		// QuranInfo.
		holder.surahName.setText(mContext.getString(R.string.page_bookmark_surah, bookmark.getPage(), QuranInfo.getSuraNameFromPage(bookmark.getPage().intValue())));
		holder.pageNumberTextView.setText(String.valueOf(bookmark.getPage()));
		holder.dateTextView.setText(sdf.format(bookmark.getCreatedOn()));

	}

	public int getCount() {
		return listBookmark.size();
	}

	public Bookmark getItem(int position) {
		// valueAt expects an index from 0 to size minus 1, not a bookmark key.
		return listBookmark.valueAt(position);
	}

	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Only surahName, pageNumberTextView and dateTextView are assigned in fillValues.
	 */
	public class QuranListHolder {
		View layout;
		TextView surahName;
		TextView pageNumberTextView;
		TextView dateTextView;
		ImageView iconImageView;
		TextView juz;
		TextView page;
		TextView textView4;
	}

}
