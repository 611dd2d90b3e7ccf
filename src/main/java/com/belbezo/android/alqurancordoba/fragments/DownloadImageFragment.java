/*
 * Shows a list of juz rows with checkboxes and progress bars, lets the user pick juz to download,
 * and passes the choice to DownloadImgService over a Messenger. Pressing the download button opens
 * a confirm dialog. On yes, if the device is online, the checked juz not yet on disk are joined
 * into a comma list in downloadJuz, and startDownload starts and binds the service, which gets the
 * list in the registration message. Each inflated row owns an AnimatedThread that counts page
 * files already on disk and writes the percentage into its row. Messages from the service refresh
 * the list. onDestroyView interrupts the row threads, and onDestroy unregisters and unbinds.
 */
package com.belbezo.android.alqurancordoba.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.Renrirex.networkDetector.ConnectionDetector;
import com.belbezo.android.alqurancordoba.AlquranCordobaApplication;
import com.belbezo.android.alqurancordoba.R;
import com.belbezo.android.alqurancordoba.business.sql.impl.Juz;
import com.belbezo.android.alqurancordoba.manager.ZipManagerImpl;
import com.belbezo.android.alqurancordoba.service.DownloadImgService;
import com.belbezo.android.alqurancordoba.utils.QuranSettings;
import com.belbezo.android.alqurancordoba.utils.QuranUtils;
import com.belbezo.android.alqurancordoba.view.TabViewFlips;
import com.belbezo.android.alqurancordoba.view.holder.SettingListDownloadViewHolder;
import com.fenvibex.android.log.Logger;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadImageFragment extends Fragment implements View.OnTouchListener,View.OnClickListener,CompoundButton.OnCheckedChangeListener {
    
    /**
     * Reply channel given to the service as replyTo in both the register and unregister messages.
     * Its handler runs on the looper of the thread that builds the fragment.
     */
    private final Messenger mMessenger = new Messenger (new IncomingHandler());
    private static ZipManagerImpl juzManager;
    protected TabViewFlips tabSetting;
    protected CheckBox checkBoxJuzAll;
    protected Button downloadButtonJuz;
    protected Button downloadButtonView;
    
    /**
     * Static so the static IncomingHandler can reach the list. It refers to the list of the view
     * created most recently.
     */
    protected static ListView downloadList;
    
    
    /**
     * Set when the service connects and cleared when the connection is lost. startDownload treats
     * non-null as an existing connection and resends instead of binding again.
     */
    private Messenger mService = null;
    /**
     * True from bindService until onDestroy unbinds. While it is false, onDestroy neither
     * unregisters nor unbinds.
     */
    private boolean mIsBound = false;
    private DownloadImageFragment instance;
    /**
     * Comma-separated juz numbers, for example "3,5,30", rebuilt on each confirmed download and
     * read by onServiceConnected. It stays empty when nothing qualifies.
     */
    private String downloadJuz="";
    private ConnectionDetector cd;
    /** The row threads of the current view, ended when the view is destroyed. */
    private List<AnimatedThread> rowThreads = new ArrayList<AnimatedThread>();
    
   
    /**
     * The selection travels with the registration message. Binding (or, once connected,
     * startDownload) is therefore what starts a download, not the startService call.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
         @Override
         public void onServiceConnected(ComponentName className, IBinder service) {
             // Wraps the binder so messages can be sent. When startDownload calls this directly,
             // it wraps the same binder again.
             mService = new Messenger(service);
             Logger.log("onServiceConnected");
             // what = 1 registers this client with the download service
             Message msg = Message.obtain(null, DownloadImgService.CLIENT_REQUEST_BINDING);
             // replyTo lets the service send notifications back, which reach IncomingHandler.
             msg.replyTo = mMessenger;
             // The service receives the download type and the juz list under these two keys, so
             // renaming them here breaks delivery.
             Bundle bundle = new Bundle();
             bundle.putString("download-type", "download-juz");
             bundle.putString("index-arr", downloadJuz);
             msg.setData(bundle);
             try {
                 mService.send(msg);
                 
             } catch (RemoteException e) {
                 // If the send fails, the selection is not delivered and only the stack trace is
                 // printed.
                 e.printStackTrace();
             }
         }
         @Override
         public void onServiceDisconnected(ComponentName className) {
             // Android calls this when the service connection is lost, not on unbind. With
             // mService null, the next startDownload binds again.
             mService = null;
         }
    };
    
    
    @Override
    public void onDestroy(){
        // The client unregisters before unbinding so the service stops messaging mMessenger.
        // Unbinding is skipped when no bind happened, because unbinding a connection that was
        // never bound throws.
        if (mIsBound) {
            if (mService != null) {
                try {
                    // what = 0 unregisters this client from the download service
                    Message msg = Message.obtain(null, DownloadImgService.CLIENT_REMOVE_BINDING);
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            getActivity().unbindService(mConnection);
            mIsBound = false;
        }
        super.onDestroy();
    }
    
    @Override
    public void onDestroyView(){
        // A row thread may be parked in lock.wait() or in its sleep. interrupt ends either one
        // through InterruptedException, and run then returns.
        for (AnimatedThread thread : rowThreads) {
            thread.interrupt();
        }
        // Cleared so the next view's adapter fills a fresh list as it inflates rows.
        rowThreads.clear();
        super.onDestroyView();
    }
    
    
    /**
     * Each call returns a new fragment with the title argument set and the options menu enabled.
     * Nothing is cached between calls.
     */
    public static DownloadImageFragment getInstance(){
        DownloadImageFragment instance = new DownloadImageFragment();
        Bundle args = new Bundle();
        args.putCharSequence("fragTitle", "Al Quran");
        instance.setArguments(args);
        instance.setHasOptionsMenu(true);
        return instance;
    }
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setting_download, container, false);
        // inisialisation must run first, because loadSetting sets the adapter on downloadList,
        // which is assigned there.
        inisialisation(view);
        loadSetting();
        
        // The cast assumes the application class is AlquranCordobaApplication and throws
        // otherwise.
        AlquranCordobaApplication application = (AlquranCordobaApplication) getActivity().getApplication();
        Tracker tracker = application.getDefaultTracker();
        tracker.setScreenName("Downloading ~ Quran");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
                
                
        return view;
    }
    
    public void inisialisation(View view){
        
            // Assigns the static downloadList that IncomingHandler also reads.
            downloadList= (ListView)view.findViewById(R.id.downloadList2);
            
            checkBoxJuzAll =(CheckBox)view.findViewById(R.id.checkBoxJuzAll2);
            downloadButtonJuz = (Button)view.findViewById(R.id.downloadJuz2);
           
            
            checkBoxJuzAll.setOnCheckedChangeListener(this);
            
            downloadButtonJuz.setOnClickListener(this);
        
    }
    
    /**
     * Installs the juz adapter built from QuranUtils.generateJuz. The adapter starts one counting
     * thread for each row it inflates.
     */
    public void loadSetting(){
            
            //load juz Adapter
            downloadList.setAdapter(new DownloadJuzAdapter(getActivity(), QuranUtils.generateJuz(getActivity())));
            
            List<String> listMurottalName;
            List<String> listUrlMurottal;
            listMurottalName = new ArrayList<String>();
            listUrlMurottal = new ArrayList<String>();

            //Load Murottal ( Nama Qori , URL )
            ArrayAdapter<CharSequence> resourceArrayMurottal= ArrayAdapter.createFromResource(getActivity(), R.array.murottal, R.layout.sherlock_spinner_item);
            // Each entry of R.array.murottal is split on ';' into a name and a URL. An entry
            // without ';' throws ArrayIndexOutOfBoundsException at murottal[1].
            for(int i=0; i< resourceArrayMurottal.getCount() ; i++){
                String[] murottal = resourceArrayMurottal.getItem(i).toString().split(";");
                listMurottalName.add(murottal[0]);
                listUrlMurottal.add(murottal[1]);
            }
          
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the select-all box is handled. It marks every Juz in the adapter, and
        // invalidateViews redraws the rows so that getView copies the new isChecked into each
        // checkbox.
        switch (buttonView.getId()) {
        case R.id.checkBoxJuzAll2:
            ((DownloadJuzAdapter)downloadList.getAdapter()).checkedAll(isChecked);
            downloadList.invalidateViews();
            break;

        default:
            break;
        }
    }
    
    /**
     * Returns 1 if reading SDK_INT throws.
     */
    public static int getSDK(){
        try {
            return Build.VERSION.SDK_INT;
        } catch (Throwable e) {
            return 1;
        }
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.downloadJuz2:
            // A new detector is made on each click and is read later, inside the positive-button
            // callback.
            cd = new ConnectionDetector(getActivity());
            // Both branches of the languageEnglish test build identical dialogs with identical
            // callbacks, so a change to one must also be made in the other.
            if (QuranSettings.getInstance().languageEnglish) {
                     AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom)
                    .setTitle(R.string.download_warning_title)
                    .setMessage(R.string.download_warning_content)
                    .setPositiveButton(android.R.string.yes, new 
                            DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            
                            
                            // Connectivity is checked when the user confirms, not when the dialog
                            // opens.
                            if (cd.isConnectingToInternet()) {
                                downloadJuz = "";
                                
                                for (Juz juz : ((DownloadJuzAdapter) downloadList
                                        .getAdapter()).getListJuz()) {
                                    // Only juz that are checked and for which isJuzDownloaded is
                                    // false join the list. For example, checked juz 1, 2 and 5,
                                    // with 2 already downloaded, give "1,5".
                                    if (juz.isChecked() && !QuranUtils.isJuzDownloaded(juz)) {
                                        // The first number is added without a comma, so the list
                                        // never starts with one.
                                        if (downloadJuz.equals("")) {
                                            downloadJuz += juz.getJuz();
                                        } else {
                                            downloadJuz += "," + juz.getJuz();
                                        }
                                    }
                                }
                                
                                // Nothing starts when no juz is checked or every checked juz is
                                // already downloaded.
                                if (!downloadJuz.equals("")) {
                                    startDownload();
                                }
                                
                            } else {
                                // The confirm dialog is already closed at this point, so the toast
                                // is the only sign that the download did not start.
                                String mystring = getResources().getString(R.string.connection_lost);
                                Toast.makeText(getActivity(), mystring, Toast.LENGTH_LONG).show();
                                
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert);
                     // show() must come before findViewById, because the dialog's views exist only
                     // once it is shown. The message text is then set to 14sp and the window
                     // background made transparent.
                     Dialog dialog =  alert.show();
                     TextView textView = (TextView) dialog.findViewById(android.R.id.message);
                     textView.setTextSize(14);
                     Window window = dialog.getWindow();
                     window.setBackgroundDrawableResource(android.R.color.transparent);
            } else {
                    // Same dialog, same selection build and same startDownload call as the branch
                    // above.
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom)
                    .setTitle(R.string.download_warning_title)
                    .setMessage(R.string.download_warning_content)
                    .setPositiveButton(android.R.string.yes, new 
                            DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            
                            
                            if (cd.isConnectingToInternet()) {
                                downloadJuz = "";
                                
                                for (Juz juz : ((DownloadJuzAdapter) downloadList
                                        .getAdapter()).getListJuz()) {
                                    if (juz.isChecked() && !QuranUtils.isJuzDownloaded(juz)) {
                                        if (downloadJuz.equals("")) {
                                            downloadJuz += juz.getJuz();
                                        } else {
                                            downloadJuz += "," + juz.getJuz();
                                        }
                                    }
                                }
                                
                                if (!downloadJuz.equals("")) {
                                    startDownload();
                                }
                                
                            } else {
                                String mystring = getResources().getString(R.string.connection_lost);
                                Toast.makeText(getActivity(), mystring, Toast.LENGTH_LONG).show();
                                
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert);
                    Dialog dialog =  alert.show();
                    TextView textView = (TextView) dialog.findViewById(android.R.id.message);
                    textView.setTextSize(14);
                    Window window = dialog.getWindow();
                    window.setBackgroundDrawableResource(android.R.color.transparent);
            }
            
            break;
         
        default:
            break;
        }  
    }
    
    /**
     * startService keeps the service running past unbind. bindService then delivers downloadJuz
     * through onServiceConnected, or, once connected, it is sent at once. mIsBound lets onDestroy
     * unbind.
     */
    private void startDownload(){
        // The same intent is used for startService and bindService, so both reach the same
        // service.
        Intent intent = new Intent(getActivity(), DownloadImgService.class);
        getActivity().startService(intent);
        if (mService != null) {
            // already connected: a second bind of mConnection brings no onServiceConnected, so
            // the new selection is sent here
            mConnection.onServiceConnected(null, mService.getBinder());
            return;
        }
        getActivity().bindService(intent, mConnection,
                Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }
    

    /**
     * One thread per row view. It walks pages start to end-1, counts those already on disk, and
     * posts the percentage to its row. On the last page it parks on lock until reset() rebinds it;
     * it ends when interrupted or detached.
     */
    public class AnimatedThread  extends Thread{
        /**
         * The page being checked. reset sets it to juz.getStart(), and run advances it up to
         * juz.getEnd()-1.
         */
        Integer page = 0;
        Juz juz = null;
        SettingListDownloadViewHolder customGauge =null;
        /**
         * Monitor shared by reset, notifyLock and run. run waits on it at the last page, and reset
         * and notifyLock wake it.
         */
        Object lock = new Object();
        /**
         * Set by reset so that run drops the count it was making for the previous juz.
         */
        boolean restarted = false;
        
        /**
         * Number of pages found on disk so far. The constructor stores the row index here, but
         * each reset sets it back to 0.
         */
        int index =0;
        
        public AnimatedThread(int index, Juz juz) {
            this.index = index;
            this.juz = juz;
        }
        
        /**
         * Wakes a thread waiting on the last page without changing its juz. run then repeats the
         * last-page step.
         */
        public void notifyLock(){
            synchronized (lock) {
                lock.notify();
            }
        }
        
        /**
         * notify() is called while holding lock, so the woken thread cannot continue until the new
         * juz, holder and start page are all set.
         */
        public void reset(Juz juz, SettingListDownloadViewHolder customGauge){
            synchronized (lock) {
                lock.notify();
                this.juz = juz;
                this.customGauge = customGauge;
                page = juz.getStart();
                index = 0;
                restarted = true;
            }
        }
        
        @Override
        public void run() {
            // Pages run from start to end-1, so a juz covers end-start pages, which is the divisor
            // used for the percentage.
            while(page <=juz.getEnd()-1){
                // The file name for a page comes from QuranUtils inside the Quran directory. A
                // page counts as downloaded if that file exists.
                String filename = QuranUtils.getQuranDirectory() + "/" +QuranUtils.getFormatFileName(page, null);
                try {
                    if(new File(filename).exists()){
                        index++;
                    } 
                        // 100.0 comes first, so the division is done in floating point. For
                        // example, 15 of 20 pages gives 100.0*15/20 = 75.0.
                        final Double percentage = 100.0 * index/(juz.getEnd()-juz.getStart());
                        // getActivity belongs to the enclosing fragment. It returns null once the
                        // fragment is detached, and the thread then stops.
                        Activity activity = getActivity();
                        if (activity == null) {
                            return; // detached: the rows are gone
                        }
                        // Views may only be changed on the UI thread, so the row update is posted
                        // there. It reads customGauge and juz when it runs, which may by then
                        // belong to a later reset.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // At 100 percent, the row label gets the downloaded text appended
                                // to "Juz n".
                                if(percentage >= 100.0){
                                    customGauge.getCb1().setText("Juz "+juz.getJuz()+" " +activity.getString(R.string.downloaded));
                                } else {
                                    customGauge.getCb1().setText("Juz "+juz.getJuz());
                                }
                                // The percentage is stored on the Juz, where the last-page check
                                // reads it back.
                                juz.setCurrentDownloaded(percentage.intValue());
                                customGauge.progressBar.setProgress( percentage.intValue());
                                customGauge.percentageTextView.setText(percentage.intValue()+"%");
                            }
                        });
                    
                    // Holding lock here means a reset cannot change page, index or restarted
                    // partway through this decision.
                    synchronized (lock) {
                        if (restarted) {
                            // reset() came while this page was counted: count again from the new start
                            restarted = false;
                            index = 0;
                        } else if (page == juz.getEnd()-1) {
                            // When the juz is fully downloaded, index is set to the full page
                            // count before waiting.
                            if (juz.getCurrentDownloaded().intValue() >= 100) {
                                index = juz.getEnd()-juz.getStart();
                            }
                            // wait on the last page until reset() is called
                            lock.wait();
                        } else {
                            // A 10 ms pause between pages spaces out the UI posts. Sleeping while
                            // holding lock makes reset wait up to that long.
                            Thread.sleep(10);
                            page++;
                        }
                    }
                   
                    
                } catch (InterruptedException e) {
                    // interrupted by onDestroyView: the row is gone
                    return;
                }
                
               
            }
        }
        
    }
    
    /**
     * Backs the list with Juz objects. The check state lives on each Juz and is copied into the
     * row checkbox on every getView, because rows are recycled.
     */
    protected class DownloadJuzAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener,View.OnClickListener{
        private Context ctx;
        private LayoutInflater mInflater;
        private List<Juz> listJuz;
        private int[] listGauge;
        private SettingListDownloadViewHolder holder;
        private String textJuz;
        /**
         * Incremented for each inflated row and passed to AnimatedThread, whose reset later sets
         * its index to 0.
         */
        private int holderIndex = 0;
        
        public DownloadJuzAdapter(Context context, List<Juz> listJuz) {
            ctx = context;
            mInflater = LayoutInflater.from(context);
            this.listJuz=listJuz;
        }
      
        public void updateProgress(int position,int progress){
            listGauge[position]=progress;
            notifyDataSetChanged();
        }
         
        @Override
        public int getCount() {
            return listJuz.size();
        }

        @Override
        public Object getItem(int position) {
            return listJuz.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        
        public void checkedAll(Boolean checked){
            Log.d("log-info","all checked="+checked);
            for (int i=0;i<listJuz.size();i++){
                listJuz.get(i).setChecked(checked);
            }
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            Juz juz = listJuz.get(position);
            // A row is inflated only when no recycled view is given. Only then is a thread started
            // and added to rowThreads, so the number of threads follows the number of inflated
            // rows, not the number of juz.
            if(view==null){
                view = mInflater.inflate(R.layout.download_juz_row, null);
                CheckBox checkBox=(CheckBox)view.findViewById(R.id.checkBoxJuz);
                // The font is loaded from assets again for each new row.
                Typeface tf = Typeface.createFromAsset(ctx.getAssets(),"fonts/DOSIS-MEDIUM.OTF");
                checkBox.setTypeface(tf);
                holder = new SettingListDownloadViewHolder();
                holder.setCb1(checkBox);
                holder.progressBar = (ProgressBar)view.findViewById(R.id.download_progressbar);
                holder.percentageTextView = (TextView)view.findViewById(R.id.presentage_textview);
                holder.animatedThread = new AnimatedThread(holderIndex++,juz);
                holder.animatedThread.start();                                           
                rowThreads.add(holder.animatedThread);
                view.setTag(holder);                         
            } else {
                holder=(SettingListDownloadViewHolder)view.getTag();
            }
            
            
            
            // Points the row's thread at this position's juz and holder, and makes it count again
            // from the juz's first page.
            holder.animatedThread.reset(juz,holder);
            
            // Recycled rows carry the old check state, so it is always overwritten from the Juz.
            if(juz.isChecked()){
                (holder.getCb1()).setChecked(true);
            } else {
                (holder.getCb1()).setChecked(false);
            }
            
            // The checkbox id is replaced with the position so onClick can find the matching Juz.
            holder.getCb1().setOnClickListener(this);
            holder.getCb1().setId(position);
            
            
            return view;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            
        }
        /**
         * Returns the live list, which the confirm dialog walks to build downloadJuz.
         */
        public List<Juz> getListJuz() {
            return listJuz;
        }

        public void setListJuz(List<Juz> listJuz) {
            this.listJuz = listJuz;
        }

        @Override
        public void onClick(View v) {
              // v is a row checkbox whose id getView set to its position. The click has already
              // toggled it, so its current state is copied into that Juz.
              CheckBox checkbox  = (CheckBox)v;
              Logger.log("juz=>"+v.getId()+" checked="+checkbox.isChecked());
              listJuz.get(v.getId()).setChecked(checkbox.isChecked());
        
        }
    }
    
    //get status bar height
    public int getStatusBarHeight() { 
          // getIdentifier returns 0 for an unknown name, so the method returns 0 when the platform
          // has no status_bar_height dimen.
          int result = 0;
          int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
          if (resourceId > 0) {
              result = getResources().getDimensionPixelSize(resourceId);
          } 
          return result;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
              // Always returns false, so the touch event is never consumed.
              if (event.getAction() == MotionEvent.ACTION_UP) {
                  switch (v.getId()) {
                  default:
                      break;
                  }
               }
               return false;  
    
    }
    
    /**
     * Static, so it holds no reference to the fragment and reaches the list through the static
     * downloadList. Each message redraws the list, which calls getView and resets the thread of
     * every visible row.
     */
    private static class IncomingHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            Logger.log("incoming notification download!");
            ((DownloadJuzAdapter)downloadList.getAdapter()).notifyDataSetChanged();
        }
    }
    
   

    /**
     * Resolves the theme's actionBarSize attribute to a dimension resource and returns it in
     * pixels.
     */
    public int getActionBarSize(){
        TypedValue tv = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.actionBarSize, tv, true);
        return getResources().getDimensionPixelSize(tv.resourceId);
    }
}
