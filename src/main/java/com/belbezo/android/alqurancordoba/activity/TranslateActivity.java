/*
 * Opens the translation of one Quran page inside a TranslateViewFlips container that holds one
 * TranslateView per page, 604 in all. onCreate shows a progress dialog, fills the container and
 * reads the requested page. onStart reports the screen to analytics and runs LoadTranslateTask,
 * which prepares the page's view off the UI thread. Back on the UI thread, the task dismisses the
 * dialog, loads the translation into the view and flips to it. Pages and child indices are linked
 * by getIndexByPage.
 */
package com.belbezo.android.alqurancordoba.activity;

import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.Toast;

import com.Renrirex.networkDetector.ConnectionDetector;
import com.belbezo.android.alqurancordoba.AlquranCordobaApplication;
import com.belbezo.android.alqurancordoba.R;
import com.belbezo.android.alqurancordoba.common.QuranInfo;
import com.belbezo.android.alqurancordoba.utils.CommonUtils;
import com.belbezo.android.alqurancordoba.view.TranslateView;
import com.belbezo.android.alqurancordoba.view.TranslateViewFlips;
import com.fenvibex.android.log.Logger;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;

public class TranslateActivity extends AppCompatActivity {
    private TranslateViewFlips viewFlips;
    private ActionBar actionBar;
    protected ConnectionDetector cd;

    private ProgressDialog progressDialog;
    protected Typeface font;
    private int page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.translate);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading. Please wait...");
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(true);
        // The dialog stays up until LoadTranslateTask finishes; since it is cancelable, the user
        // can dismiss it earlier.
        progressDialog.show();

        font = CommonUtils.getFont(this, "fonts/SAN.TTF");

        viewFlips = (TranslateViewFlips) findViewById(R.id.quranViewFlips);
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        cd = new ConnectionDetector(getApplicationContext());
        // A missing connection only shows a toast; loading still goes ahead.
        if (!cd.isConnectingToInternet()) {
            Toast.makeText(getApplicationContext(),
                    "Cannot Connect to Internet",
                    Toast.LENGTH_LONG).show();
        }

        // Adds a view only where no child exists at that index, so each index from 0 to 603 ends
        // up with one TranslateView built with its own index.
        for (int i = 0; i < 604; i++) {
            if (viewFlips.getChildAt(i) == null) {
                TranslateView tv = new TranslateView(this, i);
                viewFlips.addView(tv);
            }
        }

        // Falls back to page 1 when the intent has no "page" extra.
        page = getIntent().getIntExtra("page", 1);
        Logger.log(this, "page brp ini : " + page);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AlquranCordobaApplication application = (AlquranCordobaApplication) getApplication();
        Tracker mTracker = application.getDefaultTracker();
        mTracker.setScreenName("Terjemah ~ " + QuranInfo.getSuraNameFromPage(page));
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // onStart runs each time the activity comes to the foreground, so the task runs again on
        // every return. If setTitle throws, the task is not started and the error is only printed.
        try {
            setTitle("Terjemah " + QuranInfo.getPageTitleNoPrefix(page));
            new LoadTranslateTask().execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                super.onBackPressed();
                break;
        }
        // Every item is reported as handled; only the home button navigates back.
        return true;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Pages and child indices run in opposite directions: page 1 gives index 603, and page 604
     * gives index 0.
     */
    protected int getIndexByPage(int page) {
        return 604 - page;
    }

    protected class LoadTranslateTask extends AsyncTask<Integer, String, Boolean> {
        long time = 0;
        int current = 0;

        @Override
        protected void onPreExecute() {
            time = System.currentTimeMillis();
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            Logger.log(this, "==========================");
            Logger.log(this, "getIndexByPage(page)=>" + getIndexByPage(page));
            boolean success = true;
            try {
                // Only an IOException marks the load as failed; the view for the page is found by
                // its reversed index.
                viewFlips.getChildAt(getIndexByPage(page)).showTerjemah(page);
            } catch (IOException e) {
                e.printStackTrace();
                success = false;
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The result is only logged; the page view is filled and shown either way. onDestroy
            // clears the dialog when the activity goes first.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            Logger.log(this,
                    "load image [" + page + "] complete=>" + ((double) (System.currentTimeMillis() - time)) * 0.1 / 1000.0 + " success=" + success);
            // These calls touch views, so they run here on the UI thread after the background
            // step.
            viewFlips.getChildAt(getIndexByPage(page)).loadTranslateToView();
            viewFlips.setToScreen(getIndexByPage(page));
        }

    }

    public TranslateViewFlips getViewFlips() {
        return viewFlips;
    }

    public void setViewFlips(TranslateViewFlips viewFlips) {
        this.viewFlips = viewFlips;
    }
}
