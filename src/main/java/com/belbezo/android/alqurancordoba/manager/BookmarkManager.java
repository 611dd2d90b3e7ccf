/*
 * Reads Bookmark rows from cordobatablet.db through the Sqlite2Manager base: either all of them
 * keyed by position, or the newest one for a page.
 */
package com.belbezo.android.alqurancordoba.manager;

import android.content.Context;
import android.util.SparseArray;

import com.belbezo.android.alqurancordoba.business.Bookmark;
import com.fenvibex.android.log.Logger;
import com.fenvibex.android.manager.Sqlite2Manager;

import java.util.List;

public class BookmarkManager extends Sqlite2Manager {


    public BookmarkManager(Context context) {
        super(context, "cordobatablet.db", 2, Bookmark.class);
    }

    public SparseArray<Bookmark> findAllBookmarked() {
        List<Bookmark> list = queryHelper(allColums());
        SparseArray<Bookmark> result = new SparseArray<Bookmark>();
        int i = 0;
        Logger.log("context=>" + context);
        for (Bookmark bookmark : list) {
            // Keys run 0, 1, 2… in query order, so the SparseArray works as an indexed list, and
            // an empty table gives an empty array.
            result.put(i, bookmark);
            i++;
        }
        return result;
    }

    public Bookmark getBookmarkByPage(Integer page) {
        // Several bookmarks on one page are sorted newest first by createdOn, so the latest one is
        // returned. No match gives null. page must not be null, because toString is called on it.
        List<Bookmark> list = queryHelper(allColums(), "page=? order by createdOn desc", new String[] {page.toString()});
        return !list.isEmpty() ? list.get(0) : null;
    }
}
