/*
 * Shows the 604 Quran pages as a flipping view, with a bookmark action, a translation screen, a
 * recitation panel and a toggled popup menu. onCreate restores the page number from saved state or
 * the launching intent. It fills QuranCordobaViewFlips with one ImageCordoba per page, then runs
 * LoadImageFlipsTask to load the current page's bitmap and snap to it. The static page, viewFlips
 * and instance fields are shared with the inner tasks and the lifecycle callbacks, and
 * onSaveInstanceState and onRestart tear down and rebuild the page views around them.
 * LoadTranslateTask reads a per-page text file from external storage, downloading it first when it
 * is missing and a network is up.
 */
package com.belbezo.android.alqurancordoba.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belbezo.android.alqurancordoba.R;
import com.belbezo.android.alqurancordoba.common.QuranInfo;
import com.belbezo.android.alqurancordoba.common.QuranMenuListener;
import com.belbezo.android.alqurancordoba.manager.BookmarksManagerImpl;
import com.belbezo.android.alqurancordoba.manager.TajwitManagerImpl;
import com.belbezo.android.alqurancordoba.utils.QuranSettings;
import com.belbezo.android.alqurancordoba.view.ImageCordoba;
import com.belbezo.android.alqurancordoba.view.QuranCordobaViewFlips;
import com.fenvibex.android.log.Logger;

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
import java.util.Locale;

@Deprecated
public class QuranCordobaViewFlipsActivity extends AppCompatActivity implements View.OnLongClickListener,
        View.OnClickListener {
    /**
     * Monitor object for waitProcess; because it is public, static and not final, anything that
     * reassigns it changes which object later waits synchronize on.
     */
    public static String LOCK = "lock";
    /**
     * One-based page number shared by onCreate, both tasks, onSaveInstanceState and onRestart;
     * getIndexByPage turns it into a child index of viewFlips.
     */
    public static Integer page;
    public static RelativeLayout mainLayout;
    public static int deviceWidth = 0;
    public static int deviceHeight = 0;
    /**
     * Set first thing in onCreate; the bookmark toasts use it as their context.
     */
    public static QuranCordobaViewFlipsActivity instance;
    public View popupmenu;
    public View popupmenubottom;
    protected TextView tematik;
    private MenuItem itemView;
    private View customTitle;
    private View btnJump;
    private View btnTranslate;
    private View btnSetting;
    private View btnTajwid;
    private Button btnshowBookmark;
    private View murottalPanel;
    private ActionBar actionBar;
    private Context context;
    private Button tafsir;
    private boolean connection = false;
    private TajwitManagerImpl tajwitManager;
    private View btnMurottal;
    private QuranMenuListener qml;
    public static QuranCordobaViewFlips viewFlips;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // Must run before setContentView, because window features can only be requested before
        // content is added to the window.
        adjustDisplaySettings();
        context = this;
        setContentView(R.layout.quran_view_flips);

        mainLayout = (RelativeLayout) findViewById(R.id.mainLayoutRelative);
        murottalPanel = findViewById(R.id.murottal_panel);
        popupmenu = findViewById(R.id.popup);
        // Bookmarks are loaded here so that BookmarksManagerImpl.instance is ready before
        // onCreateOptionsMenu queries it for the current page.
        BookmarksManagerImpl.load(getSharedPreferences("cordoba_settings", MODE_PRIVATE));
        LayoutInflater inflator = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        customTitle = inflator.inflate(R.layout.actionbar_title_view, null);

        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
        }

        setProgressBarIndeterminateVisibility(false);
        qml = new QuranMenuListener(this);
        // A saved page wins; when there is none, or it equals 1, the intent extra "page" is tried
        // next. A missing extra reads as 0, which LoadImageFlipsTask later turns back into 1.
        page = savedInstanceState != null ? savedInstanceState.getInt("page") : 1;

        if (page == 1) {
            Bundle b = getIntent().getExtras();
            page = b != null ? b.getInt("page") : 1;
        }

        viewFlips = (QuranCordobaViewFlips) findViewById(R.id.quranViewFlips);

        // itemView is still null here; onCreateOptionsMenu passes the real menu item once the menu
        // exists.
        viewFlips.setBookmarkIcon(itemView);
        viewFlips.setViewParent(this);
        murottalPanel = findViewById(R.id.murottal_panel);

        // The recitation button hands the panel to tajwitManager on each click before calling
        // playMurottal, so the manager always drives the panel that is currently shown.
        btnMurottal = murottalPanel.findViewById(R.id.button_murottal_control);
        tajwitManager = new TajwitManagerImpl(this);
        tajwitManager.setViewFlips(viewFlips);

        btnMurottal.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {

                tajwitManager.setPanelControl(murottalPanel);
                Logger.log(this, "tajwitManager.getMplayer()=>" + tajwitManager.getMplayer());
                Logger.log(this, "tajwitManager.isPlaying()=>" + tajwitManager.isPlaying());
                tajwitManager.playMurottal();
            }
        });
        Button btn = (Button) popupmenu.findViewById(R.id.jumpToButton);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                qml.onPopUpClicked(R.id.jumpToButton);
                showPopup();
            }
        });

        // The popup is toggled first and the bookmark second; toggleBookmarkState returning true
        // picks the filled icon, as in onOptionsItemSelected.
        btn = (Button) popupmenu.findViewById(R.id.buttonBookmark);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                showPopup();
                if (BookmarksManagerImpl.toggleBookmarkState(viewFlips.getCurrentPage())) {
                    itemView.setIcon(getResources().getDrawable(R.drawable.bookmarks));
                } else {
                    itemView.setIcon(getResources().getDrawable(R.drawable.ic_bookmark_disable));
                }
            }
        });

        btn = (Button) popupmenu.findViewById(R.id.buttonTranslate);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                showTranslate();
                showPopup();
            }
        });

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        deviceHeight = dm.heightPixels;
        deviceWidth = dm.widthPixels;

        int imageHeight = 0;
        // Scales the 1260 x 15570 source image height to the screen width. For a width of 1080
        // that is 1080 * 15570 / 1260 = 13350, and the 280 pixels of width above 800 are then
        // added, giving 13630.
        imageHeight = deviceWidth * 15570 / 1260;

        if (deviceWidth > 800) {
            imageHeight = imageHeight + (deviceWidth - 800);
        }

        int actionbarsize = getActionBarSize();

        // 604 pages, image size 1260 x 15570
        System.gc();
        // Adds a page view only for each index that has no child yet, so an existing set of
        // children is left alone. Each view gets the screen height minus the action bar and status
        // bar heights. Child i corresponds to page 604 - i.
        for (int i = 0; i < 604; i++) {
            if (viewFlips.getChildAt(i) == null) {
                ImageCordoba im = new ImageCordoba(this, i, deviceWidth, deviceHeight - actionbarsize - getStatusBarHeight());
                viewFlips.addView(im);
            }
        }

        Logger.log(this, "set snap to page=" + page);
        Logger.log("getStatusBarHeight()=>" + getStatusBarHeight());
        // Only the current page's bitmap is loaded here; the task also positions the flipper once
        // loading is done.
        new LoadImageFlipsTask().execute();

    }

    /**
     * Builds a fresh PopupMenu anchored to v from the same menu resource as the action bar each
     * time it is called.
     */
    public void showPopup(View v) {
        PopupMenu popupMenu = new PopupMenu(this, v);
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.option_menu_quran_vieflips, popupMenu.getMenu());
        popupMenu.show();
    }

    /**
     * Looks up the platform dimension by name; getIdentifier returns 0 when it is absent, and the
     * height then stays 0.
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
     * Resolves the theme's actionBarSize attribute to its dimension resource and converts that to
     * pixels for the current density.
     */
    public int getActionBarSize() {
        TypedValue tv = new TypedValue();
        this.getTheme().resolveAttribute(R.attr.actionBarSize, tv, true);
        return getResources().getDimensionPixelSize(tv.resourceId);
    }

    /**
     * Back finishes the activity explicitly and is then still passed to the superclass.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.option_menu_quran_vieflips, menu);
        itemView = menu.findItem(R.id.menuIconBookmark);
        viewFlips.setBookmarkIcon(itemView);
        // The bookmark icon shows whether the current page is bookmarked.
        if (BookmarksManagerImpl.instance.contains(viewFlips.getCurrentPage())) {
            itemView.setIcon(getResources().getDrawable(R.drawable.bookmarks));
        } else {
            itemView.setIcon(getResources().getDrawable(R.drawable.ic_bookmark_disable));
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * qml sees every selected item first; only the bookmark icon is handled here as well.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        qml.onMenuItemSelected(item);
        switch (item.getItemId()) {
            case R.id.menuIconBookmark: {
                // A true result means the page is now bookmarked, so "Save" and the filled icon
                // are shown; false gives "Remove" and the disabled icon.
                if (BookmarksManagerImpl.toggleBookmarkState(viewFlips.getCurrentPage())) {
                    Toast.makeText(instance, "Save " + QuranInfo.getPageTitleNoPrefix(viewFlips.getCurrentPage()), Toast.LENGTH_SHORT).show();
                    itemView.setIcon(getResources().getDrawable(R.drawable.bookmarks));
                } else {
                    Toast.makeText(instance, "Remove " + QuranInfo.getPageTitleNoPrefix(viewFlips.getCurrentPage()), Toast.LENGTH_SHORT).show();
                    itemView.setIcon(getResources().getDrawable(R.drawable.ic_bookmark_disable));
                }
                break;
            }
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    private void adjustDisplaySettings() {
        // Request indeterminate progress support
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // Without full screen the title bar stays. With full screen the title is dropped, and the
        // status bar is hidden too unless the clock setting asks for it to stay.
        if (QuranSettings.getInstance().isFullScreen()) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            if (!QuranSettings.getInstance().isShowClock()) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }

    /**
     * Toggles the popup: VISIBLE goes to GONE and GONE goes to VISIBLE, and INVISIBLE falls to
     * GONE. The recitation panel always copies the popup's new state rather than toggling on its
     * own.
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
                break;
        }
    }

    public void togglePopUpElements() {
        showPopup();
    }

    public void showTranslate() {
        Intent i = new Intent(this, TranslateActivity.class);
        i.putExtra("page", viewFlips.getCurrentPage());
        startActivity(i);
    }

    public void changeTematikText(String string) {
    }

    /**
     * Blocks the calling thread on LOCK until another thread calls notify on that same object. An
     * interrupt ends the wait, and its stack trace is only printed.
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
     * Pads the number to three digits with US digits, so 7 becomes "MTR-Juz_01_007.png".
     */
    protected String getPageFileName(int pagename) {
        NumberFormat nf = NumberFormat.getInstance(Locale.US);
        nf.setMinimumIntegerDigits(3);
        return "MTR-Juz_01_" + nf.format(pagename) + ".png";
    }

    /**
     * Lists the text pieces in a plain dialog; tapping an item only closes the dialog.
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
     * Maps a one-based page to a child index in reverse order: page 1 gives 603 and page 604 gives
     * 0.
     */
    protected int getIndexByPage(int page) {
        return 604 - page;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.log(this, "curl activty on onConfigurationChanged");
        DisplayMetrics dm = new DisplayMetrics();
        // Only the stored screen size is refreshed here; the page views are not rebuilt.
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        deviceHeight = dm.heightPixels;
        deviceWidth = dm.widthPixels;

    }

    public void onPause() {
        super.onPause();
        // Writes the current page into the same "cordoba_settings" preferences that hold the
        // bookmarks.
        QuranSettings.getInstance().setCurrentPage(viewFlips.getCurrentPage());
        QuranSettings.saveCurrentPage(
                getSharedPreferences("cordoba_settings", MODE_PRIVATE));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("page", viewFlips.getCurrentPage());
        super.onSaveInstanceState(outState);
        Logger.log(this, "curl activty on onSaveInstanceState");
        // Runs after the page has been written to outState. The views are rebuilt by the loop in
        // onCreate because every slot is then empty, or by onRestart for the page kept here when
        // the activity was not destroyed.
        page = viewFlips.getCurrentPage();
        viewFlips.removeAllViews();
        System.gc();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        int actionbarsize = getActionBarSize();
        // After onSaveInstanceState removed every child, this rebuilds all 604 views, loads the
        // bitmap for the remembered page and snaps to it.
        for (int i = 0; i < 604; i++) {
            if (viewFlips.getChildAt(i) == null) {
                ImageCordoba im = new ImageCordoba(this, i, deviceWidth, deviceHeight - actionbarsize - getStatusBarHeight());
                viewFlips.addView(im);
            }
        }
        viewFlips.getChildAt(getIndexByPage(page)).loadBitmap();
        viewFlips.setToScreen(getIndexByPage(page));
    }

    public boolean onLongClick(View v) {
        Toast myToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        String msg = "No hint";

        // Ids are compared in order and the first match wins; an id that matches none keeps "No
        // hint". The toast is placed 5 pixels below the pressed view.
        int id = v.getId();
        if (id == btnTranslate.getId()) {
            msg = "Menampilkan terjemah";

        } else if (id == btnJump.getId()) {
            msg = "Pindah ke ayat";

        } else if (id == btnTajwid.getId()) {
            msg = "Penjelasan tanda tajwid";

        } else if (id == btnSetting.getId()) {
            msg = "Pengaturan";

        } else if (id == tafsir.getId()) {
            msg = "Tafsir ayat tematik";

        } else if (id == btnshowBookmark.getId()) {
            msg = "Menandai halaman ini";
        }
        myToast.setText(msg);
        myToast.setGravity(Gravity.TOP | Gravity.LEFT, v.getLeft(),
                v.getTop() + v.getHeight() + 5);
        return true;
    }

    /**
     * Dispatches on the clicked view's id. Translate and jump also hide popupmenubottom, and jump
     * goes through qml just as the popup's jump button does.
     */
    public void onClick(View v) {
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

    public void setCustomTitle(String title, String subtitle) {
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setSubtitle(subtitle);
    }

    /**
     * connection becomes true only when an active network exists and is both available and
     * connected; LoadTranslateTask reads it to decide whether a missing file may be downloaded.
     */
    private void checkInternetConnection() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);

        if (cm.getActiveNetworkInfo() != null &&
                cm.getActiveNetworkInfo().isAvailable() &&
                cm.getActiveNetworkInfo().isConnected()) {
            connection = true;
        } else {
            connection = false;
        }
    }

    protected class LoadImageFlipsTask extends AsyncTask<Integer, Void, Bitmap> {
        long time = 0;

        protected void onPreExecute() {
        }

        /**
         * Loads the bitmap of the current page's view when that child exists; the returned Bitmap
         * is always null.
         */
        protected Bitmap doInBackground(Integer... params) {
            if (viewFlips.getChildAt(getIndexByPage(page)) != null) {

                viewFlips.getChildAt(getIndexByPage(page)).loadBitmap();
            }

            return null;
        }

        protected void onPostExecute(Bitmap results) {
            Logger.log(this, "getIndexByPage(page)" + getIndexByPage(page));
            // A page of 0, which comes from a missing intent extra, is treated as page 1 before
            // the flipper is moved.
            if (page == 0) page = 1;
            viewFlips.setToScreen(getIndexByPage(page));

            // show the popup menu after a 5 second delay
            final Handler handler = new Handler();
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(5000);
                        handler.post(new Runnable() {
                            public void run() {
                                showPopup();
                            }
                        });
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();

        }
    }

    protected class LoadTranslateTask extends AsyncTask<Integer, Void, String> {
        long time = 0;
        int index = 0;
        final String TRANSLATE_DIR = "/emiracle/translate";
        int currentLoad = 0;

        /**
         * Returns the external storage root plus TRANSLATE_DIR when the folder exists or can be
         * created. It returns the bare storage root when mkdirs fails, and an empty string when
         * storage is not mounted.
         */
        private String getTranslateDir() {
            String dir = "";
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                dir += Environment.getExternalStorageDirectory();
                File file = new File(dir + TRANSLATE_DIR);
                if (!file.exists()) {
                    if (file.mkdirs()) {
                        dir += TRANSLATE_DIR;
                    }
                } else {
                    dir += TRANSLATE_DIR;
                }

            }

            return dir;
        }

        /**
         * Each line of the file gets two "<enter>" markers. onPostExecute splits on one marker, so
         * lines "a" and "b" become the items "a", "", "b", and String.split drops the trailing
         * empty pieces.
         */
        private String showTerjemah(int p) throws IOException {
            String filename = getPageFileName(p);
            File file = new File(getTranslateDir() + "/" + filename);
            BufferedReader br = getReader(file, filename);

            String tmp = "";
            String out = "";
            if (br == null) {
                return out;
            }
            while (true) {
                tmp = br.readLine();
                if (tmp == null) {
                    break;
                }

                out += tmp + "<enter><enter>";
            }

            return out;
        }

        /**
         * A download is tried only when the file is missing and connection is true. If the file
         * still does not exist afterwards, the FileNotFoundException is printed and null is
         * returned.
         */
        private BufferedReader getReader(File file, String filename) {

            BufferedReader br = null;
            if (!file.exists()) {
                if (connection) {
                    getTextFromWeb(filename);
                }
            }

            try {
                Log.d("quran_utils", file.getAbsolutePath() + " okok");
                br = new BufferedReader(new FileReader(file));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            return br;
        }


        public void getTextFromWeb(String filename) {
            String urlString = "http://translations.example/android/e-miracle/" + filename;
            Log.d("quran_utils", "want to download: " + urlString);

            try {
                Log.d("quran_srv", "zip url: " + urlString);
                URL url = new URL(urlString);
                HttpURLConnection conn;
                // With the proxy setting on, the request goes through the configured HTTP proxy
                // host and port, and the proxy credentials come from QuranSettings.
                if (!QuranSettings.getInstance().isUseProxy()) {
                    conn = (HttpURLConnection) url.openConnection();

                } else {
                    Logger.log(this, "use proxy");
                    Proxy proxy = new Proxy(Proxy.Type.HTTP,
                            new InetSocketAddress(QuranSettings.getInstance().getHostname(),
                                    QuranSettings.getInstance().getPort()));
                    Authenticator authenticator = new Authenticator() {
                        private String hostname = QuranSettings.getInstance().getHostname();
                        private String username =
                                QuranSettings.getInstance().getUsername();
                        private String password =
                                QuranSettings.getInstance().getPassword();

                        public PasswordAuthentication getPasswordAuthentication() {
                            // Credentials go only to proxy-type challenges whose requesting host
                            // equals the configured hostname, ignoring case; every other request
                            // gets null.
                            if (getRequestorType() != RequestorType.PROXY
                                    || !hostname.equalsIgnoreCase(getRequestingHost())) {
                                return null;
                            }
                            return (new PasswordAuthentication(username,
                                    password.toCharArray()));
                        }
                    };
                    // Authenticator.setDefault is process-wide, so the proxy credentials go only to
                    // a proxy challenge from the configured proxy host.
                    Authenticator.setDefault(authenticator);
                    conn = (HttpURLConnection) url.openConnection(proxy);

                }
                conn.setDoOutput(false);
                conn.setDoInput(true);
                conn.setRequestMethod("GET");
                conn.connect();

                String path = getTranslateDir() + "/" + filename;
                InputStream is = conn.getInputStream();

                FileOutputStream output = new FileOutputStream(path);

                byte[] buf = new byte[1024];
                int readlen;
                Log.d("quran_utils", "nympe sini");
                // Copies the body in 1024-byte chunks until read returns -1 at end of stream.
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
         * Shadows the outer getPageFileName, so calls inside this task get a .txt name; page 12
         * gives "MTR-Juz_01_012.txt".
         */
        private String getPageFileName(int page) {
            NumberFormat nf = NumberFormat.getInstance(Locale.US);
            nf.setMinimumIntegerDigits(3);
            Log.d("File", nf.format(page) + ".txt");
            return "MTR-Juz_01_" + nf.format(page) + ".txt";
        }

        protected void onPreExecute() {
            time = System.currentTimeMillis();
            // Runs on the UI thread before doInBackground, so connection is up to date when
            // getReader checks it.
            checkInternetConnection();
        }

        protected String doInBackground(Integer... params) {
            Logger.log(this, "==========================");
            String text = null;
            try {
                // params[0] is taken as the page number, so execute must be given at least one
                // argument.
                text = showTerjemah(params[0]);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return text;
        }

        protected void onPostExecute(String contents) {
            // An empty or null result shows no dialog. U+FFFD replacement characters are turned
            // into double quotes before the text is split into list items.
            if (contents != null && !contents.equals("")) {
                contents = contents.replace('\uFFFD', '"');
                String[] items = contents.split("<enter>");
                showTranslateList(items);

                return;
            }
        }
    }
}
