/*
 * Shows the pages of a book in a swipeable ViewPager and runs the controls around it: title bar,
 * bookmark toggle, murottal playback panel, options menu and showing or hiding the bars. onCreate
 * loads the shared settings, looks up the views and builds the murottal manager and the pager
 * adapter. It then picks the start page from saved state or the launch intent and attaches a page
 * listener that keeps the title, bookmark icon, reading position and analytics screen in step. A
 * pager position maps to a page number as 604 minus the position, and the translate, tafsir and
 * jump paths use the same mapping. Taps, the menu and a five-second timer call showPopup, which
 * switches between hiding and showing the bars. LoadTranslateTask reads a page's translation text
 * from external storage, downloading it first when the file is missing and a network is up.
 */
package com.belbezo.android.alqurancordoba.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.belbezo.android.alqurancordoba.AlquranCordobaApplication;
import com.belbezo.android.alqurancordoba.R;
import com.belbezo.android.alqurancordoba.adapter.ImageAdapter;
import com.belbezo.android.alqurancordoba.business.Bookmark;
import com.belbezo.android.alqurancordoba.common.AlquranCordobaSettings;
import com.belbezo.android.alqurancordoba.common.QuranInfo;
import com.belbezo.android.alqurancordoba.common.QuranMenuListener;
import com.belbezo.android.alqurancordoba.manager.BookmarkManager;
import com.belbezo.android.alqurancordoba.manager.BookmarksManagerImpl;
import com.belbezo.android.alqurancordoba.manager.MurottalManagerImpl;
import com.belbezo.android.alqurancordoba.utils.CommonUtils;
import com.belbezo.android.alqurancordoba.utils.QuranSettings;
import com.belbezo.android.alqurancordoba.view.ImagePager;
import com.belbezo.android.alqurancordoba.view.QuranViewPager;
import com.fenvibex.android.graphics.animation.tools.DrawingRectangle;
import com.fenvibex.android.log.Logger;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.software.shell.fab.ActionButton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class QuranCordobaViewPagerActivity extends AppCompatActivity
		implements View.OnLongClickListener, View.OnClickListener {
	/**
	 * Bitmasks handed to setSystemUiVisibility in updateFullscreenStatus: INVISIBLE_FLAG_V18 is
	 * used to hide the bars on every SDK level, and VISIBLE_FLAG_V18 restores them below Lollipop.
	 */
	private static final int VISIBLE_FLAG_V18 = 3328;
	private static final int INVISIBLE_FLAG_V18 = 3332;
	private static final int INVISIBLE_FLAG_V21 = 3332;

	/**
	 * Static references assigned in onCreate, so each newly created activity replaces what the
	 * previous one stored.
	 */
	public static QuranCordobaViewPagerActivity instance;
	public static RelativeLayout mainLayout;
	public static int deviceWidth, deviceHeight;
	public static GestureDetector gestureDetector;

	/**
	 * Measured in seconds and compared in onPageSelected against the time spent on the page that
	 * is being left.
	 */
	public static final long AVERAGE_READING_TIME_CONSUME = 120;
	/**
	 * Monitor used by waitProcess. The field is non-final, so waitProcess waits on whatever object
	 * it holds at the moment of the call.
	 */
	public static String LOCK = "lock";

	/**
	 * Page number taken from saved state or the launch intent in onCreate. It is 0 when the intent
	 * extras exist but have no "page" key, because Bundle.getInt returns 0 for a missing key.
	 */
	public static Integer page;

	private MenuItem itemView;

	private View bookmarkView;
	private View translateView;
	private View btnTranslate;
	private View btnJump;
	private View btnTajwid;
	private View btnSetting;
	private View popupmenubottom;
	private ActionButton btnMurottal;
	private Button btnshowBookmark;
	private Button tafsir;
	protected TextView tematik;
	private TextView textspinner;

	private Context context;
	private SubMenu reciters;

	private Animation navbarSlideUp;
	private Animation navbarSlideDown;
	private Animation toolbarSlideUp;
	private Animation toolbarSlideDown;
	private Animation translateSlideLeft;
	private Animation translateSlideRight;
	private Animation playScaleUp;
	private Animation playScaleDown;

	private View murottalPanel;
	private Toolbar toolbar;
	private View customTitle;
	private ActionBar actionBar;
	private ImageAdapter adapter;
	private QuranMenuListener qml;
	private DrawingRectangle drawingTool;
	private MurottalManagerImpl murottalManager;
	
	private List<String> listUrlMurottal;
	private QuranViewPager viewPager;
	private BookmarkManager bookmarkManager;

	/**
	 * Time in milliseconds when the current page was first shown. onPageSelected and onPause reset
	 * it.
	 */
	private long readingStart = System.currentTimeMillis();

	/**
	 * Written by checkInternetConnection on the UI thread in LoadTranslateTask.onPreExecute and
	 * read later by getReader, so a file is downloaded only if a network was up when the task
	 * started.
	 */
	private boolean connection = false;
	
	/**
	 * The state showPopup passes on next: true hides the bars, false brings them back. It starts
	 * as true, so the first call hides them.
	 */
	private boolean isPopupShow = true;

	/**
	 * The background step does no work. The task's effect comes only from onPostExecute, which
	 * runs on the UI thread.
	 */
	protected class LoadImageFlipsTask extends AsyncTask<Integer, Void, Bitmap> {
		long time = 0;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Bitmap doInBackground(Integer... params) {
			return null;
		}

		/**
		 * Clamps a page of 0 to 1, then starts the same delayed showPopup timer that onCreate
		 * starts.
		 */
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			Logger.log(this, "getIndexByPage(page)" + getIndexByPage(page));
			if (page == 0) {
				page = 1;
			}
			// Created inside onPostExecute, on the UI thread, so the Runnable posted from the
			// timer thread runs showPopup on the UI thread, as view animations need. If the sleep
			// is interrupted, the error is logged and showPopup is never called.
			final Handler handler = new Handler();
			Thread timer = new Thread(new Runnable() {
				public void run() {
					try {
						Thread.sleep(5000);
						handler.post(new Runnable() {
							@Override
							public void run() {
								showPopup();
							}
						});
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			});
			timer.start();
		}
	}

	@SuppressLint("NewApi") @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Settings must be loaded before anything reads them: adjustDisplaySettings,
		// initializeMurottalVersion and the murottal button setup below all query QuranSettings.
		QuranSettings.load(getSharedPreferences("cordoba_settings", MODE_PRIVATE));
		QuranSettings.getInstance().setContext(this);
		QuranSettings.loadLanguage(getResources());
		instance = this;
		adjustDisplaySettings();
		context = this;
		// The detector is kept in a static field and later handed to the adapter, so taps on the
		// page images reach QuranGestureDetector.
		gestureDetector = new GestureDetector(this, new QuranGestureDetector());
		// The layout must be set before any findViewById below, or every lookup returns null.
		setContentView(R.layout.view_pagger_layout);
		mainLayout = (RelativeLayout) findViewById(R.id.mainLayoutRelative);
		murottalPanel = findViewById(R.id.murottal_panel);
		bookmarkView = findViewById(R.id.bookmark_view);
		translateView = findViewById(R.id.translate_view);
		viewPager = (QuranViewPager) findViewById(R.id.quranViewPager);
		toolbar = (Toolbar) findViewById(R.id.toolbar);

		
		drawingTool = (DrawingRectangle) findViewById(R.id.drawingRectangle);
		// The drawing overlay gets a reference to the pager here. Its image size is set further
		// down, once the display metrics are known.
		drawingTool.setPager(viewPager);
		
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		
		bookmarkManager = new BookmarkManager(this);
		
		translateView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTranslate();
			}
		});
		// Toggles the bookmark for the page currently shown. If one exists it is deleted and the
		// icon turns white; if not, a new one is saved and the icon turns orange. After each tap
		// the icon matches the stored state.
		bookmarkView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bookmark bookmark = bookmarkManager.getBookmarkByPage(CommonUtils.getPage(viewPager.getCurrentItem()));
				if (bookmark != null) {
					((ImageView) bookmarkView).setImageResource(R.drawable.ic_book_white_36dp);
					bookmarkManager.deleteEntity(bookmark);
				} else {
					bookmark = new Bookmark();
					bookmark.setPage(CommonUtils.getPage(viewPager.getCurrentItem()));
					((ImageView) bookmarkView).setImageResource(R.drawable.ic_book_orange_36dp);
					bookmarkManager.saveEntity(bookmark);
				}
			}
		});
		
		// From Lollipop on, the toolbar is padded by the status bar height so its content sits
		// below the status bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			toolbar.setPadding(0, getStatusBarHeight(), 0, 0);
		
		toolbarSlideDown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.toolbar_slide_down);
		toolbarSlideUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.toolbar_slide_up);
		translateSlideLeft = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bookmark_slide_left);
		translateSlideRight = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bookmark_slide_right);
		navbarSlideUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.nav_slide_up);
		navbarSlideDown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.nav_slide_down);
		playScaleUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_scale_up);
		playScaleDown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_scale_down);

		// setFillAfter keeps the play button at the end state of its last scale animation, so it
		// stays shrunk after a scale-down instead of snapping back.
		playScaleDown.setFillAfter(true);
		playScaleUp.setFillAfter(true);
		
		// Must come before getSupportActionBar below, which returns the toolbar installed here.
		setSupportActionBar(toolbar);
		
		// Fills listUrlMurottal. onPrepareOptionsMenu and onOptionsItemSelected index into that
		// list, so this call has to happen before the menu is prepared.
		initializeMurottalVersion();

		BookmarksManagerImpl.load(getSharedPreferences("cordoba_settings", MODE_PRIVATE));
		LayoutInflater inflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		customTitle = inflator.inflate(R.layout.actionbar_title_view, null);
		actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		setProgressBarIndeterminateVisibility(false);
		qml = new QuranMenuListener(this);
		// A jump chosen through the menu listener is turned into a pager position with
		// CommonUtils.getPage before it is applied.
		qml.setJumpListener(new QuranMenuListener.JumpListener() {
			@Override
			public void onJump(int page) {
				viewPager.setCurrentItem(CommonUtils.getPage(page));
			}
		});

		// Saved instance state takes priority. The intent extra is consulted only when the result
		// is 1, which covers both a fresh start and a saved page that really was 1.
		page = savedInstanceState != null ? savedInstanceState.getInt("page") : 1;
		if (page == 1) {
			Bundle extras = getIntent().getExtras();
			page = extras != null ? extras.getInt("page") : 1;
		}
		
		
		btnMurottal = (ActionButton) findViewById(R.id.play_fab);
		
		final ProgressBar progressbar = (ProgressBar) murottalPanel.findViewById(R.id.downloadProgressBar);
		final TextView labelControl = (TextView) murottalPanel.findViewById(R.id.murottal_status_label);
		murottalManager = new MurottalManagerImpl(this);
		murottalManager.setQuranReaderView(viewPager);
		// Each callback keeps the play button icon and the status label in step with the player.
		// The icon picks the repeat or plain variant from the current repeat setting, and onPlay,
		// onPause and onStop also tell the pager whether recitation is playing.
		murottalManager.setMurottalListener(new MurottalManagerImpl.MurottalListener() {
			@Override
			public void onStop() {
				viewPager.setPlayingMurottal(false);
				labelControl.setText("Murottal Stop");
				if(QuranSettings.instance.isRepeatMurottal())
					btnMurottal.setImageResource(R.drawable.play_repeat_icon);
				else
					btnMurottal.setImageResource(R.drawable.play_icon);
			}
			@Override
			public void onPrepare() {
				labelControl.setText("Preparing Murottal");
				if(QuranSettings.instance.isRepeatMurottal())
					btnMurottal.setImageResource(R.drawable.pause_repeat_icon);
				else
					btnMurottal.setImageResource(R.drawable.pause_icon);
			}
			@Override
			public void onPlay() {
				viewPager.setPlayingMurottal(true);
				if(QuranSettings.instance.isRepeatMurottal())
					btnMurottal.setImageResource(R.drawable.pause_repeat_icon);
				else
					btnMurottal.setImageResource(R.drawable.pause_icon);
				labelControl.setText("Playing Murottal");
			}
			@Override
			public void onPause() {
				viewPager.setPlayingMurottal(false);
				if(QuranSettings.instance.isRepeatMurottal())
					btnMurottal.setImageResource(R.drawable.play_repeat_icon);
				else
					btnMurottal.setImageResource(R.drawable.play_icon);
				labelControl.setText("Murottal Pause");
			}
			@Override
			public void onDownloadMurottal(Long currentDownload) {
				progressbar.setProgress(currentDownload.intValue());
				labelControl.setText("Downloading Murottal");
			}
		});
		
		// Shows the repeat variant of the play icon from the start when repeat was left on.
		if(QuranSettings.instance.isRepeatMurottal()){
			btnMurottal.setImageResource(R.drawable.play_repeat_icon);
		}
		
		btnMurottal.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				murottalManager.playMurottal(viewPager.getCurrentPage());
			}
		});
		
		btnMurottal.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				
				// A long press flips the repeat setting and saves it at once. Returning false
				// leaves the long click unconsumed.
				QuranSettings.instance.setRepeatMurottal(!QuranSettings.instance.isRepeatMurottal());
				QuranSettings.save(getSharedPreferences("cordoba_settings", MODE_PRIVATE));
				Toast.makeText(context, getString(R.string.reapeatMurottal), Toast.LENGTH_SHORT).show();
				return false;
			}
		}); 
		


		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		deviceHeight = dm.heightPixels;
		deviceWidth = dm.widthPixels;
		drawingTool.setImageWidth(deviceWidth);
		drawingTool.setImageHeight(deviceHeight);
		// For a width of 1080 this gives 1080*15570/1260 = 13345 after integer division, and the
		// 280 pixels above 800 raise it to 13625.
		int imageHeightL = deviceWidth * 15570 / 1260;
		if (deviceWidth > 800) {
			imageHeightL += (deviceWidth - 800);
		}

		Logger.log("actionBar=>" + actionBar);
		// The action bar title and subtitle are set from the resolved start page before the pager
		// is attached.
		actionBar.setTitle(QuranInfo.getTitleQuranActionBar(page));
		actionBar.setSubtitle(getString(R.string.page_subtitle, page, QuranInfo.getJuzByPage(page)));

		// This local manager shadows the field. The page listener below captures this instance,
		// not the field used by the bookmark button and the menu.
		BookmarkManager bookmarkManager = new BookmarkManager(this);
		if (bookmarkManager.getBookmarkByPage(page) != null) {
			((ImageView) bookmarkView).setImageResource(R.drawable.ic_book_orange_36dp);
		} else {
			((ImageView) bookmarkView).setImageResource(R.drawable.ic_book_white_36dp);
		}
		/* Google Analytics tracking */
		Tracker mTracker = ((AlquranCordobaApplication) getApplication()).getDefaultTracker();
		mTracker.setScreenName("Reading Quran ~ " + QuranInfo.getSuraNameFromPage(page)
				+ " Page " + CommonUtils.getPage(page));
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		final AlquranCordobaSettings settings = AlquranCordobaSettings.getInstance(this);

		adapter = new ImageAdapter(this, deviceWidth, deviceHeight);
		adapter.setGestureDetector(gestureDetector);
		
		viewPager.setAdapter(adapter);
		// Moves the pager to the start page by converting the page number to a position with
		// CommonUtils.getPage.
		viewPager.setCurrentItem(CommonUtils.getPage(page));
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// pager positions run from the last page to the first
				int selectedPage = 604 - position;
				if (actionBar != null) {
					toolbar.setTitle(QuranInfo.getTitleQuranActionBar(selectedPage));
					toolbar.setSubtitle(getString(R.string.page_subtitle, selectedPage, QuranInfo.getJuzByPage(selectedPage)));
				}
				
				/* Google Analytics tracking */
				AlquranCordobaApplication application = (AlquranCordobaApplication) getApplication();
				Tracker mTracker = application.getDefaultTracker();
				mTracker.setScreenName("Reading Quran ~ " + QuranInfo.getSuraNameFromPage(selectedPage)
						+ " Page " + CommonUtils.getPage(page));
				mTracker.send(new HitBuilders.ScreenViewBuilder().build());

				// The page being left is stored as the last reading page only if it stayed on
				// screen more than AVERAGE_READING_TIME_CONSUME seconds. For example, 150000 ms
				// gives 150 > 120 and is saved, while 90000 ms gives 90 and is not. Quick page
				// flicks therefore leave the saved position alone.
				if ((System.currentTimeMillis() - readingStart) / 1000 > AVERAGE_READING_TIME_CONSUME) {
					settings.lastReadingPage = CommonUtils.getPage(position);
					settings.lastReadingDate = System.currentTimeMillis();
					AlquranCordobaSettings.save(QuranCordobaViewPagerActivity.this);
				}
				readingStart = System.currentTimeMillis();

				// Rechecks the bookmark for the newly selected page so the icon shows that page's
				// state, not the previous one's.
				int currentPage = CommonUtils.getPage(position);
				Bookmark bookmark = bookmarkManager.getBookmarkByPage(currentPage);
				Logger.log("bookmark " + bookmark);
				if (bookmark != null) {
					((ImageView) bookmarkView).setImageResource(R.drawable.ic_book_orange_36dp);
				} else {
					((ImageView) bookmarkView).setImageResource(R.drawable.ic_book_white_36dp);
				}
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
			
		});
		
		// Five seconds after start, showPopup runs once on the UI thread. Because isPopupShow
		// starts true, this hides the toolbar and the murottal panel.
		final Handler handler = new Handler();
		Thread timer = new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(5000);
					handler.post(new Runnable() {
						@Override
						public void run() {
							showPopup();
						}
					});
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		timer.start();

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * Looks up the platform dimension named status_bar_height. getIdentifier returns 0 when the
	 * name is unknown, so the method then gives 0 and the toolbar gets no top padding.
	 */
	public int getStatusBarHeight() { 
	      int result = 0;
	      int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
	      if (resourceId > 0) {
	          result = getResources().getDimensionPixelSize(resourceId);
	      } 

	      return result;
	}
	
	/**
	 * Resolves the theme's actionBarSize attribute to its resource and returns that dimension in
	 * pixels.
	 */
	public int getActionBarSize() { 
		TypedValue tv = new TypedValue();
		getTheme().resolveAttribute(R.attr.actionBarSize, tv, true);
		return getResources().getDimensionPixelSize(tv.resourceId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * On Back: releases the adapter's bitmaps, empties the pager, saves the current page, stops
	 * recitation and finishes. The event is still passed to the superclass afterwards.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Logger.log("adapter.clearBitmap");
			adapter.clearBitmap();
			viewPager.removeAllViews();
			
			QuranSettings.getInstance().setCurrentPage(viewPager.getCurrentPage());
			QuranSettings.saveCurrentPage(getSharedPreferences("cordoba_settings", MODE_PRIVATE));
			murottalManager.stopMurottal();
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Only id 1 builds a dialog; any other id returns null. When the jump dialog is cancelled with
	 * a page chosen, the title is updated and the pager moves to position 604 minus that page, so
	 * page 1 becomes position 603.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;
		switch (id) {
		case 1:
			dialog = new QuranJumpDialog3(this, qml);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					QuranJumpDialog3 dlg = (QuranJumpDialog3) dialog;
					Integer page = dlg.getPage();
					if (page != null) {
						if (actionBar != null) {
							actionBar.setTitle(QuranInfo.getTitleActionBar(page));
							actionBar.setSubtitle("    Halaman " + page);
						}
						viewPager.setCurrentItem(604 - page);
					}
					dlg.dismiss();
				}
			});
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The bookmark menu item is kept in itemView so onOptionsItemSelected can swap its icon.
		getMenuInflater().inflate(R.menu.option_menu_quran_vieflips, menu);
		itemView = menu.findItem(R.id.menuIconBookmark);
		if(itemView != null){
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuMurottal = menu.findItem(R.id.menu_item_murottal);
		Logger.log("onPrepareOptionsMenu "+menuMurottal);
		// Checks the reciter whose URL matches the saved setting. This relies on the submenu items
		// being in the same order as listUrlMurottal; an index of -1 (URL not found) leaves every
		// item unchecked.
		reciters = menuMurottal.getSubMenu();
		if(reciters != null){
			Logger.log("QuranSettings.getInstance().getMurottalUrl()=>"+QuranSettings.getInstance().getMurottalUrl());
			int indexItem = listUrlMurottal.indexOf(QuranSettings.getInstance().getMurottalUrl());
			if(indexItem != -1)
				reciters.getItem(indexItem).setChecked(true);
		}
		// The night mode item is made checkable and shows the saved setting each time the menu is
		// prepared.
		MenuItem item = menu.findItem(R.id.night_mode);
		if(item != null){
			item.setCheckable(true);
			item.setChecked(QuranSettings.getInstance().isNightMode());
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// A reciter item is matched by its position in the submenu, and the same position selects
		// the URL from listUrlMurottal. The switch below still runs for that item.
		if(reciters != null){
			Logger.log("item.getItemId()=>" + item.getGroupId());
			Logger.log("reciters.size()=>" + reciters.size());
			for(int i = 0; i < reciters.size(); i++){
				Logger.log("" + (reciters.getItem(i).getItemId() == item.getItemId() ));
				if(reciters.getItem(i).getItemId() == item.getItemId()){
					QuranSettings.getInstance().setMurottalUrl(listUrlMurottal.get(i));
					QuranSettings.save(getSharedPreferences("cordoba_settings", MODE_PRIVATE));
					break;
				}
			}
		}
		
		switch (item.getItemId()) {
			case android.R.id.home:
				// The home button stops recitation before running the normal back behaviour.
				murottalManager.stopMurottal();
				super.onBackPressed();
				break;
			case R.id.menu_item_jump:
				qml.onPopUpClicked(R.id.jumpToButton);
				showPopup();
				break;
			case R.id.menu_item_about_us:
				Intent intent = new Intent(this, AboutUsActivity.class);
				startActivity(intent);
				break;
			case R.id.menuIconBookmark:
				// Same bookmark toggle as the bookmark view in onCreate, but it also swaps the
				// menu item's icon.
				Bookmark bookmark = bookmarkManager.getBookmarkByPage(CommonUtils.getPage(viewPager.getCurrentItem()));
				if (bookmark != null) {
					itemView.setIcon(getResources().getDrawable(R.drawable.ic_bookmark_disable));
					((ImageView) bookmarkView).setImageResource(R.drawable.ic_book_white_36dp);
					bookmarkManager.deleteEntity(bookmark);
				} else {
					bookmark = new Bookmark();
					bookmark.setPage(CommonUtils.getPage(viewPager.getCurrentItem()));
					itemView.setIcon(getResources().getDrawable(R.drawable.bookmarks));
					((ImageView) bookmarkView).setImageResource(R.drawable.ic_book_orange_36dp);
					bookmarkManager.saveEntity(bookmark);
				}
				break;
			case R.id.menu_item_activate_tool:
				// Visibility and the activate flag always change together, so the overlay draws
				// and takes input only while it is shown.
				if(drawingTool.getVisibility() == View.VISIBLE){
					drawingTool.setVisibility(View.GONE);
					drawingTool.setActivateTool(false);
				}
				else{
					drawingTool.setVisibility(View.VISIBLE);
					drawingTool.setActivateTool(true);
				}
				break;

			case R.id.translate2:
				showTranslate();
				break;
			case R.id.menu_item_tafsir:
				showTafsir();
				break;
			case R.id.menu_item_jump2:
				qml.onPopUpClicked(R.id.jumpToButton);
				showPopup();
				break;
			case R.id.refresh_page:
				// Asks the adapter for the page view at the current position and makes it reload.
				ImagePager imPage = adapter.getImageAt(viewPager.getCurrentItem());
				imPage.refreshPage();
				break;
			case R.id.extras:
				Intent shopIntent = new Intent(this, CordobaShopActivity.class);
				startActivity(shopIntent);
				break;
			case R.id.tajwid_helper:
				Intent tajwidIntent = new Intent(this, TajwidHelperActivity.class);
				startActivity(tajwidIntent);
				break;
			case R.id.night_mode:
				// Saves the flipped setting, then sets the same adapter again so the pager
				// rebuilds its page views with the new mode. The position read beforehand is
				// restored so the reader stays on the same page.
				QuranSettings.getInstance().setNightMode(!QuranSettings.getInstance().isNightMode());
				QuranSettings.save(getSharedPreferences("cordoba_settings", MODE_PRIVATE));

				int currentItem = viewPager.getCurrentItem();
				viewPager.setAdapter(adapter);
				viewPager.setCurrentItem(currentItem);
				break;
		}
		return super.onOptionsItemSelected(item);
	}

    public void showTafsir() {
        Intent i = new Intent(this, TafsirNewActivity.class);
        // Passes a page number, not a pager position: position 0 sends page 604.
        i.putExtra("page", 604 - viewPager.getCurrentItem());
        startActivity(i);
    }
	
	/**
	 * Adds the keep-screen-on window flag when the setting asks for it. onResume repeats this.
	 */
	private void adjustDisplaySettings() {
		if(QuranSettings.getInstance().isKeepScreenOn()){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void updateFullscreenStatus(boolean useFullscreen) {
	    // Hiding runs in order: the toolbar slides up and the play button scales down, and only
	    // when the scale-down ends does the murottal panel slide down. Showing runs the other way:
	    // the toolbar and panel slide in together, and the play button scales up only after the
	    // panel animation ends.
	    if(useFullscreen){
	    	toolbar.setPadding(0, getStatusBarHeight(), 0, 0);
	    	toolbar.startAnimation(toolbarSlideUp);
	    	btnMurottal.startAnimation(playScaleDown);
	    	// The listener is set on the shared Animation object, so each call replaces the
	    	// listener left by the previous one.
	    	playScaleDown.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
			    	murottalPanel.startAnimation(navbarSlideDown);
				}
	    	});
	    	
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				getWindow().getDecorView().setSystemUiVisibility(INVISIBLE_FLAG_V18);
			else
				getWindow().getDecorView().setSystemUiVisibility(INVISIBLE_FLAG_V18);
	    } else{
			toolbar.startAnimation(toolbarSlideDown);
    		murottalPanel.startAnimation(navbarSlideUp);
	    	navbarSlideUp.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					btnMurottal.startAnimation(playScaleUp);
				}
	    	});
	    	
			// On Lollipop and later, 0 clears all system UI flags. Below Lollipop,
			// VISIBLE_FLAG_V18 is applied instead.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				getWindow().getDecorView().setSystemUiVisibility(0);
			else
				getWindow().getDecorView().setSystemUiVisibility(VISIBLE_FLAG_V18);
	    }
	    	
	}	
	
	/**
	 * Fills the reciter spinner from the murottal string array and saves the chosen URL whenever
	 * the selection changes.
	 */
	public void initializeMurottalVersion(){
		Spinner spinnerView = (Spinner) findViewById(R.id.spinnerMurottalVersion);
		
		List<String> listMurottalName = new ArrayList<String>();
		listUrlMurottal = new ArrayList<String>();
		
		ArrayAdapter<CharSequence> resourceArrayMurottal = ArrayAdapter.createFromResource(this, R.array.murottal, R.layout.murottal_version_spinner_item);
		String[] murottal;
		for(int i = 0; i < resourceArrayMurottal.getCount(); i++){
			// Each array entry is split on ';' into a display name and a URL, so "A;b" adds "A" to
			// the names and "b" to the URLs at the same index. An entry with no ';' makes
			// murottal[1] throw ArrayIndexOutOfBoundsException.
			murottal = resourceArrayMurottal.getItem(i).toString().split(";");
			listMurottalName.add(murottal[0]);
			listUrlMurottal.add(murottal[1]);
		}
		
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, R.layout.murottal_version_spinner_item, listMurottalName);
		spinnerView.setAdapter(spinnerAdapter);
		// Preselects the reciter whose URL matches the saved setting, found by its index in
		// listUrlMurottal.
		spinnerView.setSelection(listUrlMurottal.indexOf(QuranSettings.getInstance().getMurottalUrl()));
		spinnerAdapter.setDropDownViewResource(R.layout.murottal_version_spinner);
		spinnerView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
				QuranSettings.getInstance().setMurottalUrl(listUrlMurottal.get(i));
				QuranSettings.save(getSharedPreferences("cordoba_settings", MODE_PRIVATE));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
	}

	/**
	 * Alternates on each call. With isPopupShow true it hides the bars and stores false, and the
	 * next call shows them again and stores true.
	 */
	public void showPopup() {

		updateFullscreenStatus(isPopupShow);
		isPopupShow = !isPopupShow;
	}

	public void togglePopUpElements() {
		showPopup();
	}

	/**
	 * Passes the page number for the current position, computed as 604 minus the position, under
	 * the "page" extra.
	 */
	public void showTranslate() {
        Intent i = new Intent(this, TerjemahReaderActivity.class);
        i.putExtra("page", 604 - viewPager.getCurrentItem());
        startActivity(i);
    }
	
	public void changeTematikText(String s) {

	}
	
	/**
	 * Blocks the calling thread on the LOCK monitor until another thread calls notify on the same
	 * object. An interrupt is logged and the method returns.
	 */
	public void waitProcess() {
		synchronized (LOCK) {
			try {
				Logger.log(this, "pause process!!");
				LOCK.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds the page's image file name from the page number.
	 */
	protected String getPageFileName(int pagename) {
		NumberFormat nf = NumberFormat.getInstance(Locale.US);
		// Pads to three digits, e.g. 7 gives "007"; the digits are ASCII whatever the device
		// locale.
		nf.setMinimumIntegerDigits(3);
		return "MTR-Juz_01_" + nf.format(pagename) + ".png";
	}
	
	/**
	 * Shows the translation lines as a titled list. Tapping an item only closes the dialog.
	 */
	public void showTranslateList(String[] items) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Translate");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Converts a page number to a pager position, so page 1 gives position 603 and page 604 gives
	 * 0.
	 */
	protected int getIndexByPage(int page) {
		return 604 - page;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Logger.log(this, "curl activty on onConfigurationChanged");
	}

	/**
	 * Always stores the current page as the last reading page, without the time check used on page
	 * changes, and resets the reading timer. It also saves the current page and the rest of
	 * QuranSettings.
	 */
	@Override
	public void onPause() {
		super.onPause();
		AlquranCordobaSettings settings = AlquranCordobaSettings.getInstance(this);
		settings.lastReadingPage = CommonUtils.getPage(viewPager.getCurrentItem());
		settings.lastReadingDate = System.currentTimeMillis();
		AlquranCordobaSettings.save(this);
		readingStart = System.currentTimeMillis();
		QuranSettings.getInstance().setCurrentPage(viewPager.getCurrentPage());
		QuranSettings.saveCurrentPage(getSharedPreferences("cordoba_settings", MODE_PRIVATE));
		
		QuranSettings.save(getSharedPreferences(
				"cordoba_settings", MODE_PRIVATE));
	}

	/**
	 * The page stored under "page" is the value onCreate reads back when the activity is
	 * recreated.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("page", viewPager.getCurrentPage());
		super.onSaveInstanceState(outState);
		Logger.log(this, "curl activty on onSaveInstanceState");
		System.gc();
	}

	/**
	 * Shows a hint toast for the known buttons and "No hint" for any other view. The toast is
	 * placed at the view's left edge, 5 pixels below its bottom, so a view with top 100 and height
	 * 48 puts it at y 153. Returning true consumes the long click.
	 */
	@Override
	public boolean onLongClick(View v) {
		Toast toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		String text = "No hint";
		int id = v.getId();
		if (id == btnTranslate.getId()) {
			text = "Menampilkan terjemah";
		} else if (id == btnJump.getId()) {
			text = "Pindah ke ayat";
		} else if (id == btnTajwid.getId()) {
			text = "Penjelasan tanda tajwid";
		} else if (id == btnSetting.getId()) {
			text = "Pengaturan";
		} else if (id == tafsir.getId()) {
			text = "Tafsir ayat tematik";
		} else if (id == btnshowBookmark.getId()) {
			text = "Menandai halaman ini";
		}
		toast.setText(text);
		toast.setGravity(Gravity.TOP | Gravity.LEFT, v.getLeft(), v.getTop() + v.getHeight() + 5);
		toast.show();
		return true;
	}

	@Override
	public void onClick(View v) {
		// Routes a click by view id. Translate and jump also hide the bottom popup menu; several
		// ids do nothing.
		int id = v.getId();
		if (id == btnTranslate.getId()) {
			showTranslate();
			popupmenubottom.setVisibility(View.INVISIBLE);
		} else if (id == btnTajwid.getId()) {
			popupmenubottom.setVisibility(View.INVISIBLE);
		} else if (id == btnSetting.getId()) {
		} else if (id == btnshowBookmark.getId()) {
		} else if (id == btnJump.getId()) {
			qml.onPopUpClicked(R.id.jumpToButton);
			popupmenubottom.setVisibility(View.INVISIBLE);
		} else if (id == tafsir.getId()) {
		} else if (id == tematik.getId()) {

		}
	}
	
	public View getCustomTitle() {
		return customTitle;
	}

	public void setCustomTitle(View customTitle) {
		this.customTitle = customTitle;
	}
	
	/**
	 * Sets the title and subtitle straight on the support action bar, apart from customTitle.
	 */
	public void setCustomTitle(String title, String page) {
		getSupportActionBar().setTitle(title);
		getSupportActionBar().setSubtitle(page);
	}

	/**
	 * connection is true only when there is an active network that is both available and
	 * connected; otherwise it is false.
	 */
	private void checkInternetConnection() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected()) {
			connection = true;
		} else {
			connection = false;
		}
	}

	/**
	 * The analytics screen name uses the page for the current position, computed as 604 minus the
	 * position. super.onResume runs last, after the window flag and tracking.
	 */
	@Override
	protected void onResume() {
		if(QuranSettings.getInstance().isKeepScreenOn()){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		AlquranCordobaApplication application = (AlquranCordobaApplication) getApplication();
		Tracker mTracker = application.getDefaultTracker();
		int currentPage = 604 - viewPager.getCurrentItem();
		mTracker.setScreenName("Reading Quran ~ " + QuranInfo.getSuraNameFromPage(currentPage));
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		super.onResume();
	}

	public GestureDetector getGestureDetector() {
		return gestureDetector;
	}

	public void setGestureDetector(GestureDetector gestureDetector) {
		QuranCordobaViewPagerActivity.gestureDetector = gestureDetector;
	}

	/**
	 * Loads a page's translation text on a background thread and shows it as a list dialog on the
	 * UI thread.
	 */
	protected class LoadTranslateTask extends AsyncTask<Integer, Void, String> {
		long time = 0;
		int index = 0;
		int currentLoad = 0;
		final String TRANSLATE_DIR = "/emiracle/translate";

		/**
		 * Returns the translate directory under external storage, creating it if needed. It
		 * returns "" when storage is not mounted, and the storage root itself when the directory
		 * is missing and mkdirs fails.
		 */
		private String getTranslateDir() {
			String result = "";
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				result += Environment.getExternalStorageDirectory();
				String trDir = result + TRANSLATE_DIR;
				File file = new File(trDir);
				if (!file.exists()) {
					if (file.mkdirs()) {
						result = trDir;
					}
				} else {
					result = trDir;
				}
			}
			return result;
		}

		/**
		 * Joins the file's lines with two markers each, so lines "a" and "b" become
		 * "a<enter><enter>b<enter><enter>". An IOException from reading is passed on to
		 * doInBackground.
		 */
		private String showTerjemah(int pageNumber) throws IOException {
			String filename = getPageFileName(pageNumber);
			File file = new File(getTranslateDir() + "/" + filename);
			String temp = "";
			String text = "";
			BufferedReader br = getReader(file, filename);
			// getReader gives null when the file is missing and could not be downloaded.
			if (br == null) return text;
			while (true) {
				temp = br.readLine();
				if (temp == null) break;
				text += temp + "<enter><enter>";
			}
			return text;
		}

		/**
		 * Tries a download only when the file is missing and connection was true. If the file
		 * still cannot be opened, the FileNotFoundException is logged and null is returned.
		 */
		private BufferedReader getReader(File file, String filename) {
			if (!file.exists()) {
				if (connection)
					getTextFromWeb(filename);
			}
			BufferedReader reader = null;
			try {
				Log.d("quran_utils", file.getAbsolutePath() + " okok");
				reader = new BufferedReader(new FileReader(file));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			return reader;
		}

		/**
		 * Fetches the file with a GET request, directly or through the proxy configured in the
		 * settings, and copies the body to the translate directory in 1024-byte chunks.
		 */
		public void getTextFromWeb(String filename) {
			String urlString = "http://translations.example/android/e-miracle/" + filename;
			Log.d("quran_utils", "want to download: " + urlString);
			try {
				Log.d("quran_srv", "zip url: " + urlString);
				URL url = new URL(urlString);
				HttpURLConnection conn;
				if (!QuranSettings.getInstance().isUseProxy()) {
					conn = (HttpURLConnection) url.openConnection();
				} else {
					Logger.log(this, "use proxy");
					Proxy proxy = new Proxy(Proxy.Type.HTTP,
							new InetSocketAddress(QuranSettings.getInstance().getHostname(), QuranSettings.getInstance().getPort()));
					// Authenticator.setDefault is process-wide, so the credentials go only to a proxy
					// challenge from the configured proxy host.
					Authenticator authenticator = new Authenticator() {
						private String hostname = QuranSettings.getInstance().getHostname();
						private String username = QuranSettings.getInstance().getUsername(), password = QuranSettings.getInstance().getPassword();

						@Override
						public PasswordAuthentication getPasswordAuthentication() {
							// The host comparison ignores case. Returning null declines the
							// request, so no credentials are offered.
							if (getRequestorType() != RequestorType.PROXY
									|| !hostname.equalsIgnoreCase(getRequestingHost())) {
								return null;
							}
							return (new PasswordAuthentication(username, password.toCharArray()));
						}
					};
					Authenticator.setDefault(authenticator);
					conn = (HttpURLConnection) url.openConnection(proxy);
				}
				conn.setDoOutput(false);
				conn.setDoInput(true);
				conn.setRequestMethod("GET");
				conn.connect();

				String path = getTranslateDir() + "/" + filename;

				// The output file is created only after the input stream opens. An HTTP error
				// reported as FileNotFoundException by getInputStream therefore leaves no file
				// behind.
				InputStream is = conn.getInputStream();
				FileOutputStream output = new FileOutputStream(path);
				byte[] buf = new byte[1024];
				int readlen = 0;
				Log.d("quran_utils", "nympe sini");
				while ((readlen = is.read(buf)) > 0) {
					Log.d("quran_utils", "writing downloaded text");
					output.write(buf, 0, readlen);
				}
				output.close();
				is.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				// a download broken off leaves no partial file that would later pass for the whole
				new File(getTranslateDir() + "/" + filename).delete();
			}
		}

		/**
		 * Same three-digit padding as the outer method, but with a .txt extension, so page 12
		 * gives "MTR-Juz_01_012.txt".
		 */
		private String getPageFileName(int page) {
			NumberFormat nf = NumberFormat.getInstance(Locale.US);
			nf.setMinimumIntegerDigits(3);
			Log.d("File", nf.format(page) + ".txt");
			return "MTR-Juz_01_" + nf.format(page) + ".txt";
		}

		@Override
		protected void onPreExecute() {
			time = System.currentTimeMillis();
			// Runs on the UI thread before the background step, so getReader sees a connection
			// flag that is up to date.
			QuranCordobaViewPagerActivity.this.checkInternetConnection();
		}

		/**
		 * params[0] is the page number. An IOException leaves the result null, which onPostExecute
		 * ignores.
		 */
		@Override
		protected String doInBackground(Integer... params) {
			Logger.log(this, "==========================");
			String s = null;
			try {
				s = showTerjemah(params[0]);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return s;
		}

		@Override
		protected void onPostExecute(String contents) {
			if (contents != null && !contents.equals("")) {
				// Every occurrence of that character code is replaced with a double quote before
				// the text is split.
				contents = contents.replace((char) 65533, '"');
				// Splitting on the marker turns each blank separator into an empty item, and
				// String.split drops trailing empties, so "a<enter><enter>b<enter><enter>" gives
				// "a", "", "b".
				String[] items = contents.split("<enter>");
				QuranCordobaViewPagerActivity.this.showTranslateList(items);
			}
		}
	}

	/**
	 * Receives gestures from the page images through the detector shared with the adapter.
	 */
	protected class QuranGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent m1, MotionEvent m2, float velX, float velY) {
			return false;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			Log.d("log-info", "double tap click");
			return false;
		}

		/**
		 * A single tap shows or hides the bars and consumes the event. Flings and double taps
		 * return false and stay with the pager.
		 */
		@Override
		public boolean onSingleTapUp(MotionEvent mv) {
			showPopup();
			return true;
		}

		/**
		 * A long press asks the murottal manager to play from the touched point on the current
		 * page, if the manager exists.
		 */
		@Override
		public void onLongPress(MotionEvent e) {
			Log.d("log-info", "long tap click");
			if (murottalManager != null) {
				murottalManager.playMurottal(QuranCordobaViewPagerActivity.this.viewPager.getCurrentPage(), e.getX(), e.getY());
			}
		}
	}
}
