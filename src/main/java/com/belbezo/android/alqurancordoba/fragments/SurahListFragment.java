/*
 * Shows the juz and surah list as a searchable list whose entries open the page viewer.
 * onCreateView rebuilds the list data with showSuras, attaches the adapter and registers a jump
 * listener on a new QuranMenuListener. A tap passes the entry's page to qml.jumpTo, and the jump
 * listener set here starts the viewer with the page it receives. The search view in the options
 * menu filters the same adapter on every keystroke and on submit.
 */
package com.belbezo.android.alqurancordoba.fragments;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Messenger;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belbezo.android.alqurancordoba.R;
import com.belbezo.android.alqurancordoba.activity.QuranCordobaViewPagerActivity;
import com.belbezo.android.alqurancordoba.adapter.ListViewSurahAdapter;
import com.belbezo.android.alqurancordoba.business.sql.impl.QuranElementImpl;
import com.belbezo.android.alqurancordoba.common.QuranInfo;
import com.belbezo.android.alqurancordoba.common.QuranMenuListener;
import com.fenvibex.android.log.Logger;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SurahListFragment extends Fragment {

    public static int currentPosition;
	private ListView surahListView;
	private QuranMenuListener qml;
    private ListViewSurahAdapter suraAdapter;
    private QuranElementImpl[] elements;
    private QuranElementImpl[] tempElements;
	private static SurahListFragment instance;
	private Messenger mService = null;
    private boolean mIsBound = false;

    /**
     * Builds a new fragment on each call and stores "Surah" under fragTitle. It also enables the
     * options menu so that onCreateOptionsMenu is called.
     */
    public static SurahListFragment getInstance() {
        SurahListFragment instance = new SurahListFragment();
        Bundle args = new Bundle();
        args.putCharSequence("fragTitle", "Surah");
        instance.setArguments(args);
        instance.setHasOptionsMenu(true);
        return instance;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_list_surah, container,
				false);
        surahListView = (ListView) view.findViewById(R.id.surah_listview);
        // The list data and adapter are rebuilt on every view creation, so a filter applied to an
        // earlier adapter is not carried over.
        showSuras(getActivity());
        surahListView.setAdapter(suraAdapter);
		qml = new QuranMenuListener(getActivity());
		qml.setJumpListener(new QuranMenuListener.JumpListener() {
			
			@Override
			public void onJump(int page) {
				Logger.log("onJump!");
				// The viewer is started for a result with request code 4 and receives the page as
				// the int extra "page".
				Intent i = new Intent(getActivity(), QuranCordobaViewPagerActivity.class);
	            i.putExtra("page",  page);
	            startActivityForResult(i,4);
				
			}
		});
		
		surahListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView,
					int position, long id) {
				// The page is read from the adapter at the clicked position, not from elements, so
				// it matches the row the adapter currently shows.
				qml.jumpTo(suraAdapter.getItem(position).page);
				
			}
			
		});
		return view;
	}

    public void showSuras(Context ctx){
        elements = new QuranElementImpl[166];
        tempElements = new QuranElementImpl[166];
        int i=0;
        for(int juz=1;juz<=30;juz++)
        {
            elements[i] = new QuranElementImpl(QuranInfo.getJuzTitle() + " " + juz, true, juz, QuranInfo.JUZ_PAGE_START[juz-1]);
            tempElements[i] = new QuranElementImpl(QuranInfo.getJuzTitle() + " " + juz, true, juz, QuranInfo.JUZ_PAGE_START[juz-1]);
            i++;
            int surahs[] = QuranInfo.SURA_PER_JUZ[juz-1];
            for(int suraid=0;suraid<surahs.length;suraid++)
            {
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


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Precondition: the menu must already contain menu_search, because findItem's result is
        // used without a null check; only the action view is checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            SearchView search = (SearchView) menu.findItem(R.id.menu_search).getActionView();

            if (search != null) {
                search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                    public boolean onQueryTextSubmit(String query) {
                        // Both callbacks return false, which keeps SearchView's default handling.
                        // Android's Filter works asynchronously, so the list updates after this
                        // call returns.
                        suraAdapter.getFilter().filter(query);
                        return false;
                    }

                    public boolean onQueryTextChange(String newText) {
                        suraAdapter.getFilter().filter(newText);
                        return false;
                    }

                });
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }
}
