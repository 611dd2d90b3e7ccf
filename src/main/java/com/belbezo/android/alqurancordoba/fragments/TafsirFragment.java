/*
 * Shows one tafsir page image, chosen by a zero-based index, in an ImageView. Each time the view
 * is created, it downloads tafsir_<index+1>.png from the tafsir server into the tafsir directory.
 * Once the download reports success, it decodes the file at reduced size into the view. loadImage
 * is a second path that reuses a file already on disk and downloads only when the file is missing.
 */
package com.belbezo.android.alqurancordoba.fragments;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belbezo.android.alqurancordoba.R;
import com.belbezo.android.alqurancordoba.common.ApplicationConstants;
import com.belbezo.android.alqurancordoba.utils.QuranUtils;
import com.fenvibex.android.log.Logger;
import com.fenvibex.android.webadapter.manager.DownloadManager;

import java.io.File;

public class TafsirFragment extends Fragment {
	
	/**
	 * index has to be set through newInstance or setIndex before the view is created. index + 1
	 * unboxes it. newInstance also keeps it in the arguments, from which onCreate restores it when
	 * the system recreates the fragment.
	 */
	private Integer index;

	private ImageView imageViewTafsir;
	
	private final String TAG_IMAGE_NAME = "tafsir_";


	/**
	 * Stores the position both in the field, for immediate use, and in the arguments, which
	 * survive recreation by the system.
	 */
	public static TafsirFragment newInstance(int position) {
		TafsirFragment f = new TafsirFragment();
		f.index = position;
		Bundle args = new Bundle();
		args.putInt("index", position);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments are read only while the field is still empty, so a value set with setIndex
		// before onCreate wins. With no arguments and no setIndex, index stays null.
		if (index == null && getArguments() != null) {
			index = getArguments().getInt("index");
		}
	}

    @Override
    public View onCreateView( LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState) {
         Logger.log("TafsirFragment on create view");
    	return inflater.inflate(R.layout.tafsir_layout_fragment, container,false);
    }
    
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
    	 Logger.log("index => " + index);
         Logger.log("TafsirFragment on view created");
    	// the view may be a new one for the same fragment, so the image view is looked up again
    	imageViewTafsir = (ImageView)view.findViewById(R.id.imageViewTafsir);
    
    	// Index 0 gives tafsir_1.png, and the same name is used for both the server URL and the
    	// local file.
    	final String filename = TAG_IMAGE_NAME + ( index + 1 ) + ".png";
        final String dir = QuranUtils.getTafsirDirectory() + "/";
        // A new DownloadManager is created on each view creation, so the file is fetched again
        // even if it is already on disk.
        final DownloadManager downloadManager = new DownloadManager();
        Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
				// The image is decoded only after a successful download. On failure the view keeps
				// whatever it already showed.
				if(downloadManager.isSuccess()){
					BitmapFactory.Options option = new BitmapFactory.Options();
		    		// A sample size of 8 decodes at one eighth of the width and height, which is
		    		// one sixty-fourth of the pixels.
		    		option.inSampleSize = 8;
		            imageViewTafsir.setImageBitmap(BitmapFactory.decodeFile(dir + filename,option));
				}
			}
		};
		downloadManager.setOnDowbloadComplete(runnable);
	    downloadManager.setType("raw");
	    downloadManager.setFilename(QuranUtils.getTafsirDirectory() +"/"+ filename);
	    downloadManager.download(ApplicationConstants.TAFSIR_SERVER + filename);
    }
    
    /**
     * Needs index set and onViewCreated already run, since imageViewTafsir is only assigned there.
     */
    public void loadImage(){
    	Logger.log("load image =>"+ index);
    	final String filename = TAG_IMAGE_NAME + ( index + 1 ) + ".png";
        final String dir = QuranUtils.getTafsirDirectory() + "/";
        File photo=new File(dir + filename); 
        // Downloads only when the file is missing. An existing file is decoded at once on the
        // calling thread.
        if(!photo.exists()){
        	final DownloadManager downloadManager = new DownloadManager();
            Runnable runnable = new Runnable() {
    			
    			@Override
    			public void run() {
    				if(downloadManager.isSuccess()){
    					BitmapFactory.Options option = new BitmapFactory.Options();
    		    		// This path uses a sample size of 2, half the width and height, so it
    		    		// gives a sharper image than onViewCreated does.
    		    		option.inSampleSize = 2;
    		            imageViewTafsir.setImageBitmap(BitmapFactory.decodeFile(dir + filename,option));
    				}
    			}
    		};
    		downloadManager.setOnDowbloadComplete(runnable);
    	    downloadManager.setType("raw");
    	    downloadManager.setFilename(QuranUtils.getTafsirDirectory() +"/"+ filename);
    	    downloadManager.download(ApplicationConstants.TAFSIR_SERVER + filename);
        }else{
        	Logger.log("load image file => "+ index);
        	BitmapFactory.Options option = new BitmapFactory.Options();
    		option.inSampleSize = 2;
            imageViewTafsir.setImageBitmap(BitmapFactory.decodeFile(dir + filename,option));
        }
        
    }

	public Integer getIndex() {
		return index;
	}

	public void setIndex(Integer index) {
		this.index = index;
	}
}
