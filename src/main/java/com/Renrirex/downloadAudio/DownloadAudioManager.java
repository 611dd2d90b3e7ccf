/*
 * Builds lists of per-verse MP3 file names for a juz and downloads each one from the selected
 * murottal URL into a matching local folder. DownloadAudio picks the juz. GenerateLinkDownload1juz
 * fills the surah prefix list through generateSurah and then the file name list through
 * generateAudio. DownloadMp3 then walks that list and starts one DownloadManager per file. The two
 * name lists are shared fields, so they are cleared before each generation and must be filled in
 * that order; getMurottalVersion resolves the folder name for every file path and creates the
 * folder when it is missing.
 */
package com.Renrirex.downloadAudio;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.Renrirex.object.Surah;
import com.belbezo.android.alqurancordoba.R;
import com.belbezo.android.alqurancordoba.common.QuranInfo;
import com.belbezo.android.alqurancordoba.utils.QuranSettings;
import com.belbezo.android.alqurancordoba.utils.QuranUtils;
import com.fenvibex.android.log.Logger;
import com.fenvibex.android.webadapter.manager.DownloadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class DownloadAudioManager{
	
	/**
	 * Surah number of the current loop step in GenerateLinkDownload1juz, kept only to pass it to
	 * generateSurah.
	 */
	private int nomorSurah;
	List<String> Juz = new ArrayList<String>();
	/**
	 * File names such as 002255.mp3; each one is used both as the path after the murottal URL and
	 * as the local file name.
	 */
	private List<String> listMp3 = new ArrayList<String>();
	/**
	 * Three-digit surah prefixes; index i belongs to the Surah at index i of listSurah.
	 */
	private List<String> listSurahMp3 = new ArrayList<String>();
	List<Surah> listSurah = new ArrayList<Surah>();
	/**
	 * Counter for Alfatiha; as a field it is never reset, so a later call resumes after the last
	 * number used.
	 */
	private int p = 0;
	Context context;
	private Iterator<String> iterator;
	
	/**
	 * The context serves the resource lookup in getMurottalVersion and every toast.
	 */
	public DownloadAudioManager (Context context){
		this.context=context;
		
		
		listSurahMp3 = new ArrayList<String>();
		listMp3 = new ArrayList<String>();
		if (!listSurahMp3.isEmpty()) {
			listSurahMp3.clear();
		}
		if (!listMp3.isEmpty()) {
			listMp3.clear();
		}
		
		
	}
	/**
	 * Looks up the directory name of the selected murottal and
	 * creates that directory if it does not exist yet.
	 * 
	 * @return right directory
	 */
	public String getMurottalVersion() {
	  String dirPath = "";
	  	
	  // Each item of the murottal array has the form dir;url and must contain a semicolon, or
	  // reading arrStr[1] throws. When url equals the selected murottal URL, ignoring case, dir
	  // becomes the folder. If several items match, the last one wins. If none match, dirPath
	  // stays empty and the base murottal folder is used.
	  ArrayAdapter<CharSequence> resourceArrayMurottal = ArrayAdapter.createFromResource(context, R.array.murottal, R.layout.sherlock_spinner_item);
	  for(int i=0; i<resourceArrayMurottal.getCount(); i++){
	    String[] arrStr = resourceArrayMurottal.getItem(i).toString().split(";");
	    if (arrStr[1].equalsIgnoreCase(QuranSettings.instance.getMurottalUrl())) {
	      dirPath = arrStr[0];
	    }
	  }
	  // mkdirs also creates any missing parent folders.
	  File dir = new File(QuranUtils.getMurottalDirectory() + "/" + dirPath);
	  if(!dir.exists()) {
	    dir.mkdirs();
	  }	  
	  return dirPath;
	}
	//check juz
	public void CheckJuz(String[] JuzCheck){
		for (int j = 1; j <= JuzCheck.length; j++){
			
			
		}
	}
	//download Alfatiha
	public void Alfatiha(final String surah){
		// The check comes before the increment, so starting from p = 0 the passes use 1 through 8;
		// with surah 001 the names run from 0011.mp3 to 0018.mp3.
		while (p<=7){
	      p++;
		// initial downloadManager
		final DownloadManager downloadManager = new DownloadManager();
		final String url = surah+p+".mp3";
		String filePath = QuranUtils.getMurottalDirectory() + "/" + getMurottalVersion()+"/"+url;
		Logger.log("Download LInk", QuranSettings.getInstance().getMurottalUrl() + url);
		downloadManager.setType("raw");
		downloadManager.setFilename(filePath);
		downloadManager.download(QuranSettings.getInstance().getMurottalUrl()+url);
		// Add on complete
		Runnable onDowbloadComplete = new Runnable() {
		public void run() {
		if (downloadManager.isSuccess()) {
	    		Alfatiha("asdf");
		}
		else {
		Toast.makeText(context, "Download Failed", Toast.LENGTH_LONG).show();
		}

		}
		};
		// set onComplete runnable
		downloadManager.setOnDowbloadComplete(onDowbloadComplete);}
	}
    //download mp3
	public void DownloadMp3(){
		
		// looping link generate
		iterator = listMp3.iterator();
		// Each name in listMp3 gets its own DownloadManager and callback; the list must be filled
		// first, otherwise nothing is downloaded.
		while(iterator.hasNext()){
		// initial downloadManager
		final DownloadManager downloadManager = new DownloadManager();
		//get file dari link
		final String url = iterator.next();
		// getMurottalVersion runs again for every file, rereading the array and making the folder
		// if needed. Example: name 002255.mp3 with folder a gives the local path base/a/002255.mp3
		// and fetches the murottal URL followed by 002255.mp3.
		String filePath = QuranUtils.getMurottalDirectory() + "/" + getMurottalVersion()+"/"+url;
		Logger.log("Download LInk", QuranSettings.getInstance().getMurottalUrl() + url);
		downloadManager.setType("raw");
		downloadManager.setFilename(filePath);
		downloadManager.download(QuranSettings.getInstance().getMurottalUrl()+url);
		// Add on complete
		Runnable onDowbloadComplete = new Runnable() {
		public void run() {
			
			
		// An interruption or an error inside the download lands in the catch blocks and is only
		// printed, so no toast appears for that file.
		try {
				// The download result is read as a Boolean and shown in a toast.
				if (downloadManager.get()) {
				    Toast.makeText(context, "Download Success", Toast.LENGTH_LONG).show();
				}
				else {
					Toast.makeText(context, "Download Failed", Toast.LENGTH_LONG).show();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
			
			
		
		}
			
		};
		// set onComplete runnable
		downloadManager.setOnDowbloadComplete(onDowbloadComplete);
		}
		
	}
	
    //download Surat
	public void DownloadAudio(List<String> listJuzDownload){
		// Every entry must be a decimal number, since parseInt throws NumberFormatException
		// otherwise.
		for (int i = 0; i < listJuzDownload.size(); i++) {
			int juz = Integer.parseInt(listJuzDownload.get(i));
			// Only juz 1 leads to a download; 3 to 6 and 99 just show a toast, and 2 or any other
			// value does nothing.
			switch (juz) {

			case 1:
				// Juz numbers are 1-based here while the QuranInfo index is 0-based, so juz 1 uses
				// index 0 both for the surah count and for the juz argument.
				GenerateLinkDownload1juz(QuranInfo.SURA_PER_JUZ[0].length, 0);
				break;
			case 3:
				Toast.makeText(context, "Download juz 3", Toast.LENGTH_LONG).show();
				break;
			case 4:
				Toast.makeText(context, "Download juz 4", Toast.LENGTH_LONG).show();
				break;
			case 5:
				Toast.makeText(context, "Download juz 5", Toast.LENGTH_LONG).show();
				break;
			case 6:
				Toast.makeText(context, "Download juz 6", Toast.LENGTH_LONG).show();
				break;
			case 99:
				Toast.makeText(context, "Download juz All", Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}

		}
	}
	/**
	 * Fills listSurahMp3 with padded surah numbers, then listMp3 with one name per verse, then
	 * downloads. Index i in listSurahMp3 must line up with index i in listSurah, so both name
	 * lists start empty on every call.
	 */
	public void GenerateLinkDownload1juz(int jumlahSurah, int juz) {
		// listSurah must hold at least one entry per surah of this juz, because the second loop
		// reads it by the same index as listSurahMp3.
		listSurah = QuranInfo.getAyatAwalAkhirPerJuz(juz);
		listSurahMp3.clear();
		listMp3.clear();
		int i;
		// jumlahSurah must not exceed the length of SURA_PER_JUZ[juz], or the array read throws.
		for (i = 0; i < jumlahSurah; i++) {
			nomorSurah = QuranInfo.SURA_PER_JUZ[juz][i];
			generateSurah(nomorSurah, i);
		}
		
		// Each surah's verses from ayatAwal to ayatAkhir, both included, become file names; a
		// range of 1 to 7 yields seven names.
		for(i=0;i<listSurahMp3.size();i++)
		{
			Surah surah = listSurah.get(i);
			int ayatAwal=surah.getAyatAwal();
			int ayatAkhir =surah.getAyatAkhir();
			Logger.log("Awal ayat", String.valueOf(ayatAwal));
			Logger.log("Awal ayat", String.valueOf(ayatAkhir));
			while(ayatAwal<=ayatAkhir)
			{
				generateAudio(ayatAwal, i);
				ayatAwal++;
			}
			
		}
		// Downloads start only after the whole list is built.
		DownloadMp3();
	}
	//generate link
	public void generateSurah(int nomorSurah,int i){
			
	// Pads to three digits: 1 becomes 001, 36 becomes 036, and 114 stays 114.
	if(nomorSurah<10)
	{
		listSurahMp3.add("00"+nomorSurah);
	}
	else if(nomorSurah>=10&&nomorSurah<=99)
	{
		listSurahMp3.add("0"+nomorSurah);
			
	}
	else if(nomorSurah>=100)
	{
		listSurahMp3.add(String.valueOf(nomorSurah));
			
	}
	}
	//generateAudio
	public void generateAudio(int ayatAwal,int surahIndex){
		String fileName="";
		// Appends the verse number, padded to three digits, to the surah prefix. With prefix 002,
		// verse 7 gives 002007.mp3, verse 45 gives 002045.mp3 and verse 255 gives 002255.mp3.
		if(ayatAwal<10)
		{
			fileName=listSurahMp3.get(surahIndex);
			fileName=fileName+"00"+ayatAwal+".mp3";
			listMp3.add(fileName);
		}
		else if(ayatAwal>=10&&ayatAwal<=99)
		{
			fileName=listSurahMp3.get(surahIndex);
			fileName=fileName+"0"+ayatAwal+".mp3";
			listMp3.add(fileName);
		}
        else if(ayatAwal>=100)
		{
			fileName=listSurahMp3.get(surahIndex);
			fileName=fileName+ayatAwal+".mp3";
			listMp3.add(fileName);
		}
	}
	
	class looping{
		int p=0;
		public  void getLooping()
		{

		}
	}

}
