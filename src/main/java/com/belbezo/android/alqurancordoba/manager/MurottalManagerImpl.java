/*
 * Plays recitation audio for a Quran page one ayah at a time and highlights each ayah's area on
 * the reader view while it plays. playMurottal drives a state machine of stop, prepare, play and
 * pause. A start builds the page's ayah list, and loadMurottal then takes the next ayah, finds or
 * downloads its highlight blocks into block_ayah, and plays the local audio or downloads it first.
 * Each completion calls loadMurottal again, so the shared iterator, listBlock and state fields
 * carry playback on until the list ends or stopMurottal runs. setQuranReaderView must be called
 * before playing, because the view is used without a null check.
 */
package com.belbezo.android.alqurancordoba.manager;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.ArrayAdapter;

import com.belbezo.android.alqurancordoba.R;
import com.belbezo.android.alqurancordoba.business.sql.impl.AyahBlockImpl;
import com.belbezo.android.alqurancordoba.business.sql.impl.AyahImpl;
import com.belbezo.android.alqurancordoba.common.ApplicationConstants;
import com.belbezo.android.alqurancordoba.common.QuranInfo;
import com.belbezo.android.alqurancordoba.utils.QuranSettings;
import com.belbezo.android.alqurancordoba.utils.QuranUtils;
import com.belbezo.android.alqurancordoba.view.iface.InterfaceQuranReader;
import com.fenvibex.android.log.Logger;
import com.fenvibex.android.manager.Sqlite2Manager;
import com.fenvibex.android.webadapter.manager.DownloadManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MurottalManagerImpl extends Sqlite2Manager {

	private MediaPlayer mplayer;
	private String state = STOP;
	private List<AyahBlockImpl> listBlock;
	private MurottalListener murottalListener;
	private InterfaceQuranReader quranReaderView;
	/**
	 * Page of the current run. A call for any other page forces STOP, so the new page starts
	 * fresh.
	 */
	private int page = 0;
	/**
	 * Set by stopMurottal and cleared on each start or resume. While it is set, finished downloads
	 * play nothing and download progress is not reported.
	 */
	private boolean triggerPause = false;
	/**
	 * True once any ayah of the current run has played; it decides whether repeat restarts the
	 * page.
	 */
	private boolean ayahPlayed = false;
	private Iterator<AyahImpl> iterator ;
	private Context context;
	/**
	 * Optional point. When both coordinates are non-null, only ayahs whose blocks contain the
	 * point are played.
	 */
	private Float x;
	private Float y;
	private static Map<String, String> COLUMNS = new HashMap<String, String>();
	private static final String TABLE_NAME = "block_ayah";
	private static final String PREPARE = "prepare";
	private static final String PLAY = "play";
	private static final String PAUSE = "pause";
	private static final String STOP = "stop";
	private static final String SURAH_TAG = "surah";
	private static final String BLOCK_TAG = "block";
	private static final String AYAH_TAG = "ayah";
	private static final String LEFT_TAG = "left";
	private static final String TOP_TAG = "top";
	private static final String WIDTH_TAG = "width";
	private static final String HEIGHT_TAG = "height";
	private static final String VIEWPORT_WIDTH_TAG = "viewportWidth";
	private static final String VIEWPORT_HEIGHT_TAG = "viewportHeight";
	private static final String SESSION_TAG = "session";
	private static final String DATA_TAG = "data";

	public MurottalManagerImpl(Context context) {
		super(context, "cordobatablet.db", 2, AyahBlockImpl.class);
		this.context = context;
	}


	public String getMurottalVersion() {
		String dirPath = "";
		// Each resource item is a "dir;url" pair, and every item needs a ';' or split leaves no
		// second element. The last item whose url matches the configured murottal URL, ignoring
		// case, gives the folder; with no match the folder is empty and the audio root itself is
		// used.
		ArrayAdapter<CharSequence> resourceArrayMurottal = ArrayAdapter.createFromResource(context, R.array.murottal, R.layout.sherlock_spinner_item);
		for (int i = 0; i < resourceArrayMurottal .getCount(); i++) {
			String[] arrStr = resourceArrayMurottal.getItem(i).toString().split(";");
			if (arrStr[1].equalsIgnoreCase(QuranSettings.instance.getMurottalUrl())) {
				dirPath = arrStr[0];
			}
		}
		// The folder is created here so that it exists before a download writes into it.
		File dir = new File(QuranUtils.getMurottalDirectory() + "/" + dirPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dirPath;
	}

	public void playSingleAyahByPoint(int page, float x, float y) {
		
	}
	
	public void playMurottal(int page) {
		playMurottal(page, null, null);
	}

	/**
	 * Repeated calls on the same page toggle playback: stopped starts, playing pauses, paused
	 * resumes, and a call while preparing stops. For example, on page 5 the first call starts, the
	 * second pauses and the third resumes, while a call for page 6 at any point restarts there.
	 */
	public void playMurottal(int page, Float x, Float y) {
		this.x = x;
		this.y = y;
		if (this.page != page) {
			this.page = page;
			state = STOP;
		}
		if (state.equals(STOP)) {
			triggerPause = false;
			ayahPlayed = false;
			state = PREPARE;
			startMurottal(page);
		} else if (state.equals(PLAY)) {
			state = PAUSE;
			pauseMurottal();
			quranReaderView.getDrawingTool().clearBlock();
		} else if (state.equals(PAUSE)) {
			triggerPause = false;
			state = PLAY;
			resumeMurottal(page);
			quranReaderView.getDrawingTool().drawBlock(listBlock);
		} else if (state.equals(PREPARE)) {
			// stopMurottal reports onStop itself and leaves state at STOP, so none of the
			// callbacks below fire.
			stopMurottal();
		}
		if (murottalListener != null) {
			if (state.equals(PREPARE)) {
				murottalListener.onPrepare();
			} else if (state.equals(PAUSE)) {
				murottalListener.onPause();
			} else if (state.equals(PLAY)) {
				murottalListener.onPlay();
			}
		}
	}

	private void startMurottal(int page) {

		prepareListMurottal(page);
	}

	private void pauseMurottal() {
		mplayer.pause();
	}

	private void resumeMurottal(int page) {
		mplayer.start();
	}

	/**
	 * Collects every ayah of every surah on the page in order, then resets the shared iterator and
	 * starts the chain with the first ayah.
	 */
	private void prepareListMurottal(int page) {
		Logger.log("murottal page=>" + page);
		NumberFormat nf = NumberFormat.getInstance(Locale.US);
		// The surah and ayah are padded to three ASCII digits, so surah 2 ayah 5 gives "002005" plus
		// the extension.
		nf.setMinimumIntegerDigits(3);
		List<Integer> listSurahNumber = QuranInfo.getListSurahFromPage(page);
		Logger.log("murottal result=>" + listSurahNumber.size());
		List<AyahImpl> listAyahImpl = new ArrayList<AyahImpl>();
		for (Integer surahNumber : listSurahNumber) {
			List<Integer> listAyah = QuranUtils.findAyahFromPageAndSurah(page, surahNumber);
			String surahStr = nf.format(surahNumber);
			for (Integer ayahNumber : listAyah) {
				String ayahStr = nf.format(ayahNumber);
				// ayahName is built here only for the log; loadMurottal builds it again from each
				// AyahImpl.
				String ayahName = surahStr + ayahStr + QuranUtils.MUROTTAL_FILE_EXT;
				Logger.log("murottal ayah name =>" + ayahName);
				listAyahImpl.add(new AyahImpl(page, surahNumber, ayahNumber));
			}
		}
		iterator = listAyahImpl.iterator();
		loadMurottal();
	}

	private void loadMurottal() {
		// stopMurottal releases the player and sets it to null, so a run after a stop creates a
		// new player.
		if (mplayer == null) {
			mplayer = new MediaPlayer();
		}
		if (iterator.hasNext()) {
			NumberFormat nf = NumberFormat.getInstance(Locale.US);
			nf.setMinimumIntegerDigits(3);
			final AyahImpl ayah = iterator.next();
			String surahStr = nf.format(ayah.getSurah());
			String ayahStr = nf.format(ayah.getAyah());
			String ayahName = surahStr + ayahStr + QuranUtils.MUROTTAL_FILE_EXT;
			// The audio sits under the murottal root, in the folder for the chosen version, named
			// by the padded surah and ayah.
			final String filePath = QuranUtils.getMurottalDirectory() + "/" + getMurottalVersion() + "/" + ayahName;
			loadBlock(ayah);
			

			// When no block is stored for this ayah, the page's block JSON is downloaded as a
			// string, saved by decode, and the blocks are read again once it arrives. This runs
			// alongside the audio step below, which uses whatever listBlock holds at the moment it
			// plays.
			if (listBlock.isEmpty()) {
				final DownloadManager downloadManager = new DownloadManager();
				Runnable runnable = new Runnable() {
					public void run() {
						Logger.log("loadBlock => " + downloadManager.isSuccess());
						if (downloadManager.isSuccess()) {
							if (!contentIsEmpty(downloadManager.getResultString())) {
								if (decode(downloadManager.getResultString(), ayah.getPage())) {
									Logger.log("downloadManager.getResultString() => " + downloadManager.getResultString());
									loadBlock(ayah);
								}
							}
						}
					}
				};
				downloadManager.setOnDowbloadComplete(runnable);
				downloadManager.setType("string");
				downloadManager.download(ApplicationConstants.BLOCK_SERVER + ayah.getPage() + ".json");
			}

			final File fileMurottal = new File(filePath);
			Logger.log(this, "fileMurottal.exists() =>" + fileMurottal.exists());
			// A local file plays at once. Otherwise it is downloaded raw to filePath, with
			// progress passed to the listener, and played on success; a failed download clears the
			// highlight and stops playback.
			if (fileMurottal.exists()) {
				playMurottalWithBlock(filePath, listBlock);	
			} else {
				final DownloadManager downloadManager = new DownloadManager();
				Runnable runnable = new Runnable() {
					public void run() {
						if (downloadManager.isSuccess()) {
							playMurottalWithBlock(filePath, listBlock);	
						} else {
							quranReaderView.getDrawingTool().clearBlock();
							stopMurottal();
						}
					}
				};
				downloadManager.setOnDowbloadProgress(new DownloadManager.DownloadListeners(){
					@Override
					public void onDownloadProgress(Long currentDownload) {
						if (murottalListener != null && !triggerPause) {
							murottalListener.onDownloadMurottal(currentDownload);
						}
					}
				});
				downloadManager.setOnDowbloadComplete(runnable);
				downloadManager.setType("raw");
				downloadManager.setFilename(filePath);
				Logger.log("murottal=>" + QuranSettings.instance.getMurottalUrl() + ayahName);
				downloadManager.download(QuranSettings.instance.getMurottalUrl() + ayahName);
			}
		} else {
			// At the end of the page's ayahs, playback either stops or restarts the same page when
			// repeat is enabled and an ayah of it played (a point in no block plays none).
			if (!QuranSettings.instance.isRepeatMurottal() || !ayahPlayed) {
				state = STOP;
				quranReaderView.getDrawingTool().clearBlock();
				if (murottalListener != null) {
					murottalListener.onStop();
				}
			} else {
				startMurottal(page);
			}
		}
	}

	/**
	 * Tries page, surah and ayah first, then falls back to page and ayah with any surah, which
	 * covers blocks saved without a surah.
	 */
	private void loadBlock(AyahImpl ayah) {
		listBlock = findBlockByPageSurahAyah(ayah.getPage(), ayah.getSurah(), ayah.getAyah());
		if (listBlock.isEmpty()) {
			listBlock = findBlockByPageSurahAyah(ayah.getPage(), null, ayah.getAyah());
		}
	}

	/**
	 * When a point is set and this ayah's blocks do not take it, the ayah is skipped and
	 * loadMurottal moves on to the next. So with a tap, only the matching ayahs play.
	 */
	private void playMurottalWithBlock(String filePath, List<AyahBlockImpl> listBlockAyah) {
		try {
			if (!triggerPause) {
				if (x != null && y != null) {
					if (!quranReaderView.getDrawingTool().isBlockCanBeDraw(listBlockAyah, x, y)) {
						loadMurottal();
						return;
					}
				}
				ayahPlayed = true;
				quranReaderView.getDrawingTool().drawBlock(listBlockAyah);
	
				// The player is reused from ayah to ayah, so reset returns it to the idle state
				// before a new data source can be set.
				mplayer.reset();
				Logger.log("filePath=>" + filePath);
				final FileInputStream fileIS = new FileInputStream(filePath);
				mplayer.setDataSource(fileIS.getFD());
				mplayer.prepare();
				// On completion the stream is closed and the next ayah is loaded, which keeps the
				// chain going until the iterator runs out.
				mplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						try {
							fileIS.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						loadMurottal();
					}
				});
				mplayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					public void onPrepared(MediaPlayer mp) {
						state = PLAY;
						if (murottalListener != null) {
							murottalListener.onPlay();
						}
					}
				});
	
				mplayer.start();
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops in any state; a file still downloading then plays nothing (playMurottalWithBlock checks
	 * triggerPause).
	 */
	public void stopMurottal() {
		triggerPause = true;
		state = STOP;
		if (mplayer != null) {
			// Releasing frees the native player, and setting it to null makes the next
			// loadMurottal create a fresh one.
			mplayer.release();
			mplayer = null;
		}
		if (murottalListener != null) {
			murottalListener.onStop();
		}
	}

	public MurottalListener getMurottalListener() {
		return murottalListener;
	}

	public void setMurottalListener(MurottalListener murottalListener) {
		this.murottalListener = murottalListener;
	}

	/**
	 * Unlike findBlockByPageSurahAyah, an empty match returns null rather than an empty list.
	 */
	public List<AyahBlockImpl> findBlockByPageAndAyah(int page, int ayah) {
		List<AyahBlockImpl> listBlock = queryHelper(allColums(), "page = " + page + " and ayah=" + ayah, null);
		if (listBlock == null || listBlock.isEmpty()) {
			listBlock = null;
		}
		return listBlock;
	}

	public List<AyahBlockImpl> findBlockByPageSurahAyah(int page, Integer surah, int ayah) {
		// For example, page 3, surah 2, ayah 5 gives "page = 3 and ayah=5 and surah=2"; a null
		// surah leaves the surah test out.
		String filter = "page = " + page + " and ayah=" + ayah;
		if (surah != null) {
			filter += " and surah=" + surah; 
		}
		
		Logger.log(this, "QUERY=>" + filter);
		return queryHelper(allColums(), filter, null);
	}

	/**
	 * Returns false only on malformed JSON, with rows saved before the error kept. When session is
	 * false, nothing is saved and true is returned. Blocks are stored under the given page, the
	 * page they were downloaded for.
	 */
	private boolean decode(String json, int page) {
		try {

			AyahBlockImpl entityBlock;
			JSONObject jObject = new JSONObject(json);
			boolean session = jObject.getBoolean(SESSION_TAG);
			if (session) {
				JSONArray jArray = jObject.getJSONArray(DATA_TAG);
				for (int i = 0; i < jArray.length(); i++) {
					JSONObject c = jArray.getJSONObject(i);
					Integer ayah = c.getInt(AYAH_TAG);
					Integer block = c.getInt(BLOCK_TAG);
					// Coordinates are read with getInt, so a fractional JSON value loses its
					// fraction before it becomes a float.
					float left = c.getInt(LEFT_TAG);
					float top = c.getInt(TOP_TAG);
					float width = c.getInt(WIDTH_TAG);
					float height = c.getInt(HEIGHT_TAG);
					int viewportWidth = c.getInt(VIEWPORT_WIDTH_TAG);
					int viewportHeight = c.getInt(VIEWPORT_HEIGHT_TAG);
					entityBlock = new AyahBlockImpl(page, ayah, block,  left, top, width, height, viewportWidth, viewportHeight);
					Integer surah = null;
					// isNull is true both for a missing surah key and for JSON null. Such blocks
					// keep no surah and are found only by loadBlock's fallback query.
					if (!c.isNull(SURAH_TAG)) {
						Logger.log(this, "c.getInt(SURAH_TAG)=>" + c.getInt(SURAH_TAG));
						surah = c.getInt(SURAH_TAG);
						entityBlock.setSurah(surah);
					}
					saveEntity(entityBlock);
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Returns false only when session is true and data has at least one entry. Malformed JSON, a
	 * missing data array or session false all count as empty.
	 */
	private boolean contentIsEmpty(String json) {
		try {
			JSONObject jObject = new JSONObject(json);
			boolean session = jObject.getBoolean(SESSION_TAG);
			if (session) {
				JSONArray jArray = jObject.getJSONArray(DATA_TAG);
				if (jArray.length() > 0) {
					return false;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return true;
	}

	public InterfaceQuranReader getQuranReaderView() {
		return quranReaderView;
	}

	public void setQuranReaderView(InterfaceQuranReader quranReaderView) {
		this.quranReaderView = quranReaderView;
	}

	/**
	 * Callbacks for playback changes. onDownloadMurottal receives the progress value the
	 * DownloadManager reports for the audio file.
	 */
	public interface MurottalListener {
		void onPrepare();
		void onPause();
		void onPlay();
		void onStop();
		void onDownloadMurottal(Long currentDownload);
	}
}
