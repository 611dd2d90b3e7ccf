/*
 * Page-turning reader that shows one decoded page image at a time in a curl view and keeps a
 * static zero-based page index in step with it. The curl view counts pages backwards, so
 * normalizePage turns the index into a curl position and takePageFromCurl turns it back; code that
 * reads index after a swipe must sync it first. updateImage starts LoadImageTask, which makes sure
 * the shown page and its neighbours exist as decoded files, decoding or downloading them, then
 * re-sets the curl position so PageProvider redraws from those files. Popup buttons, the jump
 * dialog, bookmarks, translation and recitation all act on the synced index, and TajwitManagerImpl
 * reads the page and draws ayah blocks back through the reader interface.
 */
package com.belbezo.android.alqurancordoba.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belbezo.android.alqurancordoba.R;
import com.belbezo.android.alqurancordoba.business.sql.impl.AyahBlockImpl;
import com.belbezo.android.alqurancordoba.common.QuranInfo;
import com.belbezo.android.alqurancordoba.common.QuranMenuListener;
import com.belbezo.android.alqurancordoba.manager.BookmarksManagerImpl;
import com.belbezo.android.alqurancordoba.manager.TajwitManagerImpl;
import com.belbezo.android.alqurancordoba.utils.QuranSettings;
import com.belbezo.android.alqurancordoba.utils.QuranUtils;
import com.belbezo.android.alqurancordoba.view.AyahTrackingView;
import com.belbezo.android.alqurancordoba.view.iface.InterfaceQuranReader;
import com.fenvibex.android.graphics.animation.tools.DrawingRectangle;
import com.fenvibex.android.log.Logger;

import fi.harism.curl.CurlPage;
import fi.harism.curl.CurlView;
import fi.harism.curl.CurlViewLeftToRight;
import fi.harism.curl.CurlViewRightToLeft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CurlActivity extends Activity implements InterfaceQuranReader {

	/**
	 * Static so the background task, page provider and jump callbacks reach the same view; set
	 * from the layout in onCreate and only rebuilt when it is null.
	 */
	public static CurlView mCurlView;
	public TextView titleBar;
	public TextView pageLabel;
	private PageProvider pageProvider;
	public View popupmenu;
	private View panelLoadingBar;
	private AsyncTask<Integer, String, Bitmap[]> loadImageTask = null;
	private TextView messageLoadingBar;
	private ProgressBar progressLoadingBar;
	/**
	 * Set to the running activity in onCreate; the bookmark toasts use it as their context.
	 */
	public static CurlActivity instance = null;
	private QuranMenuListener qml = null;
	/**
	 * One-based page number read from saved state or the intent; index, not this, follows later
	 * page changes.
	 */
	public static Integer page;
	public Integer orientation = 0;
	public static SparseArray<Bitmap> bmp = new SparseArray<Bitmap>();
	public static SparseArray<Drawable> drawable = new SparseArray<Drawable>();
	public static Integer POTRAIT = 0;
	public static Integer LANSCAPE = 1;
	public static int deviceHeight = 0;
	public static int deviceWidth = 0;
	/**
	 * Zero-based number of the page shown, shared with LoadImageTask; -1 until onCreate sets it.
	 * In two-page mode it counts spreads instead of pages.
	 */
	public static int index = -1;
	public static boolean tablet = false;
	public static int curlState = 0;
	public List<Integer> cache = new ArrayList<Integer>();
	/**
	 * Written by checkInternetConnection on the main thread and read by LoadImageTask to decide
	 * whether to try a download.
	 */
	private boolean connection = true;
	public View murottalPanel;
	private TajwitManagerImpl tajwitManager;
	private RelativeLayout curlLayout;
	private AyahTrackingView murottalView;
	/**
	 * Intrinsic width and height of each decoded page drawable, keyed by the curl-view index
	 * passed to loadBitmap.
	 */
	@SuppressLint("UseSparseArrays")
	public Map<Integer, Point> intrinsic = new HashMap<Integer, Point>();
	public static Animation animation;
	/**
	 * Must be assigned before addBitmapToMemoryCache or getBitmapFromMemCache run, since both call
	 * it directly.
	 */
	public static LruCache<Integer, Bitmap> mMemoryCache;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features have to be requested before setContentView below, or the platform
		// throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (QuranSettings.getInstance().isFullScreen())
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		if (QuranSettings.getInstance().isKeepScreenOn())
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Bookmarks are loaded from the private preferences before any button can toggle them.
		BookmarksManagerImpl.load(getSharedPreferences(
				"cordoba_settings", Activity.MODE_PRIVATE));
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		deviceHeight = displaymetrics.heightPixels;
		deviceWidth = displaymetrics.widthPixels;

		// Orientation comes from the raw pixel sizes, so a square display counts as portrait.
		if (deviceWidth > deviceHeight)
			orientation = LANSCAPE;
		else
			orientation = POTRAIT;

		// the two-page tablet mode is switched off in both cases
		if (Math.min(deviceWidth, deviceHeight) > 700
				&& orientation == LANSCAPE)
			tablet = false;
		else
			tablet = false;

		// The layout and the curl direction depend on tablet mode: left-to-right for the two-page
		// layout, right-to-left otherwise.
		if (tablet) {
			setContentView(R.layout.curl_layout_tablet);
			mCurlView = (CurlViewLeftToRight) findViewById(R.id.curl);
		} else {
			setContentView(R.layout.curl_layout);
			mCurlView = (CurlViewRightToLeft) findViewById(R.id.curl);
		}
		panelLoadingBar = findViewById(R.id.panel_loading_bar);
		messageLoadingBar = (TextView) findViewById(R.id.message_loading_bar);
		progressLoadingBar = (ProgressBar) findViewById(R.id.loading_bar);
		if (tablet)
			panelLoadingBar.getLayoutParams().width = deviceWidth / 2;

		titleBar = (TextView) findViewById(R.id.titlebar_label);
		pageLabel = (TextView) findViewById(R.id.tajwit_page_label);

		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/SAN.TTF");

		titleBar.setTypeface(tf);
		pageLabel.setTypeface(tf);

		instance = this;
		qml = new QuranMenuListener(this);
		// A jump from the menu listener gives a one-based page: it becomes the index, the files
		// are loaded and the curl view is moved there.
		qml.setJumpListener(new QuranMenuListener.JumpListener() {
			@Override
			public void onJump(int page) {
				index = page - 1;
				updateImage();
				mCurlView.setCurrentIndex(normalizePage());
			}
		});
		// The saved "page" key holds the zero-based index (see onSaveInstanceState). When there is
		// no saved state, the intent's "page" extra (1-based) decides the index instead.
		page = (savedInstanceState != null) ? savedInstanceState
				.getInt("page") + 1 : 1;
		// Example: saved index 41 gives page 42 and index 41 again.
		index = page - 1;
		if (savedInstanceState == null) {
			Bundle b = getIntent().getExtras();
			// With no extras the page is 1; extras without the key give getInt's default 0, so
			// index becomes -1.
			page = (b != null) ? b.getInt("page") : 1;
			index = page - 1;
			// Two-page mode maps a page index to a spread: index 4 gives spread 2 and index 5
			// gives spread 3.
			if (tablet) {
				if (index % 2 == 0)
					index /= 2;
				else
					index = (index + 1) / 2;
			}
		}

		// show the popup menu after five seconds
		final Handler handler = new Handler();
		// The sleeping thread keeps the main thread free; the Handler was made on the main thread,
		// so showPopup runs there. showPopup toggles, so a popup the user already opened is closed
		// by this call.
		new Thread(new Runnable() {
			@Override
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
		}).start();

		Logger.log(this, "curl jum to page=" + (index + 1));
		// The task's main-thread callbacks that use pageProvider run only after onCreate returns,
		// but normalizePage is called below directly, so the provider must be created before that
		// call.
		updateImage();

		pageProvider = new PageProvider();
		mCurlView.setPageProvider(pageProvider);
		mCurlView.setSizeChangedObserver(new SizeChangedObserver());
		mCurlView.setCurrentIndex(normalizePage());
		mCurlView.setBackgroundColor(0xFF202830);
		mCurlView.setZOrderOnTop(false);

		// updateSreen sizes the layouts and creates the TajwitManagerImpl that the murottal button
		// handler, set up next, relies on.
		updateSreen();
		initializeViewElements();
		Logger.log(this, "curl activty on create");
	}

	/**
	 * Picks a fixed pixel size by screen density: high density gives 72, medium 48, low 36, and
	 * any other density keeps the default 36 and is logged.
	 */
	@SuppressWarnings("deprecation")
	protected int getTitleBarSize() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int titleBarSize = 2 * 18;

		switch (dm.densityDpi) {
		case DisplayMetrics.DENSITY_HIGH:
			titleBarSize = 3 * 24;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			titleBarSize = 2 * 24;
			break;
		case DisplayMetrics.DENSITY_LOW:
			titleBarSize = 2 * 18;
			break;
		default:
			Logger.log(this, "Unknown density");
		}

		return titleBarSize;
	}

	/**
	 * Returns, and stores in connection, whether there is an active network that is both available
	 * and connected; with no active network both are false.
	 */
	protected boolean checkInternetConnection() {
		boolean result = true;
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm.getActiveNetworkInfo() != null) {
			if (cm.getActiveNetworkInfo().isAvailable()
					&& cm.getActiveNetworkInfo().isConnected())
				connection = true;
			else {
				connection = false;
				result = false;
			}
		} else {
			connection = false;
			result = false;
		}
		return result;
	}

	/**
	 * Reads the platform's status_bar_height dimension in pixels, or 0 if the resource is not
	 * found, and stores it in QuranSettings, where loadBitmap takes it off the bottom of each page
	 * when not full screen.
	 */
	public int getStatusBarHeight() {
		int result = 0;
		int resourceId = getResources().getIdentifier("status_bar_height",
				"dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		QuranSettings.getInstance().setTitleBarSize(result);
		return result;
	}

	/**
	 * Sizes the curl and main layouts for the current metrics and creates a new TajwitManagerImpl,
	 * so each call replaces the manager the murottal button uses.
	 */
	@SuppressWarnings("deprecation")
	protected void updateSreen() {
		curlLayout = (RelativeLayout) findViewById(R.id.relativeLayout_curl);
		RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.relativeLayout_main);
		LinearLayout murottalPanel = (LinearLayout) findViewById(R.id.murottal_panel);
		mCurlView.setRelativeLayout(curlLayout);
		int statusBar = 0;
		if (!QuranSettings.getInstance().isFullScreen())
			statusBar = getStatusBarHeight();
		// The recitation panel fills the screen below the status bar; in full screen the status
		// bar is not measured and counts as 0.
		murottalPanel.getLayoutParams().height = deviceHeight - statusBar;
		tajwitManager = new TajwitManagerImpl(this);
		tajwitManager.setViewFlips(this);
		Logger.log("deviceWidth=>" + deviceWidth);
		if (deviceWidth > deviceHeight) {
			Logger.log(this, "deviceWidth=>" + deviceWidth);
			Logger.log(this, "deviceHeight=>" + deviceHeight);
			// In landscape the page height follows the page image's aspect ratio for a width
			// capped at 1000 pixels: a 1280-pixel-wide screen is treated as 1000 wide, an
			// 800-pixel one keeps 800.
			int width = deviceWidth < 1000 ? deviceWidth : 1000;
			int imageHeightL = width * QuranUtils.imageHeight
					/ QuranUtils.imageWidth;
			curlLayout.getLayoutParams().height = imageHeightL;
			mainLayout.getLayoutParams().height = imageHeightL;
		} else {
			curlLayout.getLayoutParams().height = deviceHeight;
			mainLayout.getLayoutParams().height = deviceHeight;
		}

	}

	/**
	 * Shows the loading panel, refreshes connection, starts a new LoadImageTask for the pages
	 * around index, and sets the title and page label.
	 */
	public void updateImage() {
		loading();
		panelLoadingBar.setVisibility(View.VISIBLE);
		progressLoadingBar.setProgressDrawable(getResources().getDrawable(
				R.drawable.progres_bar_color));
		progressLoadingBar.invalidate();
		if (progressLoadingBar.getVisibility() == View.INVISIBLE)
			progressLoadingBar.setVisibility(View.VISIBLE);

		// connection must be updated before execute so the background task sees the current
		// network state.
		checkInternetConnection();
		loadImageTask = new LoadImageTask();
		loadImageTask.execute();
		// Title lookups that throw are only logged, so the task already started keeps running.
		try {
			if (tablet) {
				// The title spans two pages: spread index 2 (spread 3) gives pages 4 and 5.
				int spread = index + 1;

				int firstPage = 2 * spread - 2;
				int secondPage = firstPage + 1;
				titleBar.setText(QuranInfo.getPageTitle(firstPage, secondPage));
				pageLabel.setText(QuranInfo.getPageTitle(firstPage, secondPage));
			} else {
				titleBar.setText(QuranInfo.getTitleActionBar(index + 1));
				pageLabel.setText(QuranInfo.getPageLabel(index + 1));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes the page shown back from the curl view (the inverse of normalizePage()), so that after
	 * a swipe index, the title and the page label follow the curl view.
	 */
	private void takePageFromCurl() {
		// Example: curl index 600 of 604 gives index 4, so the labels show page 5.
		index = pageProvider.getPageCount() - mCurlView.getCurrentIndex();
		titleBar.setText(QuranInfo.getTitleActionBar(index + 1));
		pageLabel.setText(QuranInfo.getPageLabel(index + 1));
	}

	/**
	 * Syncs index from the curl view first so the translation opens on the page actually shown,
	 * passed one-based.
	 */
	public void showTranslate() {
		takePageFromCurl();
		Intent i = new Intent(CurlActivity.this, TranslateActivity.class);
		i.putExtra("page", index + 1);
		startActivity(i);
	}

	/**
	 * Wires the recitation button and the three popup buttons; it needs tajwitManager and qml, so
	 * it runs after updateSreen in onCreate.
	 */
	private void initializeViewElements() {

		popupmenu = findViewById(R.id.popup);
		murottalPanel = findViewById(R.id.murottal_panel);
		View btnMurottal = murottalPanel
				.findViewById(R.id.button_murottal_control);
		btnMurottal.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The panel is handed over on each click, then index is synced so playback starts
				// at the page on screen.
				tajwitManager.setPanelControl(murottalPanel);
				Logger.log(this,
						"tajwitManager.getMplayer()=>"
								+ tajwitManager.getMplayer());
				Logger.log(this,
						"tajwitManager.isPlaying()=>"
								+ tajwitManager.isPlaying());

				takePageFromCurl();
				tajwitManager.playMurottal(index + 1);
			}
		});

		Button btnJump = (Button) popupmenu.findViewById(R.id.jumpToButton);

		btnJump.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The button sits in the popup, so it is visible when pressed and showPopup closes
				// it after the listener handles the jump.
				qml.onPopUpClicked(R.id.jumpToButton);
				showPopup();
			}
		});

		Button btnBookmark = (Button) popupmenu
				.findViewById(R.id.buttonBookmark);
		btnBookmark.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The popup is toggled first; the bookmark then uses the synced page, and
				// toggleBookmarkState returning true means it was added.
				showPopup();
				takePageFromCurl();
				if (BookmarksManagerImpl.toggleBookmarkState(index + 1))
					Toast.makeText(
							CurlActivity.instance,
							"Save "
									+ QuranInfo
											.getPageTitleNoPrefix(index + 1),
							Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(
							CurlActivity.instance,
							"Remove "
									+ QuranInfo
											.getPageTitleNoPrefix(index + 1),
							Toast.LENGTH_SHORT).show();
			}
		});

		Button btnTranslate = (Button) popupmenu
				.findViewById(R.id.buttonTranslate);
		btnTranslate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showTranslate();
				showPopup();

			}
		});
	}

	/**
	 * Shows a dialog titled with the bookmarks string; both buttons have empty handlers, so either
	 * one just dismisses it.
	 */
	public void alertShowMap(int index) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.menu_bookmarks);

		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {

			}
		});

		alert.setNegativeButton("CANCEL",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});

		alert.show();
	}

	/**
	 * Toggles the popup and recitation panel together: visible becomes gone, gone becomes visible,
	 * and invisible is treated like visible and hidden.
	 */
	public void showPopup() {
		switch (popupmenu.getVisibility()) {
		case View.VISIBLE:
			popupmenu.setVisibility(View.GONE);
			murottalPanel.setVisibility(View.GONE);
			break;
		case View.GONE:
			popupmenu.setVisibility(View.VISIBLE);
			murottalPanel.setVisibility(View.VISIBLE);
			break;
		default:
			popupmenu.setVisibility(View.GONE);
			murottalPanel.setVisibility(View.GONE);
		}
	}

	/**
	 * Drives the indeterminate progress indicator requested as a window feature in onCreate.
	 */
	public void loading() {
		setProgressBarIndeterminateVisibility(true);
	}

	public void doneLoading() {
		setProgressBarIndeterminateVisibility(false);
	}

	/**
	 * Adds only when the key is absent, so an existing bitmap for a page is never replaced.
	 */
	public void addBitmapToMemoryCache(Integer key, Bitmap bitmap) {
		if (getBitmapFromMemCache(key) == null) {
			mMemoryCache.put(key, bitmap);
		}
	}

	public Bitmap getBitmapFromMemCache(Integer key) {
		return mMemoryCache.get(key);
	}

	/**
	 * Repeats the metric, orientation and layout steps of onCreate for the new configuration and
	 * moves the curl view back to index; the layout is only re-inflated when mCurlView is null.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Logger.log(this, "curl activty on onConfigurationChanged");
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		deviceHeight = displaymetrics.heightPixels;
		deviceWidth = displaymetrics.widthPixels;

		if (deviceWidth > deviceHeight)
			orientation = LANSCAPE;
		else
			orientation = POTRAIT;

		if (Math.min(deviceWidth, deviceHeight) > 700
				&& orientation == LANSCAPE)
			tablet = false;
		else
			tablet = false;

		updateSreen();

		// mCurlView is static, so once onCreate has set it this branch is taken.
		if (mCurlView != null)
			mCurlView.setCurrentIndex(normalizePage());
		else {

			if (tablet) {
				setContentView(R.layout.curl_layout_tablet);
				mCurlView = (CurlViewLeftToRight) findViewById(R.id.curl);
			} else {
				setContentView(R.layout.curl_layout);
				mCurlView = (CurlViewRightToLeft) findViewById(R.id.curl);
			}

			panelLoadingBar = findViewById(R.id.panel_loading_bar);
			messageLoadingBar = (TextView) findViewById(R.id.message_loading_bar);
			progressLoadingBar = (ProgressBar) findViewById(R.id.loading_bar);
			if (tablet)
				panelLoadingBar.getLayoutParams().width = deviceWidth / 2;

			mCurlView.setPageProvider(new PageProvider());
			mCurlView.setSizeChangedObserver(new SizeChangedObserver());
			mCurlView.setCurrentIndex(normalizePage());
			mCurlView.setBackgroundColor(0xFF202830);
		}

	}

	/**
	 * The curl view's own onPause is called first; takePageFromCurl then syncs index so a later
	 * onSaveInstanceState stores the page the user swiped to.
	 */
	public void onPause() {
		super.onPause();
		mCurlView.onPause();
		takePageFromCurl();
		Logger.log(this, "curl activty on pause");
		int from = index - 3;
		int to = index + 3;

		for (int i = from - 1; i <= to + 1; i++) {
			if (QuranUtils.fileExists(i + 1, ".dec")) {

			}
		}
		Logger.log(this, "curl activty on pause index=" + index);
	}

	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// Stores the zero-based index; onCreate adds one back when restoring.
		savedInstanceState.putInt("page", index);
		super.onSaveInstanceState(savedInstanceState);
		Logger.log(this, "curl activty on onSaveInstanceState");
	}

	/**
	 * Each return to the foreground recomputes metrics, reloads the pages around index and
	 * re-sizes the layouts, which also creates a fresh TajwitManagerImpl.
	 */
	public void onResume() {
		super.onResume();
		mCurlView.onResume();
		Logger.log(this, "curl activty on resume index=" + index);
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		deviceHeight = displaymetrics.heightPixels;
		deviceWidth = displaymetrics.widthPixels;

		if (deviceWidth > deviceHeight)
			orientation = LANSCAPE;
		else
			orientation = POTRAIT;

		if (Math.min(deviceWidth, deviceHeight) > 700
				&& orientation == LANSCAPE)
			tablet = false;
		else
			tablet = false;

		updateImage();
		updateSreen();
		if (mCurlView != null)
			mCurlView.setCurrentIndex(normalizePage());
		else {
			if (tablet) {
				setContentView(R.layout.curl_layout_tablet);
				mCurlView = (CurlViewLeftToRight) findViewById(R.id.curl);
			} else {
				setContentView(R.layout.curl_layout);
				mCurlView = (CurlViewRightToLeft) findViewById(R.id.curl);
			}

			panelLoadingBar = findViewById(R.id.panel_loading_bar);
			messageLoadingBar = (TextView) findViewById(R.id.message_loading_bar);
			progressLoadingBar = (ProgressBar) findViewById(R.id.loading_bar);
			if (tablet)
				panelLoadingBar.getLayoutParams().width = deviceWidth / 2;

			mCurlView.setPageProvider(new PageProvider());
			mCurlView.setSizeChangedObserver(new SizeChangedObserver());
			mCurlView.setCurrentIndex(normalizePage());
			mCurlView.setBackgroundColor(0xFF202830);
		}
	}

	/**
	 * Converts the zero-based index to a curl-view index counted from the end; every branch gives
	 * pageCount minus index, e.g. index 0 gives 604 and index 603 gives 1.
	 */
	protected int normalizePage() {
		if (deviceWidth > deviceHeight) {
			if (tablet)
				return pageProvider.getPageCount() - index;
			else
				return pageProvider.getPageCount() - index;
		} else
			return pageProvider.getPageCount() - index;

	}

	/**
	 * Hands the curl view's current position to the replacement activity across a configuration
	 * change.
	 */
	public Object onRetainNonConfigurationInstance() {
		return mCurlView.getCurrentIndex();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.option_menu, menu);
		return true;
	}

	/**
	 * Menu choices and activity results are passed straight to QuranMenuListener.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return qml.onMenuItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		qml.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Back stops any recitation before the default handling runs; other keys pass straight
	 * through.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK)
			tajwitManager.stopMurottal();
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Only id 1 produces a dialog, the jump dialog; other ids return null. On cancel, a chosen
	 * page becomes index, the labels are set, files loaded and the curl view moved; with no page
	 * it is only dismissed.
	 */
	@SuppressLint("NewApi")
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (id == 1) {
			dialog = new QuranJumpDialog3(this, qml);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				public void onCancel(DialogInterface dialog) {

					QuranJumpDialog3 dlg = (QuranJumpDialog3) dialog;
					Integer page = dlg.getPage();
					if (page != null) {
						index = page - 1;
						try {
							if (tablet) {
								int spread = index + 1;

								int firstPage = 2 * spread - 2;
								int secondPage = firstPage + 1;
								titleBar.setText(QuranInfo.getPageTitle(firstPage,
										secondPage));
								pageLabel.setText(QuranInfo.getPageTitle(firstPage,
										secondPage));
							} else {
								titleBar.setText(QuranInfo
										.getTitleActionBar(index + 1));
								pageLabel.setText(QuranInfo.getPageLabel(index+1));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						updateImage();
						// updateImage starts loading before the curl view is moved, and the task
						// moves it again when the page is ready.
						mCurlView.setCurrentIndex(normalizePage());
					}
					dlg.dismiss();
				}
			});
		}
		return dialog;
	}

	/**
	 * Supplies curl-page textures: every curl index is turned into a page file number as pageCount
	 * minus the index, and the decoded file is scaled to fit the page.
	 */
	private class PageProvider implements CurlView.PageProvider, Runnable {

		public PageProvider() {
		}

		@Override
		public int getPageCount() {
			// 604 pages; two-page landscape mode shows 302 spreads.
			int totalImage = 604;
			if (deviceWidth > deviceHeight && tablet)
				totalImage /= 2;
			return totalImage;
		}

		/**
		 * Draws the given bitmap centred on a white canvas inside a 7-pixel margin, keeping its
		 * aspect ratio, over a grey rectangle of the same size. Example: 400 by 600 with a 1000 by
		 * 1500 image gives a 386 by 579 image at left 7, top 10.
		 */
		@SuppressLint("NewApi")
		public Bitmap loadBitmap(int width, int height, Bitmap b) {
			Bitmap b1 = Bitmap.createBitmap(width, height,
					Bitmap.Config.ARGB_8888);

			b1.eraseColor(0xffffffff);
			Canvas c = new Canvas(b1);
			Logger.log(this, "updatepage=>" + (getPageCount() - index));

			Drawable d = new BitmapDrawable(instance.getResources(), b);

			int margin = 7;
			int border = 0;
			Rect r = new Rect(margin, margin, width - margin, height - margin);

			int imageWidth = r.width() - border;
			int imageHeight = 0;
			// A zero intrinsic width throws ArithmeticException here; it is caught and the height
			// stays 0.
			try {
				imageHeight = imageWidth * d.getIntrinsicHeight()
						/ d.getIntrinsicWidth();
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				// If fitting the width makes the image too tall, the height is capped to the box
				// and the width is scaled down instead.
				if (imageHeight > r.height() - border) {
					imageHeight = r.height() - border;
					imageWidth = imageHeight * d.getIntrinsicWidth()
							/ d.getIntrinsicHeight();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			r.left += ((r.width() - imageWidth) / 2) - border;
			r.right = r.left + imageWidth + border + border;
			r.top += ((r.height() - imageHeight) / 2) - border;
			r.bottom = r.top + imageHeight + border + border;

			Paint p = new Paint();

			p.setColor(0xFFC0C0C0);

			c.drawRect(r, p);

			r.left += border;
			r.right -= border;
			r.top += border;
			r.bottom -= border;

			if (d != null) {
				d.setBounds(r);
				d.draw(c);
			}

			Logger.log(this, "mCurlState=>" + mCurlView.mCurlState);
			return b1;
		}

		/**
		 * Loads the decoded file numbered pageCount minus the given curl index, e.g. 604 minus 600
		 * gives file 4, and fits it into a 10-pixel margin the same way as the other overload,
		 * drawn on white.
		 */
		private Bitmap loadBitmap(int width, int height, int index) {
			Bitmap b = Bitmap.createBitmap(width, height,
					Bitmap.Config.ARGB_8888);
			b.eraseColor(0xffffffff);
			Canvas c = new Canvas(b);
			Logger.log(this, "updatepage=>" + (getPageCount() - index));

			Drawable d = Drawable.createFromPath(QuranUtils
					.getPageFromAbsolutePath(getPageCount() - index, ".dec"));

			int margin = 10;
			int border = 0;
			Rect r = new Rect(margin, margin, width - margin, height - margin);

			int imageWidth = r.width() - border;
			// If the file cannot be decoded, createFromPath gives null; the NullPointerException
			// is caught, no size is recorded, the later size steps fail the same way, and the page
			// stays blank white.
			try {
				Point size = new Point(d.getIntrinsicWidth(),
						d.getIntrinsicHeight());
				intrinsic.put(index, size);
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			int imageHeight = 0;
			try {
				imageHeight = imageWidth * d.getIntrinsicHeight()
						/ d.getIntrinsicWidth();
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				if (imageHeight > r.height() - border) {
					imageHeight = r.height() - border;
					imageWidth = imageHeight * d.getIntrinsicWidth()
							/ d.getIntrinsicHeight();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			// The bar height saved by getStatusBarHeight is taken off the bottom after centring,
			// so in windowed mode the image is squeezed rather than moved.
			int titleBarSize = QuranSettings.getInstance().isFullScreen() ? 0
					: QuranSettings.getInstance().getTitleBarSize();
			Logger.log(this, "titleBarSize=>" + titleBarSize);
			r.left += ((r.width() - imageWidth) / 2) - border;
			r.right = r.left + imageWidth + border + border;
			r.top += ((r.height() - imageHeight) / 2) - border;
			r.bottom = r.top + imageHeight + border + border - titleBarSize;

			Paint p = new Paint();
			p.setColor(0xffffffff);

			c.drawRect(r, p);

			r.left += border;
			r.right -= border;
			r.top += border;
			r.bottom -= border;

			if (d != null) {
				d.setBounds(r);
				d.draw(c);
			}
			// In two-page mode even curl indices are mirrored; createBitmap with the matrix
			// returns a new bitmap that replaces b.
			if (tablet && index % 2 == 0) {
				Logger.log(this, "mCurlState=>" + curlState);

				// mirror the page horizontally
				Matrix matrix = new Matrix();
				matrix.preScale(-1.0f, 1.0f);
				b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(),
						matrix, true);
			}
			return b;
		}

		/**
		 * Called by the curl view for a curl index; in one-page mode, landscape or portrait, the
		 * page bitmap goes on the back side only. In two-page landscape mode the index becomes a
		 * spread counted from the start: curl index 300 of 302 gives spread 2, file 3 on the front
		 * and 4 on the back; a spread of 0 or less gets no textures.
		 */
		@Override
		public void updatePage(CurlPage page, int width, int height, int index) {
			Bitmap front;
			Logger.log(this, "index update=" + index);

			if (orientation == LANSCAPE) {
				if (tablet) {
					index = getPageCount() - index;
					if (index > 0) {
						front = loadBitmap(width, height, getPageCount()
								- (index + index - 1));
						Bitmap back = loadBitmap(width, height, getPageCount()
								- (index + index));
						page.setTexture(back, CurlPage.SIDE_BACK);
						page.setTexture(front, CurlPage.SIDE_FRONT);
					}
				} else {
					front = loadBitmap(width, height, index);
					page.setTexture(front, CurlPage.SIDE_BACK);
				}
			} else {
				front = loadBitmap(width, height, index);
				page.setTexture(front, CurlPage.SIDE_BACK);
			}

		}

		@Override
		public void run() {
			Logger.log(this, "run page provider!");
		}
	}

	/**
	 * Chooses one- or two-page display and margins from the new surface size, and updates
	 * orientation, which updatePage reads to pick its branch.
	 */
	private class SizeChangedObserver implements CurlView.SizeChangedObserver {

		@Override
		public void onSizeChanged(int w, int h) {
			if (w > h) {
				if (tablet) {
					mCurlView.setViewMode(CurlView.SHOW_TWO_PAGES);
					mCurlView.setMargins(.01f, .01f, .01f, .01f);
				} else {
					mCurlView.setViewMode(CurlView.SHOW_ONE_PAGE);
					mCurlView.setMargins(1.01f, 0.01f, -1.01f, 0.01f);
				}
				orientation = LANSCAPE;
			} else {
				orientation = POTRAIT;

				mCurlView.setViewMode(CurlView.SHOW_ONE_PAGE);
				mCurlView.setMargins(1.01f, 0.01f, -1.01f, 0.01f);

			}
		}

	}

	/**
	 * Ensures decoded files exist for the pages around index on a background thread and reports
	 * each page's status to the main thread, where only the shown page's messages change the
	 * loading panel.
	 */
	protected class LoadImageTask extends AsyncTask<Integer, String, Bitmap[]> {

		/**
		 * Start time for the log line in onPostExecute, and the zero-based page whose messages are
		 * shown.
		 */
		long time = 0;
		int current = 0;

		@Override
		protected void onPreExecute() {
			time = System.currentTimeMillis();
		}

		@SuppressLint("NewApi")
		@Override
		protected Bitmap[] doInBackground(Integer... arg0) {
			Logger.log(this, "==========================");
			int from = 0;
			int to = 0;
			// One-page mode checks files index-2 to index+3, so index 9 checks files 7 to 12;
			// files numbered 0 or less are skipped. In two-page mode spread 2 checks files 3 to 8
			// and watches messages for i equal to 5.
			from = CurlActivity.index - 2;
			if (tablet) {
				from = (CurlActivity.index * 2 - 1);
				to = (from + 3);
			} else {
				to = (CurlActivity.index + 1);
			}
			// Progress messages carry the zero-based i, so only the one for i equal to index (the
			// page shown) updates the loading bar.
			current = from + 2;
			Bitmap[] bitmap = new Bitmap[to + 1 - (from - 1)];
			for (int i = from - 1; i <= to + 1; i++) {
				Logger.log(this, "cek file =>" + (i + 1));

				// For a missing file: decode it; if that fails and the last check found a network,
				// download it and decode the result to a file; each outcome is published with the
				// zero-based i.
				if (i + 1 > 0 && !QuranUtils.fileExists(i + 1, ".dec")) {
					publishProgress(
							new String[] { getString(R.string.load_image),
									"PAGE_" + i });
					if (!QuranUtils.decodeToFile(i + 1, ".dec")) {
						if (connection) {
							publishProgress(new String[] {
									getString(R.string.downloading_file_not_found),
									"PAGE_" + i });
							int pageNumber = i + 1;
							// A download error is caught per page, so the loop goes on with the
							// next page.
							try {
								Bitmap b = QuranUtils.getImageFromWeb(
										pageNumber, null);
								Logger.log(this, "getbitmap=>" + b);
								if (b != null) {
									QuranUtils.decodeToFile(b, i + 1, ".dec");
									publishProgress(new String[] {
											getString(R.string.image_loaded),
											"PAGE_" + (i) });
								}
							} catch (Exception e) {
								publishProgress(new String[] {
										getString(R.string.downloading_failed_file_not_found),
										"PAGE_" + (i) });
								e.printStackTrace();
							}

						} else
							publishProgress(new String[] {
									getString(R.string.no_internet_connection),
									"PAGE_" + (i) });
					} else
						publishProgress(new String[] {
								getString(R.string.image_loaded),
								"PAGE_" + (i) });
				} else {
					publishProgress(new String[] {
							getString(R.string.image_loaded), "PAGE_" + (i) });
				}
			}
			return bitmap;
		}

		@Override
		protected void onProgressUpdate(String... message) {
			// On the shown page's loaded message the curl position is set again so the view
			// redraws from the files, and the panel is hidden; on a failed download only the
			// spinner hides and the message stays.
			if (message[1].equals("PAGE_" + current)) {
				messageLoadingBar.setText(message[0]);
				if (message[0].equals(getString(R.string.image_loaded))) {
					mCurlView.setCurrentIndex(normalizePage());
					panelLoadingBar.setVisibility(View.INVISIBLE);
				} else if (message[0]
						.equals(getString(R.string.downloading_failed_file_not_found))) {
					progressLoadingBar.setVisibility(View.INVISIBLE);
				}
				Logger.log(this, "done extracting image=>" + message[1]);
			}
		}

		/**
		 * Repositions the curl view once all pages are checked and clears the title-bar indicator
		 * started by loading.
		 */
		@Override
		protected void onPostExecute(Bitmap[] bitmapResult) {
			Logger.log(
					this,
					"load image [" + page + "] complete=>"
							+ (System.currentTimeMillis() - time) * 0.1 / 1000
							+ " bitmap=" + bitmapResult.length);
			mCurlView.setCurrentIndex(normalizePage());
			doneLoading();
		}
	}

	public Map<Integer, Point> getIntrinsic() {
		return intrinsic;
	}

	public void setIntrinsic(Map<Integer, Point> intrinsic) {
		this.intrinsic = intrinsic;
	}

	// the reader that TajwitManagerImpl plays: the page shown, and the ayah blocks drawn over it
	@Override
	public int getCurrentPage() {
		// One-based, from index as last synced; a swipe not yet read back by takePageFromCurl is
		// not reflected.
		return index + 1;
	}

	@Override
	public DrawingRectangle getDrawingTool() {
		// The view is looked up on every call, so clearBlock and drawBlock reach the one in the
		// current layout.
		return (DrawingRectangle) findViewById(R.id.drawingRectangle);
	}

	@Override
	public void clearBlock() {
		getDrawingTool().clearBlock();
	}

	@Override
	public void drawBlock(List<AyahBlockImpl> blocks) {
		getDrawingTool().drawBlock(blocks);
	}

	@Override
	public void setPlayingMurottal(boolean playingMurottal) {
	}

	public AyahTrackingView getMurottalView() {
		return murottalView;
	}

	public void setMurottalView(AyahTrackingView murottalView) {
		this.murottalView = murottalView;
	}
}
