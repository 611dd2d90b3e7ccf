/*
 * Fills a bookmark panel: it styles the current-page and title labels with an asset font, turns
 * each bookmarked page from BookmarksManagerImpl into a row element, and binds the rows to the
 * list through BookmarkAdapter. Tapping the current-page label or a row calls jumpTo on the menu
 * listener with a page. A long press asks to remove the bookmark at that row. refresh rebuilds the
 * rows from the manager and notifies the adapter, and it runs after each confirmed removal.
 */
package com.belbezo.android.alqurancordoba.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belbezo.android.alqurancordoba.R;
import com.belbezo.android.alqurancordoba.common.QuranInfo;
import com.belbezo.android.alqurancordoba.common.QuranMenuListener;
import com.belbezo.android.alqurancordoba.manager.BookmarksManagerImpl;
import com.belbezo.android.alqurancordoba.utils.QuranSettings;
import com.belbezo.android.alqurancordoba.view.holder.BookmarkViewHolder;
import com.fenvibex.android.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class QuranViewBookmark {

    private Context context;
    /**
     * Numbered labels keyed by "suraname", such as "1. " plus the title of the first bookmarked
     * page, rebuilt together with elements.
     */
    private ArrayList<Map<String, String>> bookmarkList;
    private QuranMenuListener qml;
    private TextView current;
    private TextView currentPageTitle;
    private TextView bookmarkTitle;
    private Typeface face;
    private ListView listView;
    /**
     * Rows read by the adapter, one per bookmark in the manager's order; refresh replaces the
     * array rather than editing it.
     */
    private BookmarkElement[] elements;
    private BookmarkAdapter bookmarkAdapter;

    public QuranViewBookmark(Context context, ListView listView, QuranMenuListener qmlp,
                             TextView currentPage, TextView titleCurrent, TextView bookmarkTitle) {

        this.context = context;
        this.listView = listView;
        this.qml = qmlp;
        this.bookmarkList = new ArrayList<Map<String, String>>();
        current = currentPage;
        this.currentPageTitle = titleCurrent;
        this.bookmarkTitle = bookmarkTitle;
        this.face = Typeface.createFromAsset(context.getAssets(),
                "fonts/DOSIS-MEDIUM.OTF");
        this.current.setTypeface(face);
        this.current.setTextSize(19);
        this.bookmarkTitle.setTypeface(face, Typeface.BOLD);
        this.currentPageTitle.setTypeface(face, Typeface.BOLD);
        this.bookmarkTitle.setTextSize(19);
        this.currentPageTitle.setTextSize(19);
        // Rows follow the manager's list order, so row position n stands for the n-th bookmark.
        ArrayList<Integer> bookmarks = BookmarksManagerImpl.getInstance().getBookmarks();

        elements = new BookmarkElement[bookmarks.size()];
        for (int a = 0; a < bookmarks.size(); a++) {
            int page = bookmarks.get(a);
            String no = String.valueOf(a + 1) + ". " + QuranInfo.getPageTitleNoPrefix(page);
            Map<String, String> map = new HashMap<String, String>();
            map.put("suraname", no);
            bookmarkList.add(map);
            // Bookmark rows are never juz rows and carry no number, hence false and -1.
            elements[a] = new BookmarkElement(QuranInfo.getPageTitleNoPrefix(page), false, -1, page);
        }
        String curp = QuranInfo.getPageTitle(QuranSettings.getInstance().currentPage);
        Logger.log("ini sisnya : " + curp);
        this.current.setText(curp);
        // The setting is read at click time, so the jump goes to the page current then, not when
        // the panel was built.
        this.current.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d("Paging", "Selected item: current"
                        + " goto page: "

                        + QuranSettings.getInstance().currentPage);
                qml.jumpTo(QuranSettings.getInstance().currentPage);
            }
        });
        bookmarkAdapter = new BookmarkAdapter(context);
        listView.setAdapter(bookmarkAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                Log.d("Paging", "Selected item: " + arg2
                        + " goto page: "
                        + BookmarksManagerImpl.getBookmarks(Integer.valueOf(arg2)));
                // The row position is passed to the manager as a bookmark index to get the page to
                // jump to.
                qml.jumpTo(BookmarksManagerImpl.getBookmarks(Integer.valueOf(arg2)));
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2,
                                           long arg3) {
                alertShowRemoveBookmark(arg2);
                // Returning true consumes the long press, so the list does not also fire a normal
                // item click.
                return true;
            }
        });
    }

    /**
     * Asks before deleting; on OK the bookmark at index is removed from the manager, the manager
     * is reloaded and this panel is rebuilt. Cancel does nothing.
     */
    public void alertShowRemoveBookmark(final int index) {

        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        alert.setTitle(R.string.menu_bookmarks_remove);

        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Logger.log(this, "page remove on bookmark" + index);
                BookmarksManagerImpl.removeAt(index);
                BookmarksManagerImpl.refresh();
                refresh();
            }
        });

        alert.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        alert.show();
    }

    /**
     * Rebuilds the rows from the reloaded manager and resets the current-page label. New arrays
     * are assigned before notifyDataSetChanged, so the adapter reads them on its next pass. No
     * bookmarks gives a zero-length array and an empty list.
     */
    public void refresh() {
        BookmarksManagerImpl.refresh();
        String curp = QuranInfo.getPageTitle(QuranSettings.getInstance().currentPage);
        Logger.log("ini sisnya : " + curp);
        this.current.setText(curp);
        bookmarkList = new ArrayList<Map<String, String>>();
        ArrayList<Integer> bookmarks = BookmarksManagerImpl.getInstance().getBookmarks();
        elements = new BookmarkElement[bookmarks.size()];
        for (int a = 0; a < bookmarks.size(); a++) {
            int page = bookmarks.get(a);
            String no = String.valueOf(a + 1) + ". " + QuranInfo.getPageTitleNoPrefix(page);
            Map<String, String> map = new HashMap<String, String>();
            map.put("suraname", no);
            bookmarkList.add(map);
            elements[a] = new BookmarkElement(QuranInfo.getPageTitleNoPrefix(page), false, -1, page);
        }
        bookmarkAdapter.notifyDataSetChanged();
    }

    /**
     * Binds elements to the quranrow_surah layout, reusing recycled views through a
     * BookmarkViewHolder kept in the view tag.
     */
    protected class BookmarkAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private BookmarkViewHolder holder;
        private Typeface tf;
        private Context ctx;

        public BookmarkAdapter(Context context) {
            ctx = context;
            mInflater = LayoutInflater.from(context);
            this.tf = Typeface.createFromAsset(ctx.getAssets(),
                    "fonts/SAN.TTF");
        }

        @Override
        public int getCount() {
            // Reads the outer elements field each time, so the count follows whatever array
            // refresh last assigned.
            return elements.length;
        }

        @Override
        public Object getItem(int arg0) {
            return elements[arg0];
        }

        @Override
        public long getItemId(int arg0) {
            // Every row reports id 0; the click handlers identify rows by position instead.
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Views are inflated and given the font only once; recycled views take their holder
            // from the tag.
            if (view == null) {
                view = mInflater.inflate(R.layout.quranrow_surah, null);
                TextView namaSuratView = (TextView) view.findViewById(R.id.namasurat);
                namaSuratView.setTypeface(tf);
                TextView ketSuratView = (TextView) view.findViewById(R.id.ketSurat);
                ketSuratView.setTypeface(tf);
                TextView pageView = (TextView) view.findViewById(R.id.page);
                pageView.setTypeface(tf);
                holder = new BookmarkViewHolder();
                holder.setText1(namaSuratView);
                holder.setText2(pageView);
                holder.setText3(ketSuratView);

                view.setTag(holder);
            } else {
                holder = (BookmarkViewHolder) view.getTag();
            }

            // The title goes in the first text and the page number in the second.
            holder.getText1().setText(
                    String.valueOf(elements[position].text));
            holder.getText2().setText(
                    String.valueOf(elements[position].page));
            holder.getText2().setVisibility(View.VISIBLE);
            holder.getText3().setVisibility(View.VISIBLE);

            return view;
        }

    }

    /**
     * One list row; the adapter reads only text and page for bookmarks.
     */
    protected class BookmarkElement {
        public BookmarkElement(String text, boolean isJuz, int number, int page) {
            this.text = text;
            this.isJuz = isJuz;
            this.number = number;
            this.page = page;
        }

        public String text;
        public boolean isJuz;
        public int number;
        public int page;
    }

}
