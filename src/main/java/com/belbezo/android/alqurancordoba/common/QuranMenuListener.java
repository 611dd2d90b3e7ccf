/*
 * Handles menu, popup and activity-result actions for a reading screen, turning each into either a
 * new activity or a jump to a Quran page. Every jump goes through onCreateDialogDownload. It maps
 * the page to its juz and, when that juz is not fully downloaded, asks DownloadImgService over a
 * Messenger binding to fetch it while a progress dialog tracks it. Replies from the service reach
 * IncomingHandler, which refreshes the dialog and dismisses it once the juz is complete. The
 * dismiss listener then calls the JumpListener unless the user cancelled. The juz list, dialog,
 * selected juz and context are static, so every instance shares them, and the binding is released
 * only in onDestroy.
 */
package com.belbezo.android.alqurancordoba.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.MenuItem;

import com.belbezo.android.alqurancordoba.R;
import com.belbezo.android.alqurancordoba.activity.AboutUsActivity;
import com.belbezo.android.alqurancordoba.activity.BookmarksActivity;
import com.belbezo.android.alqurancordoba.activity.CurlActivity;
import com.belbezo.android.alqurancordoba.activity.DownloadMainActivity;
import com.belbezo.android.alqurancordoba.activity.HelpActivity;
import com.belbezo.android.alqurancordoba.activity.QuranJumpDialog3;
import com.belbezo.android.alqurancordoba.activity.SettingsActivity;
import com.belbezo.android.alqurancordoba.business.sql.impl.Juz;
import com.belbezo.android.alqurancordoba.business.sql.impl.ZipImpl;
import com.belbezo.android.alqurancordoba.manager.ZipManagerImpl;
import com.belbezo.android.alqurancordoba.service.DownloadImgService;
import com.belbezo.android.alqurancordoba.utils.QuranSettings;
import com.belbezo.android.alqurancordoba.utils.QuranUtils;
import com.fenvibex.android.log.Logger;

import java.text.NumberFormat;
import java.util.List;
import java.util.UUID;

public class QuranMenuListener {

	/**
	 * Set by the cancel button and read by the dismiss listener, so that a dismiss caused by
	 * cancelling stops the service instead of jumping.
	 */
	private static boolean isCanceling = false;

	public interface JumpListener {
		void onJump(int page);
	}

	private static List<Juz> listJuz;

	private static NumberFormat nf = NumberFormat.getInstance();

	private Activity activity;

	private ZipManagerImpl juzManager;

	@SuppressLint("HandlerLeak")
	private static class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			try {
				// selectedJuz is 1-based while listJuz is 0-based, so juz 3 reads index 2.
				Juz juz = listJuz.get(selectedJuz - 1);
				Double percentage = QuranUtils.getJuzProgress(context, juz);
				// intValue truncates the percentage, for example 42.7 becomes 42 on the 0–100 bar.
				dialog.setProgress(percentage.intValue());
				if (QuranUtils.isJuzDownloaded(context, juz)) {
					dialog.dismiss();
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}

	@SuppressWarnings("deprecation")
	private static ProgressDialog dialog;
	private static int selectedJuz = 0;
	/**
	 * Passed as replyTo on the binding and unbinding messages, so the service's replies arrive on
	 * IncomingHandler.
	 */
	private final Messenger mMessenger = new Messenger(new IncomingHandler());
	private Messenger mService = null;
	// A download asked for before the binding completed; onServiceConnected sends it.
	private Message pendingMessage = null;
	private boolean mIsBound = false;
	private Intent messagingService;
	/**
	 * Static, so each new listener replaces the activity that IncomingHandler uses for progress
	 * checks in all instances.
	 */
	private static Context context;
	private JumpListener jumpListener;

	/**
	 * bindService is asynchronous. mService stays null until onServiceConnected runs, which then
	 * sends a download asked for meanwhile.
	 */
	public QuranMenuListener(Activity activity) {
		this.activity = activity;
		juzManager = new ZipManagerImpl(activity);
		context = this.activity;
		listJuz = QuranUtils.generateJuz(this.activity);
		messagingService = new Intent(this.activity, DownloadImgService.class);
		try {
			// Binding with BIND_AUTO_CREATE starts the service if needed. A failure is only
			// printed, which leaves mService null, and downloads then wait in pendingMessage.
			activity.bindService(messagingService, mConnection,
					Context.BIND_AUTO_CREATE);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Request code 1 jumps to the last saved page. Code 4 opens settings when the result carries
	 * openSettings=true. Code 3 comes from bookmarks and jumps to the returned "page",
	 * defaulting to 1.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:
			// A null last page leaves the reader where it is.
			Integer currentPage = QuranSettings.getInstance().getLastPage();
			if (currentPage != null) {
				jumpTo(currentPage);
			}
			break;
		case 4:
			if (resultCode == Activity.RESULT_OK) {
				boolean openSettings = data.getBooleanExtra("openSettings",
						false);
				if (openSettings) {
					startSettingsActivity();
				}
			}
			break;
		case 3:
			if (resultCode == Activity.RESULT_OK) {
				int pageNumber = data.getIntExtra("page", 1);
				jumpTo(pageNumber);
			}
			break;
		}
	}

	/**
	 * Builds one record per juz, 1 through 30, each marked undownloaded and flagged for deletion.
	 * Each gets a fresh random UUID as its hash, which also goes into its zip URL, and every
	 * record is saved through juzManager.
	 */
	private void generateAllJuz() {
		String extractDir = QuranUtils.getQuranDirectory();
		Logger.log("extractDir=>" + extractDir);
		for (int i = 1; i <= 30; i++) {
			ZipImpl juz = new ZipImpl();
			juz.setIndex(i);
			juz.setExtractDir(extractDir);
			juz.setInfo("UN_DOWNLOADED");
			juz.setDownloaded(false);
			juz.setNeedDelete(true);
			juz.setZipType("juz");
			juz.setUrlHash(UUID.randomUUID().toString());
			juz.setBaseUrl(ApplicationConstants.ZIP_HOST);
			juz.setUrl(QuranUtils.getZipFileUrlByJuz(i, juz.getUrlHash()));
			juzManager.saveEntity(juz);
		}
	}

	// Downloads the juz of the page if needed, then jumps to the page
	public void onCreateDialogDownload(final int page) {
		// A static is written so that IncomingHandler knows which juz the progress replies
		// concern; a later call replaces it.
		selectedJuz = QuranInfo.getJuzByPage(page);
		Juz juz = listJuz.get(selectedJuz - 1);
		Double percentage = QuranUtils.getJuzProgress(this.activity, juz);
		Logger.log("percentage=>" + percentage);
		if (!QuranUtils.isJuzDownloaded(this.activity, juz)) {
			Message msg = Message.obtain(null, DownloadImgService.CLIENT_REQUEST_BINDING);
			msg.replyTo = mMessenger;
			Bundle bundle = new Bundle();
			bundle.putString("download-type", "download-juz");
			// The juz list is sent as a comma-terminated string, so juz 5 becomes "5,".
			bundle.putString("index-arr", selectedJuz + ",");
			msg.setData(bundle);
			try {
				if (mService != null) {
					mService.send(msg);
				} else {
					// Held until onServiceConnected. Only the most recent request is kept, so an
					// earlier unsent one is replaced.
					pendingMessage = msg;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}

			// Each call builds a new dialog in the static field, and later progress updates go
			// only to that newest dialog.
			dialog = new ProgressDialog(this.activity, R.style.AlertDialogCustom);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setProgress(percentage.intValue());
			dialog.setMax(100);
			String message = "Downloading juz " + selectedJuz
					+ ". Please wait!";
			dialog.setMessage(message);
			// Non-cancelable, so the only ways out are the cancel button or the handler's dismiss
			// on completion.
			dialog.setCancelable(false);
			// Reset before showing, so a cancel from an earlier download does not block this jump.
			isCanceling = false;
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
					activity.getText(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							activity.stopService(messagingService);
							QuranMenuListener.isCanceling = true;
							// Clearing the pending request stops onServiceConnected from starting
							// the download after the user has cancelled.
							pendingMessage = null;
							try {
								if (mService != null) {
									mService.send(Message.obtain(null, DownloadImgService.CLIENT_CANCEL_DOWNLOAD));
								}
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
					});
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Pressing the button also dismisses the dialog, so this listener runs on
					// cancel and on completion alike. The flag tells the two apart.
					if (!QuranMenuListener.isCanceling) {
						if (jumpListener != null) {
							jumpListener.onJump(page);
						}
					} else {
						activity.stopService(messagingService);
					}
				}
			});

			// Showing a dialog on a finishing activity is skipped; the download request has
			// already been sent or queued either way.
			if (!this.activity.isFinishing())
				dialog.show();
		} else {
			if (jumpListener != null) {
				jumpListener.onJump(page);
			}
		}
	}

	public void jumpTo(int page) {

		Logger.log(this, "jum to page " + page);
		Logger.log(this, "jum to juz " + QuranInfo.getJuzByPage(page));

		onCreateDialogDownload(page);
	}

	public void onPopUpClicked(int compID) {
		switch (compID) {
		// Only the jump button is handled; other ids do nothing.
		case R.id.jumpToButton:
			showJumpDialog();
		}
	}

	public boolean onMenuItemSelected(int featureId) {
		switch (featureId) {
		case R.id.menu_item_jump:
			showJumpDialog();
			break;
		case R.id.download_juz:
			Intent downloadIntent = new Intent(activity.getApplicationContext(),DownloadMainActivity.class);
			activity.startActivity(downloadIntent);
			break;
		case R.id.menu_item_settings:
			// From CurlActivity, settings are not opened directly. The activity finishes with
			// openSettings=true, and the caller's onActivityResult request code 4 then starts
			// SettingsActivity.
			if (activity instanceof CurlActivity) {
				Intent data = new Intent();
				data.putExtra("openSettings", true);
				activity.setResult(Activity.RESULT_OK, data);
				activity.finish();
			} else {
				startSettingsActivity();
			}
			break;
		case R.id.menu_item_help:
			Intent helpIntent = new Intent(activity.getApplicationContext(),HelpActivity.class);
			activity.startActivity(helpIntent);
			break;
		case R.id.menu_item_about_us:
			Intent aboutIntent = new Intent(activity.getApplicationContext(),AboutUsActivity.class);
			activity.startActivity(aboutIntent);
			break;
		default:
			break;
		}
		// Returns true for every id, including ones not handled.
		return true;
	}

	public boolean onMenuItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_item_jump:
			showJumpDialog();
			break;
		case R.id.menu_item_settings:
			startSettingsActivity();
			break;
		case R.id.menu_item_help:
			Intent helpIntent = new Intent(activity.getApplicationContext(),
					HelpActivity.class);
			activity.startActivity(helpIntent);
			break;
		case R.id.menu_item_about_us:
			Intent aboutIntent = new Intent(activity.getApplicationContext(),
					AboutUsActivity.class);
			activity.startActivity(aboutIntent);
			break;
		case R.id.menu_item_bookmarks:
			Intent bookmarksIntent = new Intent(activity.getApplicationContext(),
					BookmarksActivity.class);
			// Request code 3 matches the bookmarks branch of onActivityResult, which jumps to the
			// returned page.
			activity.startActivityForResult(bookmarksIntent,3);
			break;
		default:
			break;
		}
		return true;
	}

	private void startSettingsActivity() {
		Intent settingsIntent = new Intent(activity.getApplicationContext(),
				SettingsActivity.class);
		// Opened for result with request code 2.
		activity.startActivityForResult(settingsIntent, 2);
	}

	private final ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mService = new Messenger(service);
			// mIsBound is set only here, so onDestroy skips unbinding when the connection never
			// completed.
			mIsBound = true;
			if (pendingMessage != null) {
				try {
					mService.send(pendingMessage);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				pendingMessage = null;
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// mIsBound stays true, so onDestroy still unbinds but skips the remove-binding
			// message.
			mService = null;
		}
	};

	protected void onDestroy() {
		if (mIsBound) {
			// If we have received the service, and hence registered with it,
			// then now is the time to unregister.
			if (mService != null) {
				try {
					Message msg = Message.obtain(null, DownloadImgService.CLIENT_REMOVE_BINDING);
					msg.replyTo = mMessenger;
					mService.send(msg);
				} catch (RemoteException e) {
					// There is nothing special we need to do if the service has
					// crashed.
					e.printStackTrace();
				}
			}
			// Detach our existing connection.
			activity.unbindService(mConnection);
			mIsBound = false;
		}
	}

	private void showJumpDialog() {
		// The dialog gets this listener, presumably to call back into it for the chosen page.
		Dialog jumpDialog = new QuranJumpDialog3(activity, this);
		jumpDialog.setOwnerActivity(activity);
		jumpDialog.show();
	}

	public JumpListener getJumpListener() {
		return jumpListener;
	}

	public void setJumpListener(JumpListener jumpListener) {
		this.jumpListener = jumpListener;
	}
}
