/*
 * Builds a list of juz headings and surah entries and shows it, together with a bookmark list,
 * inside a flipping tab layout. showSuras builds the list data from the constructor and again in
 * onCreate, so the adapter exists before onCreateView attaches it. onCreateView inflates the
 * layout once and wires the surah and bookmark views to one shared QuranMenuListener. It also
 * reloads the bookmarks whenever flipping ends on screen 1. onDetach clears the support fragment's
 * child manager by reflection.
 */
package com.belbezo.android.alqurancordoba.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.belbezo.android.alqurancordoba.R;
import com.belbezo.android.alqurancordoba.adapter.ListViewSurahAdapter;
import com.belbezo.android.alqurancordoba.business.sql.impl.QuranElementImpl;
import com.belbezo.android.alqurancordoba.common.QuranInfo;
import com.belbezo.android.alqurancordoba.common.QuranMenuListener;
import com.belbezo.android.alqurancordoba.view.QuranViewBookmark;
import com.belbezo.android.alqurancordoba.view.QuranViewSurah;
import com.belbezo.android.alqurancordoba.view.TabViewFlips;
import com.belbezo.android.alqurancordoba.view.ViewFlips;
import com.fenvibex.android.log.Logger;

import java.lang.reflect.Field;

/**
 * The lint check is silenced because of the argument constructor. The system recreates the
 * fragment through the no-argument constructor, and on that path actionBar stays null and qml is
 * created in onCreateView.
 */
@SuppressLint("ValidFragment")
public class QuranTajuwitFragment extends Fragment  {

    private static final String log_info = "log-info [BukuKitaFragment]";
	private TabViewFlips viewFlips;
	private QuranViewSurah quranViewSurah;
	private QuranViewBookmark bookmark;
    private ExpandableListView expandable ;
    private Dialog categoriesDialog;
    private View mView;
	private Context ctx;
    private ActionBar actionBar;
	private QuranMenuListener qml;
	private ListView listViewSurah;
	private ListViewSurahAdapter suraAdapter;
	private ListView listViewBookmark;
	private TextView CurrentPage;
	private TextView CurentPageTitle;
	private TextView BookmarTitle;
    private QuranElementImpl[] elements;
    private QuranElementImpl[] tempElements;

    /**
     * Takes actionBar and qml, which the no-argument path cannot supply. ctx is used only to build
     * the adapter here and is not stored.
     */
    public QuranTajuwitFragment(Context ctx, ActionBar actionBar,QuranMenuListener qml){
        this.actionBar=actionBar;
        this.qml = qml;
        showSuras(ctx);
    }

    public QuranTajuwitFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Rebuilds the adapter with the activity context and replaces any adapter the constructor
        // made, so a recreated fragment also has one before onCreateView.
        showSuras(getActivity());
    }

    /**
     * Sets both titles from string resources so they follow the current locale. CurentPageTitle
     * and BookmarTitle must already be looked up, as onCreateView does before calling this.
     */
    private void CheckLanguage(){
        CurentPageTitle.setText(getResources().getString(R.string.current_page_read));
        BookmarTitle.setText(getResources().getString(R.string.page_bookmark));
		
	}

	public View onCreateView( LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState) {
        // The view is inflated only once and then kept. Later calls reuse it, so the lookups and
        // the surah, bookmark and flip wiring below are redone against the same view each time.
        if(mView==null){
            mView = inflater.inflate(R.layout.tadjwit_layout,container,false);
        }

		listViewBookmark=(ListView)mView.findViewById(R.id.listBookmark2);
		CurrentPage=(TextView)mView.findViewById(R.id.bookmak_current_page_row2);
		CurentPageTitle=(TextView)mView.findViewById(R.id.bookmark_current_page);
		BookmarTitle=(TextView)mView.findViewById(R.id.bookmark_title_page);
		CheckLanguage();
		ctx = this.getActivity();
		if(qml==null){
			// Only reached on the no-argument path, where the constructor never set qml.
			qml = new QuranMenuListener(getActivity());
		}
		Logger.log(this, "qml on framgment=>"+ qml);
		
		listViewSurah = (ListView)mView.findViewById(R.id.listSurah);
		listViewSurah.setAdapter(suraAdapter);
		// Both views share qml, so actions from either list go through one listener.
		quranViewSurah = new QuranViewSurah(ctx, listViewSurah, qml);

            bookmark = new QuranViewBookmark(ctx, listViewBookmark, qml, CurrentPage, CurentPageTitle, BookmarTitle);


		viewFlips = (TabViewFlips) mView.findViewById(R.id.centerLayout);
		viewFlips.setActionBar(actionBar);
		viewFlips.setCustomScrollListeners(new ViewFlips.CustomScrollListeners() {
			
			@Override
			public void onEndScrolling(int currentScreen) {
				// Bookmarks can change while the other screen is shown, so they are reloaded each
				// time flipping ends on screen 1.
				if (currentScreen == 1) {
					bookmark.refresh();
				}
				
			}
		});
        Log.d(log_info, "new webpage load!");
		return mView;
	}


    public void showSuras(Context ctx){
        // Precondition: the 30 juz headings plus every surah entry listed in SURA_PER_JUZ must fit
        // in these 166 slots, or the writes below throw ArrayIndexOutOfBoundsException.
        elements = new QuranElementImpl[166];
        tempElements = new QuranElementImpl[166];
        int i=0;
        for(int juz=1;juz<=30;juz++)
        {
            // Each entry is built twice so elements and tempElements hold separate objects. The
            // flag true marks a juz heading carrying the juz number and the juz's first page; for
            // example, juz 1 goes to index 0 with JUZ_PAGE_START[0].
            elements[i] = new QuranElementImpl(QuranInfo.getJuzTitle() + " " + juz, true, juz, QuranInfo.JUZ_PAGE_START[juz-1]);
            tempElements[i] = new QuranElementImpl(QuranInfo.getJuzTitle() + " " + juz, true, juz, QuranInfo.JUZ_PAGE_START[juz-1]);
            i++;
            int surahs[] = QuranInfo.SURA_PER_JUZ[juz-1];
            for(int suraid=0;suraid<surahs.length;suraid++)
            {
                // Surah numbers are 1-based and the tables are 0-based, so surah 2 reads name
                // index 1 and SURA_PAGE_START[1]. A surah listed under several juz gets one entry
                // under each of them.
                String title = QuranInfo.getSuraName(surahs[suraid] - 1);
                int page = QuranInfo.SURA_PAGE_START[surahs[suraid]-1];
                // the first surah of a juz starts at the juz's first page
                if(suraid==0) page =  QuranInfo.JUZ_PAGE_START[juz-1];
                elements[i] = new QuranElementImpl(title, false, surahs[suraid], page);
                tempElements[i] = new QuranElementImpl(title, false, surahs[suraid], page);
                i++;
            }

        }
        suraAdapter = new ListViewSurahAdapter(ctx, elements, tempElements);
    }
	

    public ViewFlips getViewFlips() {
        return viewFlips;
    }

    public void setViewFlips(TabViewFlips viewFlips) {
        this.viewFlips = viewFlips;
    }

    public ExpandableListView getExpandable() {
        return expandable;
    }

    public void setExpandable(ExpandableListView expandable) {
        this.expandable = expandable;
    }

    public Dialog getCategoriesDialog() {
        return categoriesDialog;
    }

    public void setCategoriesDialog(Dialog categoriesDialog) {
        this.categoriesDialog = categoriesDialog;
    }

    public QuranViewSurah getQuranViewSurah() {
        return quranViewSurah;
    }

    public void setQuranViewSurah(QuranViewSurah quranViewSurah) {
        this.quranViewSurah = quranViewSurah;
    }

    public QuranViewBookmark getBookmark() {
        return bookmark;
    }

    public void setBookmark(QuranViewBookmark bookmark) {
        this.bookmark = bookmark;
    }

    public ListViewSurahAdapter getSuraAdapter() {
        return suraAdapter;
    }

    public void setSuraAdapter(ListViewSurahAdapter suraAdapter) {
        this.suraAdapter = suraAdapter;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public ListView getListViewSurah() {
        return listViewSurah;
    }

    public void setListViewSurah(ListView listViewSurah) {
        this.listViewSurah = listViewSurah;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // reset the support library's child fragment manager so it is recreated on the next attach
        try {
            // Fragment here is the imported support library class. If its private field were
            // renamed, NoSuchFieldException would be rethrown unchecked and detaching would crash.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
