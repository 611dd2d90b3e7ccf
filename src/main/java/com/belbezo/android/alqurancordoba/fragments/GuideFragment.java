/*
 * Shows one page of a swipeable guide: an image and a caption chosen by the page number in the
 * fragment arguments, with a finish button on the last page. The host intent's "help" extra picks
 * between a four-page set (pages 0 to 3) and a five-page set (pages 0 to 4). Tapping the finish
 * button calls the GuideListener, which the host must set first. Images are decoded with a sample
 * size chosen from their pixel dimensions.
 */
package com.belbezo.android.alqurancordoba.fragments;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbezo.android.alqurancordoba.R;
import com.fenvibex.android.log.Logger;

public class GuideFragment extends Fragment implements
        View.OnClickListener {

    
    private ImageView ivImage;
    /**
     * Filled by getHeightWidhtDevice and passed to the decoder, which chooses the sample size from
     * the image's own dimensions.
     */
    public int widthPhone, heightPhone;
    private Bitmap myBitmap;
    private Button next, prev, skip;
    private TextView descTextView;
    private Button button;
    private GuideListener guideListener;
    


    /**
     * The argument key for the page number this fragment represents.
     */
    public static final String ARG_PAGE = "page";
    

    /**
     * The fragment's page number, which is set to the argument value for {@link #ARG_PAGE}.
     */
    private int mPageNumber;

    /**
     * Factory method for this fragment class. Constructs a new fragment for the given page number.
     */
    public static GuideFragment create(int pageNumber) {
        // The page number travels in the arguments, so it is restored when the fragment is
        // recreated.
        GuideFragment fragment = new GuideFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, pageNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public GuideFragment() {
    
    }

    public boolean helps_fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be present, so the fragment should come from create. A missing key reads
        // as 0, the first page.
        mPageNumber = getArguments().getInt(ARG_PAGE);
        
        
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Throws if the host intent has no extras. A missing "help" key reads as false.
        helps_fragment = getActivity().getIntent().getExtras().getBoolean("help");
        Logger.log("help fragment = "+helps_fragment);

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.apps_guide_layout, container, false);

        ivImage = (ImageView) rootView.findViewById(R.id.imagehelper);
        descTextView = (TextView) rootView.findViewById(R.id.desc_textview);
        button = (Button) rootView.findViewById(R.id.finish_button);
        // guideListener must be set with setGuideListener before the button is tapped.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guideListener.finishOnClick();
            }
        });

        // false uses the four-page set. true uses the five-page set, which adds page 4 with g5.
        if (!helps_fragment)
            setImageInViewPager();
        else
            setImageInViewPager2();

        return rootView;

    }

    public void setImageInViewPager() {
        try {
            
            // Pages 0 to 3 map to g11, g13, g12 and g7 with captions tutorial_g1 to g4. Any other
            // number leaves the image and text as the layout defines them.
            if (mPageNumber == 0) {
                ivImage.setImageBitmap(decodeSampledBitmapFromResource(getResources(),
                        R.drawable.g11, widthPhone, heightPhone));
                descTextView.setText(R.string.tutorial_g1);
            } else if (mPageNumber == 1) {
                ivImage.setImageBitmap(decodeSampledBitmapFromResource(getResources(),
                        R.drawable.g13, widthPhone, heightPhone));
                descTextView.setText(R.string.tutorial_g2);
            } else if (mPageNumber == 2) {
                ivImage.setImageBitmap(decodeSampledBitmapFromResource(getResources(),
                        R.drawable.g12, widthPhone, heightPhone));
                descTextView.setText(R.string.tutorial_g3);
            } else if (mPageNumber == 3) {
                ivImage.setImageBitmap(decodeSampledBitmapFromResource(getResources(),
                        R.drawable.g7, widthPhone, heightPhone));
                descTextView.setText(R.string.tutorial_g4);
            }
            
            // The finish button is enabled and shown only from page 3, the last page of this set.
            // On other pages it keeps its layout state.
            if(mPageNumber >= 3) {
                button.setEnabled(true);
                button.setVisibility(View.VISIBLE);
            }
            
        } catch (OutOfMemoryError e) {
            // Decoding can run out of memory. The error is caught so the guide keeps running, the
            // page is left without its image, and a collection is requested.
            e.printStackTrace();
            System.gc();
        }
    }

    public void setImageInViewPager2() {
        try {
            if (mPageNumber == 0) {
                ivImage.setImageBitmap(decodeSampledBitmapFromResource(getResources(),
                        R.drawable.g11, widthPhone, heightPhone));
                descTextView.setText(R.string.tutorial_g1);
            } else if (mPageNumber == 1) {
                ivImage.setImageBitmap(decodeSampledBitmapFromResource(getResources(),
                        R.drawable.g13, widthPhone, heightPhone));
                descTextView.setText(R.string.tutorial_g2);
            } else if (mPageNumber == 2) {
                ivImage.setImageBitmap(decodeSampledBitmapFromResource(getResources(),
                        R.drawable.g12, widthPhone, heightPhone));
                descTextView.setText(R.string.tutorial_g3);
            } else if (mPageNumber == 3) {
                ivImage.setImageBitmap(decodeSampledBitmapFromResource(getResources(),
                        R.drawable.g7, widthPhone, heightPhone));
                descTextView.setText(R.string.tutorial_g4);
            } else if (mPageNumber == 4) {
                ivImage.setImageBitmap(decodeSampledBitmapFromResource(getResources(),
                        R.drawable.g5, widthPhone, heightPhone));
                descTextView.setText(R.string.tutorial_g5);
            }

            // In the help set, the last page is 4, so the button appears there instead of on page
            // 3.
            if(mPageNumber >= 4) {
                button.setEnabled(true);
                button.setVisibility(View.VISIBLE);
            }
           
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            System.gc();
        }
    }


    /**
     * Reads the display size in pixels into widthPhone and heightPhone.
     */
    public void getHeightWidhtDevice() {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        widthPhone = metrics.widthPixels;
        heightPhone = metrics.heightPixels;
    }
    /**
     * Reads the image bounds first, then decodes with a sample size from fixed thresholds. For
     * example, 2400x1200 fails the first test but has width over 2000, so the sample size is 3.
     * 1200x800 gives 2, and 800x600 keeps the default of 1.
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int regHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled in, and no pixel
        // memory is allocated.
        BitmapFactory.decodeResource(res, resId, options);

        if (options.outWidth > 3000 || options.outHeight > 2000) {
            options.inSampleSize = 4;
        } else if (options.outWidth > 2000 || options.outHeight > 1500) {
            options.inSampleSize = 3;
        } else if (options.outWidth > 1000 || options.outHeight > 1000) {
            options.inSampleSize = 2;
        }

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        // inJustDecodeBounds must be cleared before this call, or this decode would also return no
        // bitmap.
        return BitmapFactory.decodeResource(res, resId, options);
    }

    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (options.outWidth > 3000 || options.outHeight > 2000) {
            options.inSampleSize = 4;
        } else if (options.outWidth > 2000 || options.outHeight > 1500) {
            options.inSampleSize = 3;
        } else if (options.outWidth > 1000 || options.outHeight > 1000) {
            options.inSampleSize = 2;
        }

        return inSampleSize;
    }





    /**
     * Returns the page number represented by this fragment object.
     */
    public int getPageNumber() {
        return mPageNumber;
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(myBitmap!=null){
            myBitmap.recycle();
            myBitmap = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){

        }
    }


    public GuideListener getGuideListener() {
        return guideListener;
    }

    public void setGuideListener(GuideListener guideListener) {
        this.guideListener = guideListener;
    }

    /**
     * Callback that the finish button invokes. The host implements it to decide what finishing the
     * guide does.
     */
    public interface GuideListener {
        public void finishOnClick();
    }
}
