package com.fenvibex.android.sql;

import android.content.Context;
import android.database.Cursor;

import com.fenvibex.android.manager.Sqlite2Manager;

import java.util.Map;

/**
 * A table store whose subclass names the table (tableName), its columns and SQL types (colums)
 * and how a row becomes an object (cursorToImpl). The table also has an "id" INTEGER PRIMARY KEY,
 * always the first of allColums; saveEntity takes each value from the entity's field of the
 * column's name.
 */
public abstract class SqliteHelper extends Sqlite2Manager {

	public SqliteHelper(Context context, String dbName, int version) {
		super(context, dbName, version, null);
	}

	public abstract String tableName();

	public abstract Map<String, String> colums();

	public abstract Object cursorToImpl(Cursor cursor);

	public void truncate() {
		deleteAll();
	}
}
