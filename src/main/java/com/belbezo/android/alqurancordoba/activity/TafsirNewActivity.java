package com.belbezo.android.alqurancordoba.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.Toast;

import com.Renrirex.networkDetector.ConnectionDetector;
import com.belbezo.android.alqurancordoba.R;
import com.belbezo.android.alqurancordoba.common.QuranInfo;
import com.belbezo.android.alqurancordoba.view.TafsirNewView;
import com.belbezo.android.alqurancordoba.view.TafsirNewViewFlips;
import com.fenvibex.android.log.Logger;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.IOException;

/**
 * Shows the tafsir for one page. It builds one child view per page (604 in all) and then loads and
 * shows only the requested page.
 */
public class TafsirNewActivity extends AppCompatActivity{

    private TafsirNewViewFlips viewFlips;
    private int page;
    private ProgressDialog progressDialog;
    private ActionBar actionBar;
    ConnectionDetector cd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tafsir_new);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading. Please wait...");
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(true);
        progressDialog.show();

        viewFlips = (TafsirNewViewFlips) findViewById(R.id.quranViewFlips);
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        cd = new ConnectionDetector(getApplicationContext());
        if (!cd.isConnectingToInternet()){
            Toast.makeText(getApplicationContext(), "Cannot Connect to Internet", Toast.LENGTH_LONG).show();
        }

        // Adds children only where the slot is empty, so child i is always a TafsirNewView built
        // with index i.
        for(int i=0;i<604;i++){
            if(viewFlips.getChildAt(i) == null){
                TafsirNewView tv = new TafsirNewView(this,i);
                viewFlips.addView(tv);
            }
        }

        // A missing "page" extra means page 1.
        page  = getIntent().getIntExtra("page", 1);

        Logger.log(this, "page brp ini : "+ page);
    }

    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
        try {
            // The title is set before the task starts, so an exception from the title lookup also
            // stops the load, and the dialog stays up until the user cancels it.
            setTitle("Tafsir " + QuranInfo.getPageTitleNoPrefix(page));
            // onStart runs every time the activity becomes visible, so the page is reloaded each
            // time.
            new LoadTafsirTask().execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop(){
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The action bar home arrow behaves like the back button.
                super.onBackPressed();
                break;
        }
        // Returns true for every item, including ones it does not handle.
        return true;
    }

    public void onDestroy() {
        super.onDestroy();
        // Dismissed here so the dialog window does not outlive the activity.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

    }

    /**
     * Pages are stored in reverse order. For example, page 1 maps to index 603 and page 604 maps
     * to index 0.
     */
    protected int getIndexByPage(int page) {
        return 604 - page;
    }

    public TafsirNewViewFlips getViewFlips() {
        return this.viewFlips;
    }

    public void setViewFlips(TafsirNewViewFlips viewFlips) {
        this.viewFlips = viewFlips;
    }

    protected class LoadTafsirTask extends AsyncTask<Integer, String, Boolean> {

        long time = 0;
        int current = 0;

        protected void onPreExecute() {
            time = System.currentTimeMillis();
        }

        protected Boolean doInBackground(Integer... params) {
            Logger.log(this, "==========================");
            Logger.log(this, "getIndexByPage(page)=>"+getIndexByPage(page));
            try{
                // If showTafsir throws an IOException, the result is false, but onPostExecute
                // still runs and flips to the page.
                TafsirNewView v = viewFlips.getChildAt(getIndexByPage(page));
                v.showTafsir(page);
            }catch (IOException e){
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The user may already have cancelled the dialog, because it is cancelable, and
            // onDestroy clears it when the activity goes first.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            Logger.log(this, "load image [" + page + "] complete=>" + ((System.currentTimeMillis() - time) * 0.1 / 1000.0) + " success="+success);
            TafsirNewView v = viewFlips.getChildAt(getIndexByPage(page));
            v.loadTafsirToView();
            viewFlips.setToScreen(getIndexByPage(page));
        }
    }
}
