/*
 * Full-screen screen that lists three apps with titles and subtitles in English or Indonesian,
 * shows a banner ad and offers buttons that open a store page. onCreate builds the views and fills
 * the texts from the language setting. It then adds the ad view, loads an ad only when
 * ConnectionDetector reports a connection, and registers this activity as the click listener.
 * onClick maps each button id to a view intent and starts it.
 */
package com.belbezo.android.alqurancordoba.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Renrirex.networkDetector.ConnectionDetector;
import com.belbezo.android.alqurancordoba.R;
import com.belbezo.android.alqurancordoba.utils.QuranSettings;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class CordobaShopActivity extends Activity implements View.OnClickListener {
    private static final String AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    private AdView adView;
	 ConnectionDetector cd;
 
	 protected Button qurantajwid,hajjumrah,prayertimes;
	 protected TextView tTajwid,tsubTajwid,tHajj,tsubHajj,tPrayer,tsubPrayer,tStore;
	 
     @Override
     public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       
       // The title feature has to be requested before setContentView, which Android enforces by
       // throwing otherwise.
       requestWindowFeature(Window.FEATURE_NO_TITLE);
       getWindow().setFlags(
       WindowManager.LayoutParams.FLAG_FULLSCREEN,
       WindowManager.LayoutParams.FLAG_FULLSCREEN);
       
       
       setContentView(R.layout.cordoba_shop_layout);
       
       
       // These ids must exist in cordoba_shop_layout, otherwise findViewById returns null and the
       // later setText or setOnClickListener calls throw.
       qurantajwid = (Button)findViewById(R.id.qurantajwid);
       hajjumrah = (Button)findViewById(R.id.hajjumrah);
       prayertimes = (Button)findViewById(R.id.prayertimes);
       tStore = (TextView)findViewById(R.id.textStore);
       
       tTajwid = (TextView)findViewById(R.id.TextQuranTajwid);
       tsubTajwid = (TextView)findViewById(R.id.TextsubQuranTajwid);
       tHajj = (TextView)findViewById(R.id.Texthajjumrah);
       tsubHajj = (TextView)findViewById(R.id.textsubhajjumrah);
       tPrayer = (TextView)findViewById(R.id.Textprayertimes);
       tsubPrayer = (TextView)findViewById(R.id.Textsubprayertimes);
       
       // The languageEnglish flag is read once here, so a later change of language shows only when
       // the activity is created again.
       if (QuranSettings.getInstance().languageEnglish) {
	    	tStore.setText("Apps By example-apps.example");
	    	tTajwid.setText("Quran Example 7 in 1");
	    	tsubTajwid.setText("Quran Example with 7 features in one application");
	    	tHajj.setText("Hajj Umrah");
	    	tsubHajj.setText("Hajj and Umrah Guidance");
	    	tPrayer.setText("Prayer Times");
	    	tsubPrayer.setText("Prayer Times International with Qibla Finder");
	    
	    } else {
	    	tStore.setText("Aplikasi Oleh example-apps.example");
	    	tTajwid.setText("Quran Example 7 in 1");
	    	tsubTajwid.setText("Quran dengan 7 fitur utama dalam satu aplikasi");
	    	tHajj.setText("Haji Umroh");
	    	tsubHajj.setText("Panduan Haji dan Umroh dilengkapi dengan Peta Interaktif");
	    	tPrayer.setText("Jadwal Shalat");
	    	tsubPrayer.setText("Jadwal Sholat Internasional dilengkapi dengan Arah Kiblat");
	    
	    }
       
       // Create the adView
       adView = new AdView(this);
       // Size and unit id must be set before loadAd is called, or the ad view throws.
       adView.setAdSize(AdSize.BANNER);
       adView.setAdUnitId(AD_UNIT_ID);
       // This container hosts the banner and is the view that gets hidden when offline.
       LinearLayout layout = (LinearLayout)findViewById(R.id.ads);
       
       layout.addView(adView);
       // Initiate a generic request to load it with an ad
       AdRequest adRequest = new AdRequest.Builder()
       .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
       .addTestDevice("TEST_DEVICE_ID")
       .build();
       // The request built above marks the emulator and the listed device as test devices, which
       // receive test ads. The detector keeps the application context rather than this activity.
       cd = new ConnectionDetector(getApplicationContext());
       
       // Without a connection no ad is requested, and the container is set to GONE so it takes no
       // space in the layout.
       if (cd.isConnectingToInternet()) {
           // internet connection is found
    	   adView.loadAd(adRequest);
       }		
       
       else {
           // connection not found
    	   layout.setVisibility(View.GONE);
       }
       qurantajwid.setOnClickListener(this);
       hajjumrah.setOnClickListener(this);
       prayertimes.setOnClickListener(this);
       

     }

	/**
	 * All three buttons build the same view intent for the store page; any other id leaves i null,
	 * so nothing starts.
	 */
	@Override
	public void onClick(View v) {
		Intent i = null;

		switch (v.getId()) {
		case R.id.qurantajwid:
			i =  new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=example-developer"));
			break;
		case R.id.hajjumrah:
			i =  new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=example-developer"));
			break;
		case R.id.prayertimes:
			i =  new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=example-developer"));
			break;
		
		
		default:
		}

		if (i != null) {
			// FLAG_ACTIVITY_CLEAR_TOP only affects an instance of the target already in the task;
			// otherwise the page simply opens on top.
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
			startActivity(i);
		}
	}
}
