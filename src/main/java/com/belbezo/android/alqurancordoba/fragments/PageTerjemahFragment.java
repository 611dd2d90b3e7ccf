/*
 * Loads one page's translation as JSON through a cache manager and fills a list view with the
 * entries parsed from its "data" array. The page number is kept in the fragment arguments and read
 * back in onCreateView. generateBlurBitmap separately turns a horizontal strip of a bitmap into a
 * tinted, blurred image. A listener interface and its accessors let the host handle clicks and
 * page visibility.
 */
package com.belbezo.android.alqurancordoba.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belbezo.android.alqurancordoba.R;
import com.belbezo.android.alqurancordoba.adapter.TerjemahListViewAdapter;
import com.belbezo.android.alqurancordoba.business.Terjemah;
import com.belbezo.android.alqurancordoba.common.AlquranCordobaSettings;
import com.belbezo.android.alqurancordoba.common.ApplicationConstants;
import com.fenvibex.android.log.Logger;
import com.fenvibex.android.manager.ConnectionManager;
import com.fenvibex.android.manager.JsonCacheManager;
import com.fenvibex.android.manager.listeners.JsonCacheManagerListener;
import com.fenvibex.android.utils.ImageUtils;
import com.fenvibex.android.utils.JsonUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageTerjemahFragment extends Fragment {

	private ListView terjemahListView;
	private PageTerjemahListener pageTerjemahListener;
	private AlquranCordobaSettings settings;

	private TextView progressTextView;
	private ProgressBar progressGaugeView;
	private int page = 0;
	private Bitmap blurFooter;
	private Bitmap blurToolbar;

	/**
	 * The page is kept in the arguments, so a fragment that the system recreates loads the same
	 * page.
	 */
	public static PageTerjemahFragment getInstance(int page) {
		PageTerjemahFragment pageTerjemahFragment = new PageTerjemahFragment();
		pageTerjemahFragment.page = page;
		Bundle args = new Bundle();
		args.putInt("page", page);
		pageTerjemahFragment.setArguments(args);
		return pageTerjemahFragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Settings are fetched on attach, before onCreateView runs.
		settings = AlquranCordobaSettings.getInstance(activity);
	}

	public Bitmap getBlurImage() {
		return blurToolbar;
	}

	public Bitmap getBlurImageFooter() {
		return blurFooter;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_terjemah_reader_layout, container, false);
		// Reads the page from the arguments rather than the field, because a recreated fragment
		// only has its arguments.
		page = getArguments().getInt("page");
		progressGaugeView = (ProgressBar) view.findViewById(R.id.progress_view);
		progressTextView = (TextView) view.findViewById(R.id.progress_textview);
		terjemahListView = (ListView) view.findViewById(R.id.quran_imageview);
		progressGaugeView.setVisibility(View.GONE);
		progressTextView.setVisibility(View.GONE);

		setRetainInstance(true);
		

		// page numbers in the file name are zero-padded to three digits
		NumberFormat nf = NumberFormat.getInstance(Locale.US);
		nf.setMinimumIntegerDigits(3);


		// The cache file name uses the unpadded page, e.g. terjemah_7.json, while the server URL
		// uses the padded form.
		JsonCacheManager jsonCacheManager = new JsonCacheManager(this.getActivity(), "terjemah_" + page + ".json");
		ConnectionManager conn = new ConnectionManager(this.getActivity());

		// For page 7 the file requested is DQ_007.json.
		conn.setUrl(ApplicationConstants.BASE_SERVER + "terjemah/terjemah_en/DQ_" + nf.format(page) + ".json");


		jsonCacheManager.setConnectionManager(conn);

		jsonCacheManager.setJsonCacheManagerListener(new JsonCacheManagerListener() {

			@Override
			public void onLoaded(JSONObject jsonObject) {
				Logger.log(jsonObject.toString());
				Terjemah terjemah = new Terjemah();
				terjemah.setAyah(1);
				terjemah.setTerjemah("Lorem Epsum Dolor Sit Amet, Lorem Epsum Dolor Sit Amet," +
						"Lorem Epsum Dolor Sit Amet, Lorem Epsum Dolor Sit Amet," +
						"Lorem Epsum Dolor Sit Amet, Lorem Epsum Dolor Sit Amet," +
						"Lorem Epsum Dolor Sit Amet, Lorem Epsum Dolor Sit Amet," +
						"Lorem Epsum Dolor Sit Amet, Lorem Epsum Dolor Sit Amet," +
						"Lorem Epsum Dolor Sit Amet, Lorem Epsum Dolor Sit Amet," +
						"Lorem Epsum Dolor Sit Amet, Lorem Epsum Dolor Sit Amet," +
						"Lorem Epsum Dolor Sit Amet, Lorem Epsum Dolor Sit Amet,");


				List<Terjemah> source = parseTerjemah(jsonObject);
				// The callback can arrive after the fragment is detached, when there is no
				// activity to build the adapter with.
				if (getActivity() != null) {
					TerjemahListViewAdapter terjemahListViewAdapter = new TerjemahListViewAdapter(getActivity(), source);
					terjemahListView.setAdapter(terjemahListViewAdapter);


				}
			}
		});


		jsonCacheManager.loadJSONObject();

		return view;
	}

	/**
	 * On a missing "data" key or a JSONException while parsing, the error is printed and an empty
	 * list is returned, so the list view gets an empty adapter.
	 */
	private List<Terjemah> parseTerjemah(JSONObject jsonObj) {
		List<Terjemah> list = new ArrayList<Terjemah>();
		try {
			JSONArray jsonArr = jsonObj.getJSONArray("data");
			list = JsonUtils.parse(jsonArr, Terjemah.class);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	public Bitmap generateBlurBitmap(Bitmap bm, int height, int y) {
		// Overlay has the source's full width and the requested height.
		Bitmap overlay = Bitmap.createBitmap(bm.getWidth(), height, bm.getConfig());
		Canvas canvas = new Canvas(overlay);

		LinearGradient lg = new LinearGradient(
				0, 0,
				0, height,
				getResources().getColor(R.color.color_navigation),
				getResources().getColor(R.color.accent),

				Shader.TileMode.CLAMP);

		Paint p = new Paint();
		p.setShader(lg);
		// LightingColorFilter multiplies each channel by the navigation colour and adds 1.
		ColorFilter filter = new LightingColorFilter(getResources().getColor(R.color.color_navigation), 1);
		p.setColorFilter(filter);


		// Copies rows y to y + height of the source, so y + height must not exceed the source
		// height, or Bitmap.createBitmap throws IllegalArgumentException.
		canvas.drawBitmap(Bitmap.createBitmap(bm, 0, y, bm.getWidth(), height), new Matrix(), p);
		return ImageUtils.blurBitmap(overlay, this.getActivity(), 20);
	}
	public interface PageTerjemahListener {
		public void onClick(int position);

		public boolean isPageVisible(int page);
	}

	public PageTerjemahListener getPageTerjemahListener() {
		return pageTerjemahListener;
	}

	public void setPageTerjemahListener(PageTerjemahListener pageTerjemahListener) {
		this.pageTerjemahListener = pageTerjemahListener;
	}
}
