/*
 * Lets the user pick a recitation version, see that version's 114 surah zip records and send the
 * ticked ones to DownloadZipService. Each version entry comes from a string-array resource as
 * "name;url" and is split into two parallel lists that feed the spinner. Choosing a version saves
 * its URL in QuranSettings, creates the zip records in ZipManagerImpl the first time that version
 * is used, and reloads the list adapter. Starting a download also binds to the service and
 * registers mMessenger. Replies then reach IncomingHandler, which reloads the list. downloadList,
 * zipManager and version are static so that handler can read them, and they always reflect the
 * most recently created view.
 */
package com.belbezo.android.alqurancordoba.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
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
import android.support.v4.app.Fragment;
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
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.Renrirex.networkDetector.ConnectionDetector;
import com.belbezo.android.alqurancordoba.AlquranCordobaApplication;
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
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DownloadAudioFragment extends Fragment implements View.OnTouchListener, View.OnClickListener, CheckBox.OnCheckedChangeListener {
    protected Button CancelAudio;
    protected Button DownloadAudio;
    protected Spinner SelecMurratal;
    protected CheckBox checkBoxJuzAll;
    private ConnectionDetector cd;
    private Button downloadButtonJuz;
    public int[] juzDownload;
    public int tempJuzDownload;
    private List<String> listMurottalName;
    private List<String> listUrlMurottal;
    private Spinner spinnerView;
    /**
     * Static so the static IncomingHandler can reach the list; each onCreateView overwrites it
     * through Inisialisation.
     */
    private static ListView downloadList;
    private static DownloadAudioFragment instance;
    /**
     * Created in onCreateView before any query runs; shared with IncomingHandler for reloading
     * records.
     */
    private static ZipManagerImpl zipManager;
    /**
     * Passed as replyTo in register and unregister messages, so the service's replies are
     * dispatched to IncomingHandler on the looper of the thread that built this fragment.
     */
    private final Messenger mMessenger = new Messenger(new IncomingHandler());
    /**
     * Null until onServiceConnected wraps the binder, and reset to null on disconnect, so
     * onDestroy only sends when a live connection exists.
     */
    private Messenger mService = null;
    /**
     * Set only by DownloadFile after bindService; onDestroy uses it to decide whether an unbind is
     * due.
     */
    private boolean mIsBound = false;
    /**
     * Name of the selected version; every lookup builds the zip type key as "murottal-" + version,
     * e.g. "murottal-X" for a version named X.
     */
    private static String version = "";
    final String url = "http://everyayah.com/data/warsh/warsh_ibrahim_aldosary_128kbps/001001.mp3";
    final DownloadManager downloadManager = new DownloadManager();
    List<String> listJuzDownload = new ArrayList<String>();

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = new Messenger(service);
            try {
                Bundle extra = new Bundle();
                // The client is identified to the service by the same zip type key that
                // DownloadFile puts in the intent.
                extra.putString("userid", "murottal-" + version);
                // register this client with the download service
                Message msg = Message.obtain(null, 1);
                msg.setData(extra);
                msg.replyTo = mMessenger;
                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }
    };

    public DownloadAudioFragment() {
    }

    /**
     * Returns a new fragment on every call, carrying a "fragTitle" argument and with the options
     * menu enabled so onOptionsItemSelected receives the home item.
     */
    public static DownloadAudioFragment getInstance() {
        DownloadAudioFragment instance = new DownloadAudioFragment();
        Bundle args = new Bundle();
        args.putCharSequence("fragTitle", "Murottal");
        instance.setArguments(args);
        instance.setHasOptionsMenu(true);
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters: zipManager must exist and Inisialisation must bind spinnerView and
        // downloadList before initializeMurottalVersion queries records and sets the adapter.
        View view = inflater.inflate(R.layout.download_layout_audio, container, false);
        zipManager = new ZipManagerImpl(getActivity());
        Inisialisation(view);
        initializeMurottalVersion();

        AlquranCordobaApplication application = (AlquranCordobaApplication) getActivity().getApplication();
        Tracker tracker = application.getDefaultTracker();

        // Reports a screen view hit through the application's analytics tracker each time the view
        // is created.
        tracker.setScreenName("Downloading ~ Murottal");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        return view;
    }

    /**
     * Rebuilds both parallel lists from the resource, so index i in listMurottalName and
     * listUrlMurottal always describes the same version. The method then installs the spinner
     * adapter, restores the saved choice and sets the list adapter.
     */
    public void initializeMurottalVersion() {
        listMurottalName = new ArrayList<String>();
        listUrlMurottal = new ArrayList<String>();

        ArrayAdapter<CharSequence> resourceArrayMurottal = ArrayAdapter.createFromResource(this.getActivity(), R.array.murottal,
                R.layout.murottal_version_spinner);
        for (int i = 0; i < resourceArrayMurottal.getCount(); i++) {
            // Part 0 is the display name and part 1 the base URL; an entry without ';' would make
            // murottal[1] throw ArrayIndexOutOfBoundsException.
            String[] murottal = resourceArrayMurottal.getItem(i).toString().split(";");
            listMurottalName.add(murottal[0]);
            listUrlMurottal.add(murottal[1]);
        }

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this.getActivity(), R.layout.murottal_version_spinner,
                listMurottalName);
        spinnerAdapter.setDropDownViewResource(R.layout.murottal_version_spinner_item);

        spinnerView.setAdapter(spinnerAdapter);

        // Restores the previous choice by URL; indexOf gives -1 when the saved URL is not in the
        // resource list.
        spinnerView.setSelection(listUrlMurottal.indexOf(QuranSettings.getInstance().getMurottalUrl()));

        this.spinnerView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The URL is persisted before the list is reloaded, so the choice survives even if
                // record creation below takes time.
                QuranSettings.getInstance().setMurottalUrl(listUrlMurottal.get(position));
                QuranSettings.save(getActivity().getSharedPreferences("cordoba_settings", Context.MODE_PRIVATE));
                int index = spinnerView.getSelectedItemPosition();
                version = listMurottalName.get(index);
                String baseUrl = listUrlMurottal.get(index);

                // Records are created lazily: the first selection of a version inserts 114 rows,
                // and later selections only read them.
                if (zipManager.findAllZipByType("murottal-" + version).isEmpty()) {
                    generateAllSurahByVersion(version, baseUrl);
                }
                List<ZipImpl> listZip = zipManager.findAllZipByType("murottal-" + version);
                // Reuses the adapter installed at the end of initializeMurottalVersion and swaps
                // in the records of the new version.
                DownloadJuzAdapter adapter = (DownloadJuzAdapter) downloadList.getAdapter();
                adapter.refreshList(listZip);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        int index = spinnerView.getSelectedItemPosition();
       	// Falls back to the first version when nothing is selected, so the get calls below do not
       	// receive -1.
       	if(index == AdapterView.INVALID_POSITION) {
       		index = 0;
       	}
        // Writes the static field that onServiceConnected and IncomingHandler read to build
        // "murottal-" + version.
        version = listMurottalName.get(index);
        String baseUrl = listUrlMurottal.get(index);
        if (zipManager.findAllZipByType("murottal-" + version).isEmpty()) {
            generateAllSurahByVersion(version, baseUrl);
        }
        List<ZipImpl> listZip = zipManager.findAllZipByType("murottal-" + version);
        // A fresh adapter per view creation; later version changes go through refreshList instead.
        downloadList.setAdapter(new DownloadJuzAdapter(getActivity(), listZip));
    }

    /**
     * Returns the name at the spinner's current position; it relies on the spinner having a valid
     * selection.
     */
    public String getVersionMurottal() {
        int index = spinnerView.getSelectedItemPosition();
        return listMurottalName.get(index);
    }

    /**
     * Binds the views this fragment keeps and routes the download button's clicks to onClick.
     */
    public void Inisialisation(View view) {
        spinnerView = (Spinner) view.findViewById(R.id.SelectMurratal);
        downloadList = (ListView) view.findViewById(R.id.downloadList3);
        downloadButtonJuz = (Button) view.findViewById(R.id.downloadJuz3);
        listJuzDownload = new ArrayList<String>();
        downloadButtonJuz.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the hosting activity; the method returns true for every item, so no item
        // falls through to other handlers.
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().finish();
                break;
        }
        return true;
    }

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Logger.log("onCheckedChanged!");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.downloadJuz3:
                cd = new ConnectionDetector(getActivity());
                if (cd.isConnectingToInternet()) {
                    if (CheckWifi()) {
                        String text = this.getResources().getString(R.string.notif_download_audio);
                        Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
                        int index = spinnerView.getSelectedItemPosition();
                        DownloadFile(listMurottalName.get(index), listUrlMurottal.get(index));
                    } else {
                        ShowAlertDialog();
                    }
                } else {
                    String mystring = this.getResources().getString(R.string.connection_lost);
                    Toast.makeText(getActivity(), mystring, Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Teardown runs only if DownloadFile bound the service, since unbinding a connection that
        // was never bound would fail.
        if (mIsBound) {
            // Unregister from the service while still connected
            if (mService != null) {
                try {
                    // Message code 0 unregisters mMessenger, mirroring code 1 sent at
                    // registration, so the service stops replying to this fragment.
                    Message msg = Message.obtain(null, 0);
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            // Then release the connection
            getActivity().unbindService(mConnection);
            mIsBound = false;
        }

        super.onDestroy();
    }

    /**
     * Shows one row per ZipImpl. Check state is stored on the ZipImpl, not the row view, so
     * recycled rows restore their checkbox from the model in getView.
     */
    protected class DownloadJuzAdapter extends BaseAdapter implements View.OnClickListener {
        private Context ctx;
        private LayoutInflater mInflater;
        private List<ZipImpl> elements;
        /**
         * Holds the holder of the row currently being bound; it is overwritten on each getView
         * call.
         */
        private SettingListDownloadViewHolder holder;

        public DownloadJuzAdapter(Context context, List<ZipImpl> elements) {
            ctx = context;
            mInflater = LayoutInflater.from(context);
            this.elements = elements;
        }

        @Override
        public int getCount() {
            return elements.size();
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
         * Only rows not yet downloaded change, e.g. with surah 1 downloaded, checkedAll(true)
         * ticks 2 to 114 and leaves 1 as it was.
         */
        public void checkedAll(Boolean checked) {
            Log.d("log-info", "all checked=" + checked);
            for (int i = 0; i < elements.size(); i++) {
                if (!elements.get(i).getDownloaded()){
                    elements.get(i).setChecked(checked);
                }
            }
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Inflation and typeface loading happen only when no recycled view is offered;
            // otherwise the cached holder is reused.
            if (view == null) {
                view = mInflater.inflate(R.layout.download_audio_row, null);
                CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBoxJuz);
                TextView textJuz = (TextView) view.findViewById(R.id.checkTextJuz);

                Typeface tf = Typeface.createFromAsset(ctx.getAssets(), "fonts/DOSIS-MEDIUM.OTF");
                checkBox.setTypeface(tf);
                textJuz.setTypeface(tf);

                holder = new SettingListDownloadViewHolder();
                holder.setCb1(checkBox);
                holder.setTextJuz(textJuz);
                view.setTag(holder);
            } else {
                holder = (SettingListDownloadViewHolder) view.getTag();
            }
            ZipImpl zip = elements.get(position);

            if (zip.getDownloaded() == true) {
                // The label pairs zip.getIndex() with a name taken by list position, so list
                // position 0 must hold surah 1 for the two to match; downloaded rows get an extra
                // suffix.
                holder.getTextJuz().setText(String.valueOf(zip.getIndex() + ". " + QuranInfo.SURA_NAMES[position]) + " " + getString(R.string.downloaded));
            } else {
                holder.getTextJuz().setText(String.valueOf(zip.getIndex() + ". " + QuranInfo.SURA_NAMES[position]));
            }

            Boolean checked = zip.getChecked();
            // A null check flag counts as unchecked, which is the state of newly generated
            // records.
            if (checked != null && checked == true) {
                holder.getCb1().setChecked(true);
            } else {
                holder.getCb1().setChecked(false);
            }
            holder.getCb1().setOnClickListener(this);
            // the checkbox id carries the row position for onClick
            holder.getCb1().setId(position);

            return view;
        }

        /**
         * Replaces the backing list and notifies the ListView to redraw; ticks held on the old
         * records are not carried over.
         */
        public void refreshList(List<ZipImpl> listJuz) {
            this.elements.clear();
            this.elements = listJuz;
            notifyDataSetChanged();
        }

        /**
         * The checkbox id was set to the row position in getView, so it indexes straight into
         * elements to store the new state.
         */
        @Override
        public void onClick(View v) {
            CheckBox checkbox = (CheckBox) v;
            Logger.log("juz=>" + v.getId() + " checked=" + checkbox.isChecked());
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
     * Value holder for a surah name, juz number and flags; the constructor leaves Downloaded null.
     */
    protected class DownloadJuzElement {
        public Boolean Downloaded;
        public String NamaSurah;
        public int Juz;
        public Boolean checked;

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

    /**
     * Static, so it reads only the static fields, and version is read at message time.
     * Bundle.getBoolean returns false when the key is absent, so a message without "update"
     * reloads the list just as an explicit false does.
     */
    private static class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Boolean update = msg.getData().getBoolean("update");

            if (update != null && update == false) {
                DownloadJuzAdapter adapter = (DownloadJuzAdapter) downloadList.getAdapter();
                adapter.refreshList(zipManager.findAllZipByType("murottal-" + version));
            }
        }
    }

    /**
     * Returns false so touch events are never consumed here.
     */
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    /**
     * Parses the same "name;url" entries into local lists; the fields of the same names are not
     * changed.
     */
    public void LoadSetting() {
        List<String> listMurottalName = new ArrayList<String>();
        List<String> listUrlMurottal = new ArrayList<String>();
        ArrayAdapter<CharSequence> resourceArrayMurottal = ArrayAdapter.createFromResource(this.getActivity(), R.array.murottal,
                R.layout.sherlock_spinner_item);
        for (int i = 0; i < resourceArrayMurottal.getCount(); i++) {
            String[] murottal = resourceArrayMurottal.getItem(i).toString().split(";");
            listMurottalName.add(murottal[0]);
            listUrlMurottal.add(murottal[1]);
        }
    }

    /**
     * True only when the Wi-Fi network reports connected; on mobile data it returns false and
     * onClick shows the confirmation dialog.
     */
    public boolean CheckWifi() {
        ConnectivityManager connManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return mWifi.isConnected();
    }

    public void ShowAlertDialog() {

        // "Yes" runs the same download as the Wi-Fi branch of onClick, using the current spinner
        // position; "No" only closes the dialog.
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom).setTitle(R.string.download_warning_title).setMessage(R.string.download_warning_content_no_wifi)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        int index = spinnerView.getSelectedItemPosition();
                        DownloadFile(listMurottalName.get(index), listUrlMurottal.get(index));
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert);

        Dialog dialog = alert.show();
        // The message view can be looked up only after show(), so the text size is changed
        // afterwards.
        TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
        messageText.setTextSize(14);

        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    /**
     * Inserts one record per surah, 1 to 114, all marked not downloaded and unchecked, under a
     * per-version extract directory, e.g. i = 7 gives url "zips/007.zip" joined with baseUrl.
     */
    private void generateAllSurahByVersion(String version, String baseUrl) {
        ZipImpl zip = null;
        String extractDir = QuranUtils.getMurottalDirectory() + "/" + version;

        // Locale.US keeps the digits ASCII on any device locale, and three minimum digits pads 7
        // to "007" while 114 stays "114".
        NumberFormat nf = NumberFormat.getInstance(Locale.US);
        nf.setMinimumIntegerDigits(3);

        Logger.log("extractDir=>" + extractDir);

        for (int i = 1; i <= 114; i++) {
            zip = new ZipImpl();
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
     * Joins the indexes of checked records in list order, e.g. surahs 2, 18 and 36 ticked gives
     * "2,18,36". When nothing is checked, no service is started or bound.
     */
    public void DownloadFile(String version, String baseUrl) {
        String downloadJuz = "";
        DownloadJuzAdapter adapter = (DownloadJuzAdapter) downloadList.getAdapter();
        for (ZipImpl zip : adapter.getElements()) {
            if (zip.getChecked() != null && zip.getChecked() == true) {
                if (downloadJuz.equals("")) {
                    downloadJuz += zip.getIndex();
                } else {
                    downloadJuz += "," + zip.getIndex();
                }
                Log.d("Surah list", downloadJuz);
            }
        }

        if (!downloadJuz.equals("")) {
            // startService keeps the download running past this fragment; bindService then
            // triggers onServiceConnected, which registers mMessenger so progress replies reach
            // IncomingHandler.
            final Intent intent = new Intent(getActivity(), DownloadZipService.class);
            intent.putExtra("zip-type", "murottal-" + version);
            intent.putExtra("zip-download", downloadJuz);
            intent.putExtra("show-notif", true);
            getActivity().startService(intent);
            getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            // Marks the binding so onDestroy unregisters and unbinds.
            mIsBound = true;
        }
    }
}
