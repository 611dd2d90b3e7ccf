package com.fenvibex.android.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fenvibex.android.log.Logger;
import com.fenvibex.android.manager.Sqlite2Manager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A table store whose subclass names the table (tableName), its columns and SQL types (colums)
 * and how a row becomes an object (cursorToImpl). The table also has an "id" INTEGER PRIMARY KEY,
 * always the first of allColums.
 */
public abstract class SqliteHelper extends SQLiteOpenHelper {

	public SqliteHelper(Context context, String dbName, int version) {
		super(context, dbName, null, version);
	}

	public abstract String tableName();

	public abstract Map<String, String> colums();

	public abstract Object cursorToImpl(Cursor cursor);

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		createTable(db);
	}

	// the database file is shared, so each helper creates its own table when it is missing
	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		if (!db.isReadOnly()) {
			createTable(db);
		}
	}

	private void createTable(SQLiteDatabase db) {
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"" + tableName() + "\" (\"id\" INTEGER PRIMARY KEY AUTOINCREMENT");
		for (Map.Entry<String, String> col : colums().entrySet()) {
			sql.append(", \"").append(col.getKey()).append("\" ").append(col.getValue());
		}
		db.execSQL(sql.append(")").toString());
	}

	public String[] allColums() {
		List<String> cols = new ArrayList<String>();
		cols.add("id");
		cols.addAll(colums().keySet());
		return cols.toArray(new String[cols.size()]);
	}

	/**
	 * Inserts a row whose values are the entity's fields named like the columns (in its class or a
	 * superclass), and sets the entity's id field to the new row's id.
	 */
	public void saveEntity(Object entity) {
		ContentValues values = new ContentValues();
		for (String col : colums().keySet()) {
			Field f = findField(entity.getClass(), col);
			Sqlite2Manager.putValue(values, col, f == null ? null : get(f, entity));
		}
		long rowId = getWritableDatabase().insert(tableName(), null, values);
		if (rowId == -1) {
			Logger.log(this, "insert into " + tableName() + " failed");
			return;
		}
		Field id = findField(entity.getClass(), "id");
		if (id != null) {
			Class<?> t = id.getType();
			try {
				if (t == Long.class || t == long.class) {
					id.set(entity, rowId);
				} else if (t == Integer.class || t == int.class) {
					id.set(entity, (int) rowId);
				}
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	public <T> List<T> queryHelper(String[] columns) {
		return queryHelper(columns, null, null);
	}

	public <T> List<T> queryHelper(String[] columns, String selection, String[] selectionArgs) {
		return queryHelper(columns, selection, selectionArgs, null);
	}

	/**
	 * The rows through cursorToImpl, in query order; an empty list when none match.
	 */
	@SuppressWarnings("unchecked")
	public <T> List<T> queryHelper(String[] columns, String selection, String[] selectionArgs, String orderBy) {
		List<T> result = new ArrayList<T>();
		Cursor cursor = getWritableDatabase().query(tableName(), columns, selection, selectionArgs, null, null, orderBy);
		try {
			while (cursor.moveToNext()) {
				result.add((T) cursorToImpl(cursor));
			}
		} finally {
			cursor.close();
		}
		return result;
	}

	public void truncate() {
		getWritableDatabase().delete(tableName(), null, null);
	}

	private static Field findField(Class<?> type, String name) {
		for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		return null;
	}

	private static Object get(Field f, Object entity) {
		try {
			return f.get(entity);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
