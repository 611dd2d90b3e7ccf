/*
 * Plays recitation audio for a mushaf page one ayah file at a time while highlighting each ayah's
 * rectangles, and keeps those rectangles in the SQLite table block_ayah. playMurottal either
 * pauses or resumes an existing player for the same page, or calls loadMurottal, which builds the
 * page's ordered file list. Each file goes through loadBlock, which draws stored blocks or first
 * fetches and decodes the page's block JSON, and then through playMurottalWithBlock, whose
 * completion listener takes the next file. The fields page, ayahNumber, iterator and mplayer carry
 * the state between the download and completion callbacks. setViewFlips and setPanelControl must
 * be called before playback starts, because viewFlips and the panel's widgets are used without
 * null checks.
 */
package com.belbezo.android.alqurancordoba.manager;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belbezo.android.alqurancordoba.R;
import com.belbezo.android.alqurancordoba.business.sql.impl.AyahBlockImpl;
import com.belbezo.android.alqurancordoba.common.ApplicationConstants;
import com.belbezo.android.alqurancordoba.common.QuranInfo;
import com.belbezo.android.alqurancordoba.utils.QuranSettings;
import com.belbezo.android.alqurancordoba.utils.QuranUtils;
import com.belbezo.android.alqurancordoba.view.iface.InterfaceQuranReader;
import com.fenvibex.android.log.Logger;
import com.fenvibex.android.sql.SqliteHelper;
import com.fenvibex.android.webadapter.manager.DownloadManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TajwitManagerImpl extends SqliteHelper {

	/**
	 * Each row holds one highlight rectangle, keyed by page, optional surah, ayah and block index,
	 * together with a viewport width and height.
	 */
	private static final String TABLE_NAME = "block_ayah";
	
	/**
	 * Page whose audio was last loaded. It is set only once a first ayah file is found, and it is
	 * compared with the requested page to choose between resuming and restarting.
	 */
	private int page;
	private View panelControl;
	private ImageView butControl;
	private TextView labelControl;
	private Context context;
	private MediaPlayer mplayer;
	/**
	 * Ayah to resume from when loadMurottal is called again for the same page; it follows
	 * ayahNumber as each file starts.
	 */
	private int currentAyahNumberPlaying = 0;
	/**
	 * Ayah whose blocks loadBlock looks up next. playMurottalWithBlock increments it after the
	 * lookup, so it runs one ahead of the file being played.
	 */
	private int ayahNumber = 0;
	/**
	 * Remaining audio file names of the current page or surah; the completion listener pulls the
	 * next one from here.
	 */
	private Iterator<String> iterator;
	/**
	 * Stays true until the player reports that it is prepared, and is set back to true whenever
	 * playback restarts or ends.
	 */
	private boolean preparing = true;
	private boolean triggerStop = false;
	/**
	 * Set when the user pauses, so that a file prepared afterwards is paused instead of shown as
	 * playing.
	 */
	private boolean triggerPause = false;
	/**
	 * Zero means the current multi-surah page has not started yet; otherwise it marks that the
	 * first surah was taken and that later calls move on through surahIterator.
	 */
	private int prevSurahPlaying = 0;
	private List<Integer> listSurahPage = new ArrayList<Integer>();
	/**
	 * Stays null on single-surah pages, which makes the block query skip the surah filter.
	 */
	private Integer surahNumber = null;
	private Iterator<Integer> surahIterator;
	private InterfaceQuranReader viewFlips;
	
	private static final String SESSION_TAG = "session";
	private static final String DATA_TAG = "data";
	private static final String AYAH_TAG = "ayah";
	private static final String BLOCK_TAG = "block";
	private static final String LEFT_TAG = "left";
	private static final String TOP_TAG = "top";
	private static final String WIDTH_TAG = "width";
	private static final String HEIGHT_TAG = "height";
	private static final String VIEWPORT_WIDTH_TAG = "viewportWidth";
	private static final String VIEWPORT_HEIGHT_TAG = "viewportHeight";
	private static final String SURAH_TAG = "surah";
	
	/**
	 * Shared by all instances and refilled on every colums() call; the puts overwrite the same
	 * keys, so the map keeps ten entries.
	 */
	private static Map<String, String> COLUMNS = new HashMap<String, String>();

	public TajwitManagerImpl(Context context) {
		super(context, "cordobatablet.db", 2);
		this.context = context;
	}
	
	/**
	 * Finds the folder for the chosen reciter: each entry of R.array.murottal is "folder;url", and
	 * the folder whose url matches the current setting, ignoring case, is returned. If several
	 * entries match, the last one wins; if none match, the empty string is returned and audio
	 * lands directly in the murottal directory. The folder is created when missing, and every
	 * entry must contain a ';'.
	 */
	public String getMurottalVersion(){
		String dirPath = "";
		ArrayAdapter<CharSequence> resourceArrayMurottal = ArrayAdapter.createFromResource(
				context, R.array.murottal,
				R.layout.sherlock_spinner_item);
		for (int i=0;i<resourceArrayMurottal.getCount();i++){
			String[] arrStr = resourceArrayMurottal.getItem(i).toString().split(";");
			if (arrStr[1].equalsIgnoreCase(QuranSettings.instance.getMurottalUrl())){
				dirPath = arrStr[0];
			}
		}
		File dir = new File(QuranUtils.getMurottalDirectory() + "/" + dirPath);
		if (!dir.exists()){
			dir.mkdirs();
		}
		return dirPath;
	}
	
	/**
	 * On a page holding several surahs, each call queues only one surah's files. The first call
	 * takes the page's first surah and resumes from currentAyahNumberPlaying if the page is
	 * unchanged; each later call on the same page takes the next surah from ayah 1. For example,
	 * with surahs 3 and 4 on one page, successive calls play 3, then 4, then 3 again.
	 */
	public void loadMurottal(int page){
		surahNumber = null;
		List<String> listAyah = new ArrayList<String>();
		Logger.log("QuranInfo.isPageMoreThanOneSurah("+page+")=>"+QuranInfo.isPageMoreThanOneSurah(page));
		
		if (QuranInfo.isPageMoreThanOneSurah(page)){
			// Moving to another page forgets which surah was playing, so the first-surah branch
			// runs.
			if (this.page!=page){
				prevSurahPlaying = 0;
			}
			Logger.log(this,"page contains more than one surah");
			if (prevSurahPlaying==0){
				prevSurahPlaying = QuranInfo.getSuraNumberFromPage(page);
				surahNumber = QuranInfo.getSuraNumberFromPage(page);
				listAyah = QuranUtils.getListAyahFromPageAndSurah(page, surahNumber);
				listSurahPage = QuranInfo.getListSurahFromPage(page);
				// the first surah plays now; each later call takes the page's next surah
				surahIterator = listSurahPage.listIterator(1);
				// On the same page it continues at the remembered ayah; on a new page it starts at
				// that page's first ayah.
				if (this.page==page){
					ayahNumber = currentAyahNumberPlaying;
				}else{
					ayahNumber = QuranInfo.getFirstAyahFromPage(page);
					currentAyahNumberPlaying = ayahNumber;
				}
			}else{
				if (surahIterator.hasNext()){
					int surah = surahIterator.next();
					listAyah = QuranUtils.getListAyahFromPageAndSurah(page, surah);
					surahNumber = surah;
					// Every surah after the page's first one begins on this page, so it starts at
					// ayah 1.
					ayahNumber = 1;
					currentAyahNumberPlaying = ayahNumber;
					
					for (Integer surahOnPage : listSurahPage)
					{
						Logger.log(this,"surah number on this page =>" + surahOnPage);
					}
				}else{
					// After the page's last surah, the marker is reset so the recursive call
					// takes the first-surah branch above, which does not recurse; the recursion
					// goes only one level deep.
					prevSurahPlaying = 0;
					loadMurottal(page);
					return;
				}
			}
			
		}else{
			listAyah = QuranUtils.getListAyahFromPage(page);
			
			if (this.page==page){
				ayahNumber = currentAyahNumberPlaying;
			}else{
				ayahNumber = QuranInfo.getFirstAyahFromPage(page);
				currentAyahNumberPlaying = ayahNumber;
			}
		}

		// The player is reused across files and is created only when missing, for example after a
		// failed download or the end of a page cleared it.
		if (mplayer==null){
			mplayer = new MediaPlayer();
		}
		
		viewFlips.setPlayingMurottal(true);
		
		if (listAyah!=null && listAyah.size()>0){
			iterator = listAyah.iterator();
			if (iterator.hasNext()){
				final String url = iterator.next();
				final String filePath = QuranUtils.getMurottalDirectory() + "/" + getMurottalVersion() + "/" + url;
				final File fileMurottal = new File(filePath);
				// page is recorded only here, so a page with no files keeps the previous value.
				this.page = page;
				Logger.log(this,"fileMurottal.exists() =>" + fileMurottal.exists());
				// A cached file is used at once; otherwise it is downloaded raw to the same path,
				// and loadBlock runs from the completion callback.
				if (fileMurottal.exists()){
					loadBlock(filePath);
				}else{
					final ProgressBar progressbar = (ProgressBar) panelControl.findViewById(R.id.downloadProgressBar);
					
					final DownloadManager downloadManager = new DownloadManager();
					
					final Runnable runnable = new Runnable() {
						@Override
						public void run() {
							if (downloadManager.isSuccess()){
								loadBlock(filePath);
							}else{
								// A failed download drops the player reference and restores the
								// play icon, so the next press reloads from scratch.
								Toast.makeText(context, "Failed to Load Block no Internet Connection!", Toast.LENGTH_LONG).show();
								mplayer = null;
								preparing = true;
								viewFlips.setPlayingMurottal(false);
								if (QuranSettings.instance.isRepeatMurottal()){
									butControl.setImageResource(R.drawable.play_repeat_icon);
								}else{
									butControl.setImageResource(R.drawable.play_icon);
								}
							}
						}
					};
					
					downloadManager.setOnDowbloadProgress(new DownloadManager.DownloadListeners() {
						@Override
						public void onDownloadProgress(Long currentDownload) {
							// The progress arrives as a Long and is narrowed to int for the bar.
							progressbar.setProgress(currentDownload.intValue());
						}
					});
					
					downloadManager.setOnDowbloadComplete(runnable);
					downloadManager.setType("raw");
					downloadManager.setFilename(filePath);
					downloadManager.download(QuranSettings.instance.getMurottalUrl() + url);
					
					labelControl.setText("Downloading Murottal");
				}
			}
		}

		for (String ayah : listAyah)
		{
			Logger.log(this,"murottal ayah name =>" + ayah);
		}
	}
	
	/**
	 * Returns null, never an empty list, when no rows match; callers test for null.
	 */
	public List<AyahBlockImpl> findBlockByPageAndAyah(int page, int ayah){
		List<AyahBlockImpl> listBlock = queryHelper(allColums(), "page = " + page + " and ayah=" + ayah, null);
		if (listBlock==null || listBlock.isEmpty()){
			listBlock = null;
		}
		return listBlock;
	}
	
	/**
	 * A null surah leaves the query unfiltered by surah, so on single-surah pages blocks match by
	 * page and ayah alone; no match gives null.
	 */
	public List<AyahBlockImpl> findBlockByPageSurahAyah(int page, Integer surah, int ayah){
		String filter = "page = " + page + " and ayah=" + ayah;
		if (surah!=null){
			filter += " and surah=" + surah;
		}
		Logger.log(this, "QUERY=>" + filter);
		List<AyahBlockImpl> listBlock = queryHelper(allColums(), filter, null);
		if (listBlock==null || listBlock.isEmpty()){
			listBlock = null;
		}
		return listBlock;
	}
	
	/**
	 * Exports the stored blocks of pages 1 to 604 to "<page>.json" in the murottal directory, in
	 * the session/data form that decode reads, with single-quoted values that org.json's lenient
	 * parser accepts. The surah is not written. Each file is overwritten, and an IO failure on one
	 * page is logged while the loop goes on.
	 */
	public void generateBlock(){
		for (int i=1;i<=604;i++){
			List<AyahBlockImpl> listBlock = queryHelper(allColums(), "page='" + i + "'", null);
			try {
				File dir = new File(QuranUtils.getMurottalDirectory());
				if (!dir.exists()){
					dir.mkdirs();
				}
				StringBuffer sb = new StringBuffer();
				String filename = QuranUtils.getMurottalDirectory()+"/"+i+".json";
				FileWriter f = new FileWriter(filename, false);
				sb.append("{session:'true', data:[\r\n");
				for (int j=0;j<listBlock.size();j++){
					AyahBlockImpl block = listBlock.get(j);
					Logger.log("block.getAyah()=>" + block.getAyah());
					// Every entry but the last ends with a comma, so the array stays well formed.
					if (j < listBlock.size() -1)
					{
						sb.append("        {ayah:'" + block.getAyah() + "', block:'"+block.getBlock()+"', left:'"+block.getLeft()+"', top:'"+block.getTop()+"', width:'"+block.getWidth()+"', height:'"+block.getHeight()+"', viewportWidth:'"+block.getViewportWidth()+"', viewportHeight:'"+block.getViewportHeight()+"'},\r\n");
					}else
					{
						sb.append("        {ayah:'" + block.getAyah() + "', block:'"+block.getBlock()+"', left:'"+block.getLeft()+"', top:'"+block.getTop()+"', width:'"+block.getWidth()+"', height:'"+block.getHeight()+"', viewportWidth:'"+block.getViewportWidth()+"', viewportHeight:'"+block.getViewportHeight()+"'}\r\n");
					}
				}
				sb.append("    ]\r\n}\r\n");
				f.write(sb.toString());
				f.flush();
				f.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	// parses the downloaded block list of the given page and stores every block
	protected boolean decode(String json, int page){
		int ayah = 0;
		int block = 0;
		float left = 0;
		float top = 0;
		float width = 0;
		float height = 0;
		int viewportWidth = 0;
		int viewportHeight = 0;
		boolean success = false;
		try{
			// Every row takes its page from the page given, not from the JSON, so it must be the
			// page the text was downloaded for. A value may be a number or a numeric string, the
			// form generateBlock writes, because getInt converts both. A missing or null surah
			// leaves the row without one. If parsing fails part way, rows saved before the bad
			// entry stay in the table.
			JSONObject jObject = new JSONObject(json);
			// When session is false nothing is stored, yet true is still returned.
			boolean session = jObject.getBoolean(SESSION_TAG);
			if (session){
				JSONArray jArray = jObject.getJSONArray(DATA_TAG);
				for(int i=0; i < jArray.length(); i++) {
					JSONObject c = jArray.getJSONObject(i);
					ayah = c.getInt(AYAH_TAG);
					block = c.getInt(BLOCK_TAG);
					// Coordinates are read as integers and widened to float for the block object.
					left = c.getInt(LEFT_TAG);
					top = c.getInt(TOP_TAG);
					width = c.getInt(WIDTH_TAG);
					height = c.getInt(HEIGHT_TAG);
					viewportWidth = c.getInt(VIEWPORT_WIDTH_TAG);
					viewportHeight = c.getInt(VIEWPORT_HEIGHT_TAG);
					AyahBlockImpl impl = new AyahBlockImpl(page,ayah, block, left, top, width, height, viewportWidth, viewportHeight);
					if (!c.isNull(SURAH_TAG))
					{
						Logger.log(this, "c.getInt(SURAH_TAG)=>" + c.getInt(SURAH_TAG));
						Integer surahNumber = c.getInt(SURAH_TAG);
						impl.setSurah(surahNumber);
					}
					this.saveEntity(impl);
				}				
			}
			success = true;
		}catch (JSONException e) {
			e.printStackTrace();
			success = false;
		}
		return success;
	}
	
	/**
	 * Returns false only when session is true and data has at least one entry; malformed text, a
	 * false session or an empty array all count as empty.
	 */
	protected boolean contentIsEmpty(String json){
		try{
			JSONObject jObject = new JSONObject(json);
			boolean session = jObject.getBoolean(SESSION_TAG);
			if (session){
				JSONArray jArray = jObject.getJSONArray(DATA_TAG);
				if (jArray.length() > 0)
				{
					return false;
				}
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}
		return true;
	}
	
	protected void clearBlock(){
		viewFlips.getDrawingTool().clearBlock();
	}
	
	/**
	 * Highlights the blocks of page, surahNumber and ayahNumber, then plays filepath. Matching
	 * rows are drawn; if the page has rows but none for this ayah, the audio plays without a
	 * highlight; if the page has no rows at all, its JSON is fetched from BLOCK_SERVER first.
	 */
	protected void loadBlock(final String filepath){
		List<AyahBlockImpl> listBlock = findBlockByPageSurahAyah(page, surahNumber, ayahNumber);
		boolean pageStored = !queryHelper(allColums(), "page = ?", new String[] { "" + page }).isEmpty();
		close();
		
		if (listBlock!=null){
			viewFlips.getDrawingTool().drawBlock(listBlock);
			playMurottalWithBlock(filepath);
		}else if (pageStored){
			// the page's blocks are stored but none for this ayah: it plays without a highlight
			playMurottalWithBlock(filepath);
		}else{
			final DownloadManager downloadManager = new DownloadManager();
			// Copied so that decoding stores rows under the page the request was made for, even if
			// page changes before the callback runs.
			final int blockPage = page;
			
			final Runnable runnable = new Runnable() {
				@Override
				public void run() {
					Logger.log("loadBlock => " + downloadManager.isSuccess());
					// After decoding, loadBlock runs again so the rows just saved are read back
					// through the same query. Empty or undecodable content or a failed download
					// still plays the audio, just without highlighted blocks.
					if (downloadManager.isSuccess()){
						if (!contentIsEmpty(downloadManager.getResultString())
								&& TajwitManagerImpl.this.decode(downloadManager.getResultString(), blockPage)){
							Logger.log("downloadManager.getResultString() => " + downloadManager.getResultString());
							loadBlock(filepath);
						}else{
							playMurottalWithBlock(filepath);
						}
					}else{
						Toast.makeText(context, "Failed to Load Block no Internet Connection!", Toast.LENGTH_LONG).show();
						playMurottalWithBlock(filepath);
					}
				}
			};
			
			downloadManager.setOnDowbloadComplete(runnable);
			downloadManager.setType("string");
			// For example, page 12 requests BLOCK_SERVER followed by "12.json".
			downloadManager.download(ApplicationConstants.BLOCK_SERVER + page + ".json");
			labelControl.setText("Downloading Murottal");
		}
	}
	
	/**
	 * Toggles the player when it already holds the page the viewer shows; otherwise it loads that
	 * page. The button and label are looked up lazily here, and loadMurottal and the callbacks
	 * rely on them, so playback must begin through one of the playMurottal methods.
	 */
	public void playMurottal(){
		Logger.log(this, "preparing =>" + preparing);
		
		if (butControl==null){
			butControl = (ImageView) panelControl.findViewById(R.id.button_murottal_control);
		}
		if (labelControl==null){
			labelControl = (TextView) panelControl.findViewById(R.id.murottal_status_label);
		}
		if (mplayer!=null && page == viewFlips.getCurrentPage()){
			if (mplayer.isPlaying()){
				mplayer.pause();
				// Recorded so that a file whose preparation completes later stays paused.
				triggerPause = true;
				viewFlips.setPlayingMurottal(false);
				if (QuranSettings.instance.isRepeatMurottal()){
					butControl.setImageResource(R.drawable.play_repeat_icon);
				}else{
					butControl.setImageResource(R.drawable.play_icon);
				}
				labelControl.setText("Murottal Pause");
			}else{
				mplayer.start();
				triggerPause = false;
				viewFlips.setPlayingMurottal(true);
				if (QuranSettings.instance.isRepeatMurottal()){
					butControl.setImageResource(R.drawable.pause_repeat_icon);
				}else{
					butControl.setImageResource(R.drawable.pause_icon);
				}
				labelControl.setText("Playing Murottal");
			}
		}else{
			Logger.log("viewFlips.getCurrentPage()=>" + viewFlips);
			loadMurottal(viewFlips.getCurrentPage());
			triggerPause = false;
			preparing = true;
			labelControl.setText("Preparing Murottal");
		}
	}
	
	/**
	 * Same as playMurottal(), but for a given page, which is compared against the last loaded page
	 * instead of the viewer's current page.
	 */
	public void playMurottal(int page){
		Logger.log(this, "preparing =>" + preparing);
		if (butControl==null){
			butControl = (ImageView) panelControl.findViewById(R.id.button_murottal_control);
		}
		if (labelControl==null){
			labelControl = (TextView) panelControl.findViewById(R.id.murottal_status_label);
		}
		if (mplayer!=null && this.page == page){
			if (mplayer.isPlaying()){
				mplayer.pause();
				triggerPause = true;
				viewFlips.setPlayingMurottal(false);
				if (QuranSettings.instance.isRepeatMurottal()){
					butControl.setImageResource(R.drawable.play_repeat_icon);
				}else{
					butControl.setImageResource(R.drawable.play_icon);
				}
				labelControl.setText("Murottal Pause");
			}else{
				mplayer.start();
				triggerPause = false;
				viewFlips.setPlayingMurottal(true);
				if (QuranSettings.instance.isRepeatMurottal()){
					butControl.setImageResource(R.drawable.pause_repeat_icon);
				}else{
					butControl.setImageResource(R.drawable.pause_icon);
				}
				labelControl.setText("Playing Murottal");
			}
		}else{
			loadMurottal(page);
			triggerPause = false;
			preparing = true;
			labelControl.setText("Preparing Murottal");
		}
	}
	
	/**
	 * Releases the player only while it is playing, so a paused player is kept. triggerStop makes
	 * any later playMurottalWithBlock call, such as one from a pending download callback, return
	 * without playing.
	 */
	public void stopMurottal(){
		if (mplayer!=null && mplayer.isPlaying()){
			mplayer.stop();
			mplayer.release();
			mplayer = null;
		}
		triggerStop = true;
	}
	
	protected void playMurottalWithBlock(final String filepath){
		if (triggerStop){
			Logger.log(this, "trigger stop");
		}else{
			// ayahNumber moves to the following ayah after loadBlock has used it, so the next
			// loadBlock highlights the next file's ayah. For example, blocks are drawn for ayah 5,
			// then ayahNumber becomes 6 while ayah 5 plays.
			ayahNumber++;
			currentAyahNumberPlaying = ayahNumber;
			
			mplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// The next file is handled like loadMurottal's first file: it plays if cached,
					// otherwise it is downloaded first.
					if (iterator.hasNext()){
						final String url = iterator.next();
						final String filePath = QuranUtils.getMurottalDirectory() + "/" + getMurottalVersion() + "/" + url;
						File fileMurottal = new File(filePath);
						if (fileMurottal.exists()){
							loadBlock(filePath);
						}else{
							
							final ProgressBar progressbar = (ProgressBar) panelControl.findViewById(R.id.downloadProgressBar);
							
							final DownloadManager downloadManager = new DownloadManager();
							
							final Runnable runnable = new Runnable() {
								@Override
								public void run() {
									if (downloadManager.isSuccess()){
										loadBlock(filePath);
									}else{
										Toast.makeText(context, "Failed to Load Block no Internet Connection!", Toast.LENGTH_LONG).show();
										mplayer = null;
										preparing = true;
										viewFlips.setPlayingMurottal(false);
										if (QuranSettings.instance.isRepeatMurottal()){
											butControl.setImageResource(R.drawable.play_repeat_icon);
										}else{
											butControl.setImageResource(R.drawable.play_icon);
										}
									}
								}
							};
							
							downloadManager.setOnDowbloadProgress(new DownloadManager.DownloadListeners() {
								@Override
								public void onDownloadProgress(Long currentDownload) {
									progressbar.setProgress(currentDownload.intValue());
								}
							});
							
							downloadManager.setOnDowbloadComplete(runnable);
							downloadManager.setType("raw");
							downloadManager.setFilename(filePath);
							downloadManager.download(QuranSettings.instance.getMurottalUrl() + url);
							
							labelControl.setText("Downloading Murottal");
						}
					}else{
						// At the end of the queue, repeat mode rewinds to the page's first ayah.
						// Since page is unchanged, loadMurottal resumes from that ayah, and on a
						// multi-surah page it moves on to the next surah instead.
						if (QuranSettings.instance.isRepeatMurottal()){
							currentAyahNumberPlaying = QuranInfo.getFirstAyahFromPage(page);
							loadMurottal(page);
						}else{
							// Without repeat, the player reference is dropped so the next press
							// calls loadMurottal, and the highlights are cleared.
							mplayer = null;
							currentAyahNumberPlaying = QuranInfo.getFirstAyahFromPage(page);
							clearBlock();
							preparing = true;
							viewFlips.setPlayingMurottal(false);
							if (QuranSettings.instance.isRepeatMurottal()){
								butControl.setImageResource(R.drawable.play_repeat_icon);
							}else{
								butControl.setImageResource(R.drawable.play_icon);
							}
							labelControl.setText("Murottal Stop");
						}
					}
				}
			});
			
			// reset returns the reused player to the idle state, which setDataSource requires
			// after a previous file.
			mplayer.reset();
			try {
				FileInputStream fileIS = new FileInputStream(filepath);
				mplayer.setDataSource(fileIS.getFD());
				// prepare() blocks until the file is ready, so start() can follow directly.
				mplayer.prepare();
				
				mplayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						preparing = false;
						if (triggerPause){
							mplayer.pause();
							if (QuranSettings.instance.isRepeatMurottal()){
								butControl.setImageResource(R.drawable.play_repeat_icon);
							}else{
								butControl.setImageResource(R.drawable.play_icon);
							}
						}else{
							if (QuranSettings.instance.isRepeatMurottal()){
								butControl.setImageResource(R.drawable.pause_repeat_icon);
							}else{
								butControl.setImageResource(R.drawable.pause_icon);
							}
							labelControl.setText("Playing Murottal");
						}
						Logger.log(this, "mplayer prepared!");
					}
				});
				mplayer.start();
				
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public MediaPlayer getMplayer() {
		return mplayer;
	}

	public void setMplayer(MediaPlayer mplayer) {
		this.mplayer = mplayer;
	}

	@Override
	public String tableName() {
		return TABLE_NAME;
	}

	@Override
	public Map<String, String> colums() {
		// surah is the only nullable column, because block JSON may omit it.
		COLUMNS.put("page", "INTEGER NOT NULL");
		COLUMNS.put("surah", "INTEGER NULL");
		COLUMNS.put("ayah", "INTEGER NOT NULL");
		COLUMNS.put("block", "INTEGER NOT NULL");
		COLUMNS.put("left", "INTEGER NOT NULL");
		COLUMNS.put("top", "INTEGER NOT NULL");
		COLUMNS.put("width", "INTEGER NOT NULL");
		COLUMNS.put("height", "INTEGER NOT NULL");
		COLUMNS.put("viewportWidth", "INTEGER NOT NULL");
		COLUMNS.put("viewportHeight", "INTEGER NOT NULL");
		return COLUMNS;
	}

	@Override
	public Object cursorToImpl(Cursor cursor) {
		AyahBlockImpl impl = new AyahBlockImpl();
		// Column 0 is read as the id; every other column is found by name.
		impl.setId(cursor.getLong(0));
		impl.setPage(cursor.getInt(cursor.getColumnIndex("page")));
		impl.setAyah(cursor.getInt(cursor.getColumnIndex("ayah")));
		impl.setSurah(cursor.getInt(cursor.getColumnIndex("surah")));
		impl.setBlock(cursor.getInt(cursor.getColumnIndex("block")));
		impl.setLeft(cursor.getInt(cursor.getColumnIndex("left")));
		impl.setTop(cursor.getInt(cursor.getColumnIndex("top")));
		impl.setWidth(cursor.getInt(cursor.getColumnIndex("width")));
		impl.setHeight(cursor.getInt(cursor.getColumnIndex("height")));
		impl.setViewportHeight(cursor.getInt(cursor.getColumnIndex("viewportHeight")));
		impl.setViewportWidth(cursor.getInt(cursor.getColumnIndex("viewportWidth")));
		return impl;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}
	
	public boolean isPlaying(){
		// False when no player exists, as after a stop or at the end of a page without repeat.
		return mplayer==null?false:mplayer.isPlaying();
	}

	public View getPanelControl() {
		return panelControl;
	}

	public void setPanelControl(View panelControl) {
		this.panelControl = panelControl;
	}

	public boolean isPreparing() {
		return preparing;
	}

	public void setPreparing(boolean preparing) {
		this.preparing = preparing;
	}

	public InterfaceQuranReader getViewFlips() {
		return viewFlips;
	}

	public void setViewFlips(InterfaceQuranReader viewFlips) {
		this.viewFlips = viewFlips;
	}

}
