package com.belbezo.android.alqurancordoba.manager;

import android.content.SharedPreferences;

import java.util.ArrayList;

/**
 * The older bookmarks: a list of page numbers kept in the preferences, under the key "bookmarks"
 * as "12,300,5". Each change is written back to the preferences last loaded.
 */
public class BookmarksManagerImpl {
    private static final String PREF_BOOKMARKS = "bookmarks";

    public static BookmarksManagerImpl instance = new BookmarksManagerImpl();

    private static SharedPreferences preferences;

    private ArrayList<Integer> bookmarks = new ArrayList<Integer>();

    public static BookmarksManagerImpl getInstance() {
        return instance;
    }

    public static void load(SharedPreferences prefs) {
        preferences = prefs;
        instance.bookmarks.clear();
        for (String page : prefs.getString(PREF_BOOKMARKS, "").split(",")) {
            if (page.length() > 0) {
                instance.bookmarks.add(Integer.valueOf(page));
            }
        }
    }

    public static void save(SharedPreferences prefs) {
        StringBuilder pages = new StringBuilder();
        for (Integer page : instance.bookmarks) {
            if (pages.length() > 0) {
                pages.append(',');
            }
            pages.append(page);
        }
        prefs.edit().putString(PREF_BOOKMARKS, pages.toString()).commit();
    }

    /** Reads the list again from the preferences last loaded. */
    public static void refresh() {
        if (preferences != null) {
            load(preferences);
        }
    }

    /** Adds the page, or removes it when present; true when the page is bookmarked afterwards. */
    public static boolean toggleBookmarkState(int page) {
        if (!instance.bookmarks.remove(Integer.valueOf(page))) {
            instance.bookmarks.add(page);
        }
        store();
        return instance.contains(page);
    }

    public static void removeAt(int index) {
        instance.bookmarks.remove(index);
        store();
    }

    /** The page of the bookmark at index. */
    public static int getBookmarks(Integer index) {
        return instance.bookmarks.get(index);
    }

    public ArrayList<Integer> getBookmarks() {
        return bookmarks;
    }

    public boolean contains(int page) {
        return bookmarks.contains(page);
    }

    private static void store() {
        if (preferences != null) {
            save(preferences);
        }
    }
}
