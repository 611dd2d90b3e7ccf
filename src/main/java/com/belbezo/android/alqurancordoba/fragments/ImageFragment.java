/*
 * Shows one page image inside a scroll view, using a locally cached file when one exists and
 * otherwise downloading it, writing it to that cache and then showing it. onCreateView sizes the
 * views, wires the touch handling and starts either the local decode or the download. Both paths
 * end in attachBitmap and then, if night mode is on, in changeMode. The activity reads the page
 * and the drawing overlay back through the ImageViewFlips methods.
 */
package com.belbezo.android.alqurancordoba.fragments;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belbezo.android.alqurancordoba.R;
import com.belbezo.android.alqurancordoba.activity.QuranCordobaViewPagerActivity;
import com.belbezo.android.alqurancordoba.common.ApplicationConstants;
import com.belbezo.android.alqurancordoba.utils.QuranSettings;
import com.belbezo.android.alqurancordoba.utils.QuranUtils;
import com.belbezo.android.alqurancordoba.view.iface.ImageViewFlips;
import com.fenvibex.android.graphics.animation.tools.DrawingRectangle;
import com.fenvibex.android.log.Logger;
import com.fenvibex.android.webadapter.manager.DownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;

public class ImageFragment extends Fragment implements ImageViewFlips {

    private ImageView imageView;
    private LinearLayout linearView;
    private ProgressBar loadingBar;
    private View loadingPanel;
    private View messageStatus;
    /**
     * Overlay found inside linearView and given the same layout params as the image, so drawings
     * line up with the page.
     */
    private DrawingRectangle drawingTool;
    private GestureDetector gestureDetector;
    /**
     * Derived as 604 - index, so pages run in reverse order of the pager index.
     */
    private int page;
    /**
     * Only ever reset to false in attachBitmap.
     */
    private boolean outOfMemory = false;
    private int index = 0;
    /**
     * The values passed to newInstance are overwritten by the display metrics in onCreateView
     * before any use.
     */
    private int width = 0;
    private int height = 0;
    /**
     * Shared between the touch listener and the long-click listener: cleared by a long press so
     * the following ACTION_UP does not count as a tap.
     */
    private boolean singleTab = true;
    /**
     * Cache folder used both to look up an existing page file and to write a downloaded one.
     */
    private String dir = QuranUtils.getQuranDirectory() + "/";

    public static ImageFragment newInstance(int index, int width, int height, GestureDetector gestureDetector) {
        Logger.log("ImageFragment newInstance!");
        ImageFragment imageFragment = new ImageFragment();

        // Index 0 maps to page 604 and index 603 maps to page 1.
        imageFragment.page = 604 - index;
        imageFragment.index = index;

        imageFragment.width = width;
        imageFragment.height = height;

        imageFragment.gestureDetector = gestureDetector;
        return imageFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Logger.log("onCreateView!");


        // Real screen size in pixels for the current orientation, which decides the layout branch
        // below.
        DisplayMetrics dsm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dsm);
        height = dsm.heightPixels;
        width = dsm.widthPixels;
        ScrollView scrollView = new ScrollView(getActivity());
        View pageView = inflater.inflate(R.layout.image_cordoba_layout, container, false);
        linearView = (LinearLayout) pageView.findViewById(R.id.linearCordobaImageView);

        imageView = (ImageView) pageView.findViewById(R.id.cordobaImageView);
        loadingPanel = pageView.findViewById(R.id.loadingPanel);
        loadingBar = (ProgressBar) pageView.findViewById(R.id.loadingBar);
        messageStatus = pageView.findViewById(R.id.messageStatus);
        drawingTool = (DrawingRectangle) linearView.findViewById(R.id.drawingRectangle);

        scrollView.addView(pageView);
        // The fragment object survives configuration changes, so its fields outlive the recreated
        // views.
        setRetainInstance(true);
        final RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Returns false so the long-click listener and the gesture detector still receive the
        // events.
        linearView.setOnTouchListener(new View.OnTouchListener() {
            private float regionX = 0;
            private float regionY = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        // Remember where the touch started, and start each touch as a candidate
                        // tap.
                        regionX = event.getX();
                        regionY = event.getY();
                        singleTab = true;

                        break;
                    case MotionEvent.ACTION_UP:
                        if (singleTab) {

                            // a tap that stayed within 3px of where it started opens the popup
                            if (regionX - 3 <= event.getX() && regionX + 3 >= event.getX() && regionY - 3 <= event.getY() && regionY + 3 >= event.getY()) {
                                ((QuranCordobaViewPagerActivity) getActivity()).showPopup();


                                regionX = 0;
                                regionY = 0;


                            }
                        }

                        break;
                }

                // Every event is also forwarded to the shared detector, whatever the switch did
                // with it.
                if (gestureDetector != null) {
                    gestureDetector.onTouchEvent(event);

                }
                return false;
            }

        });

        linearView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                singleTab = false;
                return false;
            }
        });


        Integer imageWidth = 800;
        Integer imageHeight = 1200;
        // Height that keeps the image's 800:1200 (2:3) ratio at screen width, e.g. width 1920
        // gives 1920 * 1200 / 800 = 2880.
        Integer hTotal = (width * imageHeight) / imageWidth;

        Logger.log("[width,height]=>" + width + "," + height);

        // In landscape the image gets the full width and the 2:3 height, so it scrolls. In
        // portrait only the height is set to the screen height, and the width stays MATCH_PARENT.
        if (width > height) {
            rl.width = width;
            rl.height = hTotal;
        } else {
            rl.height = height;
        }


        Logger.log("[height index]=>[" + page + "]" + rl.height);
        imageView.setLayoutParams(rl);
        drawingTool.setLayoutParams(rl);

        String imageName = QuranUtils.getFormatFileName(page, null);
        // A cached file skips the network entirely and is decoded on this path.
        if (new File(dir + imageName).exists()) {
            loadingPanel.setVisibility(View.GONE);
            Bitmap bmp = BitmapFactory.decodeFile(dir + imageName);
            Logger.log("bitmap=>" + bmp);
            attachBitmap(bmp);
            if (QuranSettings.getInstance().isNightMode()) {
                changeMode();
            }
        } else {


            loadingPanel.setVisibility(View.VISIBLE);
            // The shorter screen side, so the same width is requested in either orientation, e.g.
            // 1080 for 1080x1920.
            int normalizeWidth = Math.min(this.width, this.height);
            final DownloadManager dm = new DownloadManager();
            // Runs when the download ends. A null bitmap means the request or the decode produced
            // nothing.
            dm.setOnDowbloadComplete(new Runnable() {

                @Override
                public void run() {
                    Logger.log("load image [" + page + "] complete=>" + dm.getBitmap());

                    if (dm.getBitmap() != null) {

                        loadingPanel.setVisibility(View.GONE);
                    } else {

                        loadingBar.setVisibility(View.GONE);
                    }

                    Logger.log("task.getDownloadInfo()=>" + dm.getDownloadInfo());
                    // The info string is compared by value, so it must be non-null here.
                    if (dm.getDownloadInfo().equals("error_out_of_memory")) {
                        Logger.log("out of memory");

                    }
                    loadingPanel.setVisibility(View.GONE);

                    attachBitmap(dm.getBitmap());

                    if (QuranSettings.getInstance().isNightMode()) {
                        changeMode();
                    }
                }
            });

            // Progress updates also show the panel and look up a string resource whose name is the
            // download info text.
            dm.setOnDowbloadProgress(new DownloadManager.DownloadListeners() {

                @Override
                public void onDownloadProgress(Long len) {
                    loadingBar.setProgress(len.intValue());
                    loadingPanel.setVisibility(View.VISIBLE);
                    try {
                        String info = getString(getResources().getIdentifier(dm.getDownloadInfo(), "string", "com.belbezo.android.alqurancordoba"));

                        ((TextView) messageStatus).setText(info);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            });

            dm.setCustomDownloadListeners(new DownloadManager.CustomDownloadListeners() {

                @Override
                public void onDownloadProgress(InputStream is) {
                    // Tells the catch block whether the file was opened: if not, decode from the
                    // stream, and if so, delete the partial file.
                    boolean writeFile = false;
                    try {
                        FileOutputStream fos = new FileOutputStream(dir + imageName);
                        writeFile = true;
                        int filesize = dm.getFilesize().intValue();
                        int total = 0;
                        int readlen = 0;
                        byte[] buf = new byte[1024];

                        while ((readlen = is.read(buf)) > 0) {
                            total += readlen;
                            fos.write(buf, 0, readlen);
                            // Percent of the reported size, e.g. 51200 of 102400 bytes gives 50.
                            dm.setDownloadProgress((long) (100.0 * total / filesize));
                        }
                        fos.close();
                        is.close();
                        // The bitmap is decoded from the file just written, so the cache and the
                        // shown image match.
                        dm.setBitmap(BitmapFactory.decodeFile(dir + imageName));
                    } catch (Exception e) {
                        Logger.log(e.toString());
                        // the file could not be opened, so decode straight from the stream
                        if (!writeFile) {
                            Bitmap bmp = BitmapFactory.decodeStream(is);
                            dm.setBitmap(bmp);
                        } else {
                            // a partial file would be taken as the cached page on the next view
                            new File(dir + imageName).delete();
                        }
                        QuranUtils.failedToWrite = true;
                        dm.setDownloadInfo("failed");
                    }
                }
            });
            dm.setType("custom_download");
            // The page file name and the page number are both sent, together with the width to
            // scale to.
            dm.download(ApplicationConstants.IMG_HOST + QuranUtils.getFormatFileName(page, null) + "&page=" + page + "&normalizeWidth=" + normalizeWidth);
        }

        return scrollView;
    }

    @Override
    public void changeMode() {
        // Colour matrix that inverts RGB and keeps alpha: each channel becomes 255 - value, so
        // white 255 becomes 0 and black 0 becomes 255.
        float[] mNegativeColorArray = {
                -1.0f, 0, 0, 0, 255, // red
                0, -1.0f, 0, 0, 255, // green
                0, 0, -1.0f, 0, 255, // blue
                0, 0, 0, 1.0f, 0 // alpha
        };
        ColorFilter colorFilter_Negative = new ColorMatrixColorFilter(
                mNegativeColorArray);
        // Relies on the drawable set by attachBitmap, so both call sites run it after attaching.
        imageView.getDrawable().setColorFilter(colorFilter_Negative);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public DrawingRectangle getDrawingTool() {
        return this.drawingTool;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // clear the support library's private child fragment manager field
        try {
            Field childFragmentManager = Fragment.class
                    .getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Only a non-null bitmap changes the view: the outer test lets nulls through only while
     * outOfMemory is false, and the inner test then skips them.
     */
    public void attachBitmap(Bitmap bmp) {

        if (bmp != null || !outOfMemory) {

            if (bmp != null) {
                imageView.setImageBitmap(bmp);
                imageView.invalidate();
                outOfMemory = false;
                // FIT_XY stretches the bitmap to the layout params chosen in onCreateView.
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                Logger.log("height [" + index + "]=>" + height);
                Logger.log("imageViewheight[" + index + "]=>" + imageView.getHeight());
            }
        }
    }

    @Override
    public void clearBitmap() {

    }

    @Override
    public int getPage() {
        return page;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
