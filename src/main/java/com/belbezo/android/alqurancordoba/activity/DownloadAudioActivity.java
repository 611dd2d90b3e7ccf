/*
 * Lets the user pick a recitation version from a spinner, lists its 114 surahs as checkable rows,
 * and starts a background download service for the checked ones. onCreate binds the views in
 * Inisialisation, then initializeMurottalVersion parses the version resource, seeds database
 * records the first time a version is used, and installs the list adapter. The static version,
 * zipManager and downloadList fields are shared with the static IncomingHandler, which reloads the
 * list from the database when the service sends it a message. DownloadFile collects the checked
 * surah indexes, then starts and binds the service; the connection registers this activity's
 * messenger, and onDestroy unregisters and unbinds.
 */
package com.belbezo.android.alqurancordoba.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.Renrirex.networkDetector.ConnectionDetector;
import com.belbezo.android.alqurancordoba.R;
import com.belbezo.android.alqurancordoba.business.sql.impl.ZipImpl;
import com.belbezo.android.alqurancordoba.common.QuranInfo;
import com.belbezo.android.alqurancordoba.manager.ZipManagerImpl;
import com.belbezo.android.alqurancordoba.service.DownloadZipService;
import com.belbezo.android.alqurancordoba.utils.QuranSettings;
import com.belbezo.android.alqurancordoba.utils.QuranUtils;
import com.belbezo.android.alqurancordoba.view.holder.SettingListDownloadViewHolder;
import com.fenvibex.android.log.Logger;
import com.fenvibex.android.webadapter.manager.DownloadManager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Deprecated
public class DownloadAudioActivity extends AppCompatActivity implements View.OnTouchListener,View.OnClickListener,android.widget.CompoundButton.OnCheckedChangeListener {

	protected Spinner SelecMurratal;
	protected Button DownloadAudio;
	protected Button CancelAudio;
	protected CheckBox checkBoxJuzAll;
	private Spinner spinnerView;
	/**
	 * Static so the static IncomingHandler can reach the adapter without holding the activity; it
	 * points at the list of the most recently created activity.
	 */
	private static ListView downloadList;
	private static ZipManagerImpl zipManager;
	/**
	 * Name of the selected recitation; it forms the "murottal-" + version zip type used in
	 * database queries, the service intent and the register message.
	 */
	private static String version = "";

	/**
	 * Parallel to listUrlMurottal: index i of both lists comes from the same resource entry, so
	 * they must stay the same length and order.
	 */
	private List<String> listMurottalName;
	private List<String> listUrlMurottal;

	private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
	private ConnectionDetector cd;
	private AdView adView;

	public int tempJuzDownload;
	public int[] juzDownload;

	/**
	 * Reply channel handed to the service in replyTo, so the service's messages reach
	 * IncomingHandler.
	 */
	private final Messenger mMessenger = new Messenger(new IncomingHandler());
	private Messenger mService = null;
	/**
	 * Set only by DownloadFile when it binds; onDestroy unbinds only when this is true.
	 */
	private boolean mIsBound = false;

	final String url = "http://everyayah.com/data/warsh/warsh_ibrahim_aldosary_128kbps/001001.mp3";
	final DownloadManager downloadManager = new DownloadManager();
	
	private Button downloadButtonJuz;	
	List<String> listJuzDownload = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.download_murottal);
        getSupportActionBar().setIcon(R.drawable.ic_download);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.download_layout_audio);
		// zipManager must exist and Inisialisation must run before initializeMurottalVersion,
		// which uses spinnerView and downloadList and queries and seeds records.
		zipManager = new ZipManagerImpl(this);
		Inisialisation();

		initializeMurottalVersion();

		// Ads
		adView = new AdView(this);
		adView.setAdSize(AdSize.BANNER);
		adView.setAdUnitId(AD_UNIT_ID);

		final LinearLayout layout = (LinearLayout) findViewById(R.id.ads);
		layout.addView(adView);

		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
				.addTestDevice("TEST_DEVICE_ID").build();

		cd = new ConnectionDetector(getApplicationContext());

		// The ad is requested only when a connection exists; otherwise the container is hidden so
		// it takes no space.
		if (cd.isConnectingToInternet()) {
			adView.loadAd(adRequest);

		} else {
			layout.setVisibility(View.GONE);
		}

	}

	/**
	 * Fills the spinner from the murottal array, restores the saved choice, and creates the list
	 * adapter for that version; the listener later swaps the adapter's data when the choice
	 * changes.
	 */
	public void initializeMurottalVersion() {

		listMurottalName = new ArrayList<>();
		listUrlMurottal = new ArrayList<>();

		ArrayAdapter<CharSequence> resourceArrayMurottal = ArrayAdapter
				.createFromResource(this, R.array.murottal,
						R.layout.murottal_version_spinner);

		for (int i = 0; i < resourceArrayMurottal.getCount(); i++) {
			// Each entry is "name;url": part 0 is the display name and part 1 the base URL, and an
			// entry without ';' would throw on murottal[1].
			String[] murottal = resourceArrayMurottal.getItem(i).toString()
					.split(";");
			listMurottalName.add(murottal[0]);
			listUrlMurottal.add(murottal[1]);
		}

		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this,
				R.layout.murottal_version_spinner, listMurottalName);
		spinnerView.setAdapter(spinnerAdapter);
		// Selects the entry whose URL equals the saved setting, which relies on the name and URL
		// lists sharing indexes.
		spinnerView.setSelection(listUrlMurottal.indexOf(QuranSettings
				.getInstance().getMurottalUrl()));
		spinnerView
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(
							AdapterView<?> parent, View view,
							int position, long id) {
						// The new choice is written to the "cordoba_settings" preferences at once,
						// so it survives leaving the screen.
						QuranSettings.getInstance().setMurottalUrl(
								listUrlMurottal.get(position));
						QuranSettings.save(getSharedPreferences(
								"cordoba_settings", MODE_PRIVATE));
						int index = spinnerView.getSelectedItemPosition();
						version = listMurottalName.get(index);
						String baseUrl = listUrlMurottal.get(index);
						// Records for a version are seeded only when the database has none of its
						// type, so download state from earlier visits is kept.
						if (zipManager.findAllZipByType("murottal-" + version)
								.isEmpty()) {
							generateAllSurahByVersion(version, baseUrl);
						}
						// Reloaded after any seeding so the adapter shows the fresh records; the
						// cast assumes the adapter created at the end of this method is already
						// set.
						List<ZipImpl> listZip = zipManager
								.findAllZipByType("murottal-" + version);
						((DownloadJuzAdapter) downloadList.getAdapter())
								.refreshList(listZip);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});

		// The first load for the restored selection is done here directly, because it creates the
		// DownloadJuzAdapter that the listener's cast expects.
		int index = spinnerView.getSelectedItemPosition();
		version = listMurottalName.get(index);
		String baseUrl = listUrlMurottal.get(index);
		if (zipManager.findAllZipByType("murottal-" + version).isEmpty()) {
			generateAllSurahByVersion(version, baseUrl);
		}
		List<ZipImpl> listZip = zipManager.findAllZipByType("murottal-"
				+ version);
		downloadList
				.setAdapter(new DownloadJuzAdapter(this, listZip));
	}

	public String getVersionMurottal() {
		int index = spinnerView.getSelectedItemPosition();

		return listMurottalName.get(index);
	}

	/**
	 * Binds the spinner, the list and the download button; the button's clicks go to this
	 * activity's onClick.
	 */
	public void Inisialisation() {
		spinnerView = (Spinner) findViewById(R.id.SelectMurratal);
		downloadList = (ListView) findViewById(R.id.downloadList3);

		// Inisialiasi Download Button
		downloadButtonJuz = (Button) findViewById(R.id.downloadJuz3);
		listJuzDownload = new ArrayList<>();

		downloadButtonJuz.setOnClickListener(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home: { // Respond to the action bar's home button
			finish();
			break;
		}
		}
		return true;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		Logger.log("onCheckedChanged!");
	}

	/**
	 * Returns false so touch events are not consumed and the views handle them as usual.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// No connection shows a toast; a connection with Wi-Fi downloads at once; a connection
			// without Wi-Fi asks for confirmation first via ShowAlertDialog.
			case R.id.downloadJuz3:
				cd = new ConnectionDetector(getApplicationContext());
				if (cd.isConnectingToInternet()) {
					if (CheckWifi()) {

						String text = getResources().getString(
								R.string.notif_download_audio);
						Toast.makeText(getApplicationContext(), text,
								Toast.LENGTH_LONG).show();
						int index = spinnerView.getSelectedItemPosition();
						DownloadFile(listMurottalName.get(index),
								listUrlMurottal.get(index));
					} else {
						ShowAlertDialog();
					}
				} else {
					String message = getResources().getString(
							R.string.connection_lost);
					Toast toast = Toast.makeText(this, message,
							Toast.LENGTH_LONG);
					toast.show();

				}
				break;
		}

	}

	public void LoadSetting() {

		List<String> listMurottalName = new ArrayList<>();
		List<String> listUrlMurottal = new ArrayList<>();

		ArrayAdapter<CharSequence> resourceArrayMurottal = ArrayAdapter
				.createFromResource(this, R.array.murottal,
						R.layout.sherlock_spinner_item);

		for (int i = 0; i < resourceArrayMurottal.getCount(); i++) {
			String[] murottal = resourceArrayMurottal.getItem(i).toString()
					.split(";");
			listMurottalName.add(murottal[0]);
			listUrlMurottal.add(murottal[1]);
		}

	}

	/**
	 * Checked state lives in the ZipImpl records rather than in the views, so recycled rows show
	 * the right state after scrolling.
	 */
	protected class DownloadJuzAdapter extends BaseAdapter implements View.OnClickListener{
		private LayoutInflater mInflater;
		private SettingListDownloadViewHolder holder;
		private Context ctx;
		private List<ZipImpl> elements;

		public DownloadJuzAdapter(Context context, List<ZipImpl> elements) {
			ctx = context;
			mInflater = LayoutInflater.from(context);
			this.elements = elements;
		}

		@Override
		public int getCount() {
			return this.elements.size();
		}

		@Override
		public Object getItem(int position) {
			return elements.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Records already downloaded keep their flag; no redraw is triggered here.
		 */
		public void checkedAll(Boolean checked) {
			Log.d("log-info", "all checked="+checked);
			for (int i = 0; i < elements.size(); i++) {
				if(!elements.get(i).getDownloaded()) {
					elements.get(i).setChecked(checked);
				}
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated once, given the font and a holder in its tag; recycled rows
			// reuse the holder, so the font is loaded only for new rows.
			if (convertView == null) {

				convertView = mInflater
						.inflate(R.layout.download_audio_row, null);

				CheckBox checkBox = (CheckBox) convertView
						.findViewById(R.id.checkBoxJuz);
				TextView textView = (TextView) convertView
						.findViewById(R.id.checkTextJuz);

				Typeface tf = Typeface
						.createFromAsset(ctx.getAssets(),
								"fonts/DOSIS-MEDIUM.OTF");
				checkBox.setTypeface(tf);
				textView.setTypeface(tf);

				holder = new SettingListDownloadViewHolder();

				holder.setCb1(checkBox);
				holder.setTextJuz(textView);

				convertView.setTag(holder);


			} else {
				holder = (SettingListDownloadViewHolder) convertView.getTag();
			}
			ZipImpl zip = elements.get(position);
			if(zip.getDownloaded()){
				// The name comes from SURA_NAMES by list position, so position i must hold surah
				// index i+1; position 0 shows "1. " followed by SURA_NAMES[0].
				holder.getTextJuz().setText(zip.getIndex()+". "+ QuranInfo.SURA_NAMES[position]+" "+getString(R.string.downloaded));
			}else {
				holder.getTextJuz().setText(zip.getIndex()+". "+ QuranInfo.SURA_NAMES[position]);
			}
			// A null checked flag is shown as unchecked.
			if(zip.getChecked() != null && zip.getChecked()){
				holder.getCb1().setChecked(true);
			}else{
				holder.getCb1().setChecked(false);
			}

			holder.getCb1().setOnClickListener(this);
			// The checkbox id is set to the row position so onClick can find its record; a tap on
			// the box in row 4 updates elements.get(4).
			holder.getCb1().setId(position);

			return convertView;
		}

		/**
		 * Replaces the backing list with the given one and redraws the rows.
		 */
		public void refreshList(List<ZipImpl> listJuz) {
			elements.clear();
			elements = listJuz;
			notifyDataSetChanged();
		}

		@Override
		public void onClick(View v) {
			CheckBox checkbox = (CheckBox)v;
			Logger.log("juz=>"+v.getId()+" checked="+checkbox.isChecked());
			// Copies the checkbox state into the record whose position was stored as the view id
			// in getView.
			elements.get(v.getId()).setChecked(checkbox.isChecked());
		}

		public List<ZipImpl> getElements() {
			return elements;
		}

		public void setElements(List<ZipImpl> elements) {
			this.elements = elements;
		}
	}

	/**
	 * True only when the Wi-Fi network reports connected, so other connections lead to the
	 * confirmation dialog.
	 */
	public boolean CheckWifi() {
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		return wifi.isConnected();
	}

	/**
	 * "Yes" starts the same download as the Wi-Fi path with the current spinner choice; "No"
	 * closes the dialog without downloading.
	 */
	public void ShowAlertDialog() {

		new AlertDialog.Builder(DownloadAudioActivity.this)
				.setTitle(R.string.download_warning_title)
				.setMessage(R.string.download_warning_content_no_wifi)
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								int index = spinnerView.getSelectedItemPosition();
								DownloadFile(listMurottalName.get(index),
										listUrlMurottal.get(index));

							}
						}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// do nothing
			}
		}).setIcon(android.R.drawable.ic_dialog_alert).show();
	}

	/**
	 * Saves 114 undownloaded records for the version; NumberFormat pads to three digits, so i = 7
	 * gives url "zips/007.zip", and Locale.US keeps the digits ASCII.
	 */
	private void generateAllSurahByVersion(String version, String baseUrl) {
		String extractDir = QuranUtils.getMurottalDirectory() + "/" + version;
		NumberFormat nf = NumberFormat.getInstance(Locale.US);
		nf.setMinimumIntegerDigits(3);
		Logger.log("extractDir=>" + extractDir);

		for (int i = 1; i <= 114; i++) {
			ZipImpl zip = new ZipImpl();
			zip.setIndex(i);
			zip.setExtractDir(extractDir);
			zip.setInfo("UN_DOWNLOADED");
			zip.setDownloaded(false);
			zip.setNeedDelete(false);
			zip.setZipType("murottal-" + version);
			zip.setUrl("zips/" + nf.format(i) + ".zip");
			zip.setBaseUrl(baseUrl);
			zipManager.saveEntity(zip);
		}
	}

	/**
	 * Starts the download service for the checked surahs and binds to it.
	 *
	 * @param version murottal version name
	 * @param baseUrl base url of the murottal version
	 */
	public void DownloadFile(String version, String baseUrl) {
		// Builds a comma-separated list of checked surah indexes; checked indexes 1, 2 and 18 give
		// "1,2,18".
		String downloadJuz = "";
		for (ZipImpl zip : ((DownloadJuzAdapter)downloadList.getAdapter()).getElements()) {
			if(zip.getChecked()!=null&&zip.getChecked()) {
				if (downloadJuz.equals("")) {
					downloadJuz += zip.getIndex();
				} else {
					downloadJuz = downloadJuz + "," + zip.getIndex();
				}
				Log.d("Surah list", downloadJuz);
			}
		}
		// With nothing checked the service is neither started nor bound.
		if (!downloadJuz.equals("")) {
			Intent intent = new Intent(this, DownloadZipService.class);
			intent.putExtra("zip-type", "murottal-" + version);
			intent.putExtra("zip-download", downloadJuz);
			intent.putExtra("show-notif", true);
			// Starting the service as well as binding lets it keep running after this activity
			// unbinds, while the binding supplies the messenger.
			startService(intent);
			bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
			// Set before the connection arrives, so onDestroy unbinds even if onServiceConnected
			// never ran.
			mIsBound = true;
		}
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		// Called when the connection with the service is established
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mService = new Messenger(service);
			try {
				Bundle extra = new Bundle();
				// The registration carries the current version's zip type under "userid".
				extra.putString("userid", "murottal-" + version);
				// 1 registers this client with the service
				Message msg = Message.obtain(null, 1);
				msg.setData(extra);
				// replyTo gives the service the handler to report back to.
				msg.replyTo = mMessenger;
				mService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		// Called when the connection with the service
		// disconnects
		// unexpectedly
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// With mService null, onDestroy skips the unregister message but still unbinds.
			mService = null;
		}
	};

	@Override
	protected void onDestroy() {
		if (mIsBound) {
			// If we have received the service, and hence registered with
			// it, then now is the time to unregister.
			if (mService != null) {
				try {
					// what = 0 pairs with the what = 1 registration sent in onServiceConnected.
					Message msg = Message.obtain(null, 0);
					msg.replyTo = mMessenger;
					mService.send(msg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			// Detach our existing connection.
			unbindService(mConnection);
			mIsBound = false;
		}
		super.onDestroy();
	}

	/**
	 * Static, so it uses only static fields; Bundle.getBoolean returns false for a missing key, so
	 * update is never null and a message without "update" also reloads the list from the database.
	 */
	private static class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Boolean update = msg.getData().getBoolean("update");
			if (update != null && !update) {
				((DownloadJuzAdapter) downloadList
						.getAdapter())
						.refreshList(zipManager.findAllZipByType("murottal-"
								+ version));
			}
		}
	}

	/**
	 * Holds a surah name, number, and checked and downloaded flags; the constructor leaves
	 * Downloaded null.
	 */
	protected class DownloadJuzElement {

		public String NamaSurah;
		public Boolean checked;
		public Boolean Downloaded;
		public int Juz;

		public DownloadJuzElement(String text, int nomor, Boolean checked) {
			this.NamaSurah = text;
			this.Juz = nomor;
			this.checked = checked;

		}

		public String getNamaSurah() {
			return NamaSurah;
		}

		public Boolean getChecked() {
			return checked;
		}

		public Boolean getDownloaded() {
			return Downloaded;
		}

		public int getJuz() {
			return Juz;
		}

	}

}
