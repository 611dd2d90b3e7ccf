package com.belbezo.android.alqurancordoba.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.belbezo.android.alqurancordoba.R;
import com.belbezo.android.alqurancordoba.common.QuranMenuListener;
import com.belbezo.android.alqurancordoba.fragments.QuranTajuwitFragment;

/**
 * Hosts QuranTajuwitFragment: the surah index and the bookmark panel on its TabViewFlips, with
 * one action bar tab per screen. A chosen row opens the reader at its page.
 */
public class TajwidHelperActivity extends AppCompatActivity implements ActionBar.TabListener {

	private QuranTajuwitFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tajwid_helper);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		QuranMenuListener qml = new QuranMenuListener(this);
		qml.setJumpListener(new QuranMenuListener.JumpListener() {
			@Override
			public void onJump(int page) {
				Intent i = new Intent(TajwidHelperActivity.this, QuranCordobaViewPagerActivity.class);
				i.putExtra("page", page);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				finish();
			}
		});
		fragment = new QuranTajuwitFragment(this, actionBar, qml);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.tajwid_container, fragment);
		ft.commit();
		// tab index = screen index of the fragment's TabViewFlips
		actionBar.addTab(actionBar.newTab().setText(R.string.screen_tab_surah).setTabListener(this));
		actionBar.addTab(actionBar.newTab().setText(R.string.menu_bookmarks).setTabListener(this));
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// the first tab is selected while it is added, before the fragment has its view
		if (fragment != null && fragment.getViewFlips() != null) {
			fragment.getViewFlips().snapToScreen(tab.getPosition());
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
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
