/*
 * Shows the last page read and the list of saved bookmarks, and lets the user jump to either one
 * or delete every bookmark. onCreateView builds the screen, moves any page numbers held by
 * BookmarksManagerImpl into the BookmarkManager store, and wires the list to a
 * SwipeBoomarkListViewAdapter over a SparseArray of bookmarks. refresh reloads the last-read page
 * and date from AlquranCordobaSettings and refills that array. It runs on every resume and every
 * hide or show, so it needs the views and manager that onCreateView sets up. Jumps go through a
 * QuranMenuListener, whose listener opens QuranCordobaViewPagerActivity at the chosen page.
 */
package com.belbezo.android.alqurancordoba.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.belbezo.android.alqurancordoba.R;
import com.belbezo.android.alqurancordoba.activity.QuranCordobaViewPagerActivity;
import com.belbezo.android.alqurancordoba.adapter.SwipeBoomarkListViewAdapter;
import com.belbezo.android.alqurancordoba.business.Bookmark;
import com.belbezo.android.alqurancordoba.common.AlquranCordobaSettings;
import com.belbezo.android.alqurancordoba.common.QuranInfo;
import com.belbezo.android.alqurancordoba.common.QuranMenuListener;
import com.belbezo.android.alqurancordoba.manager.BookmarkManager;
import com.belbezo.android.alqurancordoba.manager.BookmarksManagerImpl;
import com.belbezo.android.alqurancordoba.view.holder.BookmarkViewHolder;
import com.fenvibex.android.log.Logger;
import com.fenvibex.android.utils.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class BookmarkListFragment extends Fragment{
	/**
	 * List adapter over the outer fragment's elements array, with one row per element showing its
	 * text, page and creation time.
	 */
	protected class BookmarkAdapter extends BaseAdapter {

		private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy - hh:mm");
		private Context ctx;
		private LayoutInflater mInflater;
		private Typeface tf;
		/**
		 * Shared across getView calls and reassigned on every call, either from a new row or from
		 * the tag of a reused one.
		 */
		private BookmarkViewHolder holder;
		
		public BookmarkAdapter(Context ctx) {
			this.ctx = ctx;
			mInflater = LayoutInflater.from(ctx);
			tf = CommonUtils.getFont(this.ctx, "fonts/SAN.TTF");
		}

		public int getCount() {
			return elements.length;
		}

		public Object getItem(int position) {
			return elements[position];
		}

		public long getItemId(int position) {
			// Every row reports the same id, 0, so ids cannot tell rows apart.
			return 0;
		}

		/**
		 * A new row has its three text views looked up and given the font once, then stored in a
		 * holder set as the row's tag. A recycled row takes that holder back from its tag, so
		 * findViewById runs only for new rows.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.quranrow_surah, parent, false);
				TextView namaSurat = (TextView) convertView.findViewById(R.id.namasurat);
				namaSurat.setTypeface(tf);
				TextView ketSurat = (TextView) convertView.findViewById(R.id.ketSurat);
				ketSurat.setTypeface(tf);
				TextView page = (TextView) convertView.findViewById(R.id.page);
				page.setTypeface(tf);
				holder = new BookmarkViewHolder();
			    holder.setText1(namaSurat);
			    holder.setText2(page);
			    holder.setText3(ketSurat);
			    convertView.setTag(holder);
			} else {
				holder = (BookmarkViewHolder) convertView.getTag();
			}

			holder.getText1().setTextColor(getResources().getColor(R.color.secondary_text));
			holder.getText2().setTextColor(getResources().getColor(R.color.secondary_text));
			holder.getText3().setTextColor(getResources().getColor(R.color.secondary_text));
			holder.getText1().setText(String.valueOf(elements[position].text));
			holder.getText2().setText(String.valueOf(elements[position].page));
			holder.getText3().setText(sdf.format(elements[position].createdOn));
			holder.getText2().setVisibility(View.VISIBLE);
			holder.getText3().setVisibility(View.VISIBLE);
			return convertView;
		}
	}

	/**
	 * Plain data record for one adapter row; the constructor leaves createdOn unset, so it stays
	 * null until a caller assigns it.
	 */
	protected class BookmarkElement {

		public String text;
		public boolean isJuz;
		public int number;
		public int page;
		public Date createdOn;

		public BookmarkElement(String text, boolean isJuz, int number, int page) {
			super();
			this.text = text;
			this.isJuz = isJuz;
			this.number = number;
			this.page = page;
		}
	}

	private static BookmarkListFragment instance;
	private ListView surahListView;
	private TextView curentTextView;
	private Button clearButton;
	private QuranMenuListener qml;
	private TextView descTextView;
	private TextView bookmarkTitle;
	private TextView curentPageTitle;
	private BookmarkElement[] elements;
	private BookmarkManager bookmarkManager;
	private SparseArray<Bookmark> bookmarks;
	private SwipeBoomarkListViewAdapter bookmarkAdapter;
	private ArrayList<Map<String, String>> bookmarkList;
	private static SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy - hh:mm");
	private int currentPage = 0;
	
	/**
	 * Creates a new fragment on each call, with a "fragTitle" argument of "Bookmark" and options
	 * menu participation turned on.
	 */
	public static BookmarkListFragment getInstance() {
		BookmarkListFragment frag = new BookmarkListFragment();
		Bundle bundle = new Bundle();
		bundle.putCharSequence("fragTitle", "Bookmark");
		frag.setArguments(bundle);
		frag.setHasOptionsMenu(true);
		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_list_bookmark, container, false);

		surahListView = (ListView) v.findViewById(R.id.surah_listview);
		bookmarkTitle = (TextView) v.findViewById(R.id.bookmark_title_page);
		curentPageTitle = (TextView) v.findViewById(R.id.bookmark_current_page);
		curentTextView = (TextView) v.findViewById(R.id.bookmak_current_page_row2);
		descTextView = (TextView) v.findViewById(R.id.bookmak_current_page_desc);
		clearButton = (Button) v.findViewById(R.id.clear_button);
		Typeface tf = CommonUtils.getFont(getActivity(), "fonts/DOSIS-MEDIUM.OTF");
		curentTextView.setTypeface(tf);
		bookmarkTitle.setTypeface(tf, Typeface.BOLD);
		curentPageTitle.setTypeface(tf, Typeface.BOLD);
		curentTextView.setTextColor(getResources().getColor(R.color.secondary_text));
		descTextView.setTextColor(getResources().getColor(R.color.secondary_text));
		curentTextView.setTextSize(19);
		bookmarkTitle.setTextSize(19);
		curentPageTitle.setTextSize(19);
		Date date = new Date(AlquranCordobaSettings.getInstance(getActivity()).lastReadingDate);
		descTextView.setText(sdf.format(date));
		// The confirm dialog's OK button deletes all bookmarks and then calls refresh so the list
		// shows the empty store. bookmarkManager is assigned further down, but the handler only
		// reads it after a click, once this method has finished.
		clearButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
		        ad.setTitle(R.string.warning_label).setMessage(getString(R.string.warning_delete_all_bookmarks));
		        ad.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		        ad.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						bookmarkManager.deleteAll();
						refresh();
						dialog.dismiss();
					}
				});
		        ad.show();
			}
		});
		bookmarkManager = new BookmarkManager(getActivity());
		qml = new QuranMenuListener(getActivity());
		// Opens the page viewer with the page in the "page" extra, using request code 4.
		qml.setJumpListener(new QuranMenuListener.JumpListener() {
			
			@Override
			public void onJump(int page) {
				Logger.log("onJump!");
				Intent i = new Intent(getActivity(), QuranCordobaViewPagerActivity.class);
			    i.putExtra("page", page);
			    startActivityForResult(i, 4);
			}
		});
		bookmarks = bookmarkManager.findAllBookmarked();
		//proses migrasi
		BookmarksManagerImpl oldBookmarkManager = BookmarksManagerImpl.getInstance();
		List<Integer> oldBookmarks = oldBookmarkManager.getBookmarks();
		if(!oldBookmarks.isEmpty()){
			// each older page is saved once, unless the database has it already
				for(int j = 0; j < oldBookmarks.size();j++){
					if(bookmarkManager.getBookmarkByPage(oldBookmarks.get(j)) == null){
						Bookmark bookmark = new Bookmark();
						bookmark.setPage(oldBookmarks.get(j));
						bookmarkManager.saveEntity(bookmark);
					}
						
				}
			
			BookmarksManagerImpl.getInstance().getBookmarks().clear();
			BookmarksManagerImpl.save(getActivity().getSharedPreferences("cordoba_settings", Context.MODE_PRIVATE));
		}
		
		// A stored value of -1 means no page has been read yet, so page 1 is shown instead.
		currentPage = AlquranCordobaSettings.getInstance(getActivity()).lastReadingPage;
		if(currentPage == -1)
			currentPage = 1;
		// The page title is only used for the log line below.
		String current = QuranInfo.getPageTitle(currentPage);
		Logger.log("ini sisnya : "+current);
		curentTextView.setText(getString(R.string.page_bookmark_surah,currentPage,QuranInfo.getSuraNameFromPage(currentPage)));
		curentTextView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Reads currentPage when clicked, so it jumps to the value set by the latest
				// refresh rather than the one set here.
				Log.d("Paging", "Selected item: current goto page: " + currentPage);
				qml.jumpTo(currentPage);
			}
		});
		bookmarkAdapter = new SwipeBoomarkListViewAdapter(getActivity(), bookmarks);
	    surahListView.setAdapter(bookmarkAdapter);
	    surahListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// The list position is used as an index into the SparseArray, whose values are
				// ordered by ascending key. A click on row 2 opens the bookmark with the third
				// smallest key.
				Bookmark bookmark = bookmarks.valueAt(pos);
				qml.jumpTo(bookmark.getPage());
			}
		});
		return v;
	}


	/**
	 * Reloads the last-read date and page, sets the section titles, and replaces the bookmark
	 * array given to the adapter. The old array is cleared before the manager's fresh result is
	 * passed on through bookmarkAdapter.refresh. It uses views and fields set in onCreateView, so
	 * it must not run before that method.
	 */
	public void refresh() {
		Date date = new Date(AlquranCordobaSettings.getInstance(getActivity()).lastReadingDate);
		descTextView.setText(sdf.format(date));
		currentPage = AlquranCordobaSettings.getInstance(getActivity()).lastReadingPage;
		if(currentPage == -1)
			currentPage = 1;
		String current = QuranInfo.getPageTitle(currentPage);
		Logger.log("ini sisnya : "+current);
		curentPageTitle.setText(R.string.current_page_read);
		bookmarkTitle.setText(R.string.page_bookmark);
		curentTextView.setText(getString(R.string.page_bookmark_surah,currentPage,QuranInfo.getSuraNameFromPage(currentPage)));
		if(bookmarks != null) {
			bookmarks.clear();
		}
		bookmarks = bookmarkManager.findAllBookmarked();
		bookmarkAdapter.refresh(bookmarks);
	}
	
	/**
	 * Refreshes on both hiding and showing, so the data is current each time the fragment becomes
	 * visible again.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		Logger.log("onHiddenChanged");
		super.onHiddenChanged(hidden);
		refresh();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Refreshes each time the fragment resumes, picking up bookmarks and reading progress changed
	 * elsewhere, for example in the page viewer opened by a jump.
	 */
	@Override
	public void onResume() {
		super.onResume();
		refresh();
	}

}
