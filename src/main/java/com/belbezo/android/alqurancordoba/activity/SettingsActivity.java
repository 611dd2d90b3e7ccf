package com.belbezo.android.alqurancordoba.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.belbezo.android.alqurancordoba.R;
import com.belbezo.android.alqurancordoba.utils.QuranSettings;

/**
 * Edits the user settings of QuranSettings and stores them in prefs "cordoba_settings" on every
 * change of a check box and when the screen is left. The screens read them when they start.
 */
public class SettingsActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {

	private CheckBox keepScreenOn;
	private CheckBox fullScreen;
	private CheckBox showClock;
	private CheckBox nightMode;
	private CheckBox repeatMurottal;
	private CheckBox useProxy;
	private EditText proxyHost;
	private EditText proxyPort;
	private EditText proxyUsername;
	private EditText proxyPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		QuranSettings.load(getSharedPreferences("cordoba_settings", MODE_PRIVATE));
		QuranSettings settings = QuranSettings.getInstance();

		keepScreenOn = (CheckBox) findViewById(R.id.settings_keep_screen_on);
		fullScreen = (CheckBox) findViewById(R.id.settings_full_screen);
		showClock = (CheckBox) findViewById(R.id.settings_show_clock);
		nightMode = (CheckBox) findViewById(R.id.settings_night_mode);
		repeatMurottal = (CheckBox) findViewById(R.id.settings_repeat_murottal);
		useProxy = (CheckBox) findViewById(R.id.settings_use_proxy);
		proxyHost = (EditText) findViewById(R.id.settings_proxy_host);
		proxyPort = (EditText) findViewById(R.id.settings_proxy_port);
		proxyUsername = (EditText) findViewById(R.id.settings_proxy_username);
		proxyPassword = (EditText) findViewById(R.id.settings_proxy_password);

		keepScreenOn.setChecked(settings.isKeepScreenOn());
		fullScreen.setChecked(settings.isFullScreen());
		showClock.setChecked(settings.isShowClock());
		nightMode.setChecked(settings.isNightMode());
		repeatMurottal.setChecked(settings.isRepeatMurottal());
		useProxy.setChecked(settings.isUseProxy());
		proxyHost.setText(settings.getHostname());
		proxyPort.setText(String.valueOf(settings.getPort()));
		proxyUsername.setText(settings.getUsername());
		proxyPassword.setText(settings.getPassword());

		CheckBox[] boxes = {keepScreenOn, fullScreen, showClock, nightMode, repeatMurottal, useProxy};
		for (CheckBox box : boxes) {
			box.setOnCheckedChangeListener(this);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		saveSettings();
	}

	@Override
	protected void onPause() {
		saveSettings();
		super.onPause();
	}

	private void saveSettings() {
		QuranSettings settings = QuranSettings.getInstance();
		settings.setKeepScreenOn(keepScreenOn.isChecked());
		settings.setFullScreen(fullScreen.isChecked());
		settings.setShowClock(showClock.isChecked());
		settings.setNightMode(nightMode.isChecked());
		settings.setRepeatMurottal(repeatMurottal.isChecked());
		settings.setUseProxy(useProxy.isChecked());
		settings.setHostname(proxyHost.getText().toString().trim());
		try {
			settings.setPort(Integer.parseInt(proxyPort.getText().toString().trim()));
		} catch (NumberFormatException e) {
			// no valid port typed: the stored port stays
		}
		settings.setUsername(proxyUsername.getText().toString());
		settings.setPassword(proxyPassword.getText().toString());
		QuranSettings.save(getSharedPreferences("cordoba_settings", MODE_PRIVATE));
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
