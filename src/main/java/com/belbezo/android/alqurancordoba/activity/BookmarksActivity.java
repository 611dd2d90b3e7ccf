package com.belbezo.android.alqurancordoba.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belbezo.android.alqurancordoba.R;
import com.belbezo.android.alqurancordoba.common.QuranInfo;
import com.belbezo.android.alqurancordoba.manager.BookmarksManagerImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the pages bookmarked in BookmarksManagerImpl with their surahs. A tap returns RESULT_OK
 * with the page under "page" to the reader that asked (request code 3).
 */
public class BookmarksActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bookmarks);
		getSupportActionBar().setTitle(R.string.menu_bookmarks);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		final List<Integer> pages = new ArrayList<>(BookmarksManagerImpl.getInstance().getBookmarks());
		List<String> rows = new ArrayList<>();
		for (Integer page : pages) {
			rows.add(getString(R.string.page_bookmark_surah, page, QuranInfo.getSuraNameFromPage(page)));
		}
		ListView listView = (ListView) findViewById(R.id.bookmarks_listview);
		listView.setEmptyView(findViewById(R.id.bookmarks_empty));
		listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				data.putExtra("page", pages.get(position).intValue());
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
