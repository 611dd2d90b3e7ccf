package com.fenvibex.android.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fenvibex.android.log.Logger;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stores one entity class in one table of a database file that other managers share. The table is
 * named by the class's static TABLE_NAME, else its simple name; its columns are the class's fields
 * (superclass fields first), "id" being the INTEGER PRIMARY KEY. Boolean is stored as 0/1 and
 * Date as milliseconds. A subclass with no entity class (SqliteHelper) gives the table, its columns
 * and the row mapping itself by overriding tableName, colums and cursorToImpl.
 */
public class Sqlite2Manager extends SQLiteOpenHelper {
	protected Context context;
	private final Class<?> entityClass;
	private final String tableName;
	private final List<Field> fields = new ArrayList<Field>();

	public Sqlite2Manager(Context context, String dbName, int version, Class<?> entityClass) {
		super(context, dbName, null, version);
		this.context = context;
		this.entityClass = entityClass;
		this.tableName = entityClass == null ? null : tableNameOf(entityClass);
		List<Class<?>> hierarchy = new ArrayList<Class<?>>();
		for (Class<?> c = entityClass; c != null && c != Object.class; c = c.getSuperclass()) {
			hierarchy.add(0, c);
		}
		for (Class<?> c : hierarchy) {
			for (Field f : c.getDeclaredFields()) {
				int mod = f.getModifiers();
				if (!Modifier.isStatic(mod) && !Modifier.isTransient(mod) && !f.isSynthetic() && sqlType(f) != null) {
					f.setAccessible(true);
					fields.add(f);
				}
			}
		}
	}

	private static String tableNameOf(Class<?> cls) {
		try {
			Field f = cls.getDeclaredField("TABLE_NAME");
			if (Modifier.isStatic(f.getModifiers()) && f.getType() == String.class) {
				f.setAccessible(true);
				return (String) f.get(null);
			}
		} catch (Exception e) {
			// no TABLE_NAME: the simple name is used
		}
		return cls.getSimpleName();
	}

	private static String sqlType(Field f) {
		Class<?> t = f.getType();
		if (t == String.class) {
			return "TEXT";
		} else if (t == Float.class || t == float.class || t == Double.class || t == double.class) {
			return "REAL";
		} else if (t == Integer.class || t == int.class || t == Long.class || t == long.class
				|| t == Boolean.class || t == boolean.class || t == Date.class) {
			return "INTEGER";
		}
		return null;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		createTable(db);
	}

	// every manager of the shared file creates its own table, since onCreate runs once per file
	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		if (!db.isReadOnly()) {
			createTable(db);
		}
	}

	public String tableName() {
		return tableName;
	}

	/**
	 * Column names and SQL types, "id" left out: the entity's fields.
	 */
	public Map<String, String> colums() {
		Map<String, String> cols = new LinkedHashMap<String, String>();
		for (Field f : fields) {
			if (!f.getName().equals("id")) {
				cols.put(f.getName(), sqlType(f));
			}
		}
		return cols;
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
	 * Inserts the entity and sets its id to the new row's; a null createdOn date is set to now.
	 */
	public void saveEntity(Object entity) {
		for (Field f : fields) {
			if (f.getName().equals("createdOn") && f.getType() == Date.class && get(f, entity) == null) {
				set(f, entity, new Date());
			}
		}
		long rowId = getWritableDatabase().insert(tableName(), null, toValues(entity));
		if (rowId == -1) {
			Logger.log(this, "insert into " + tableName() + " failed");
			return;
		}
		Field idField = field(entity, "id");
		if (idField != null) {
			set(idField, entity, idField.getType() == Long.class || idField.getType() == long.class ? (Object) rowId : (Object) (int) rowId);
		}
	}

	public void updateEntity(Object entity) {
		getWritableDatabase().update(tableName(), toValues(entity), "id=?", new String[] {String.valueOf(get(field(entity, "id"), entity))});
	}

	public void deleteEntity(Object entity) {
		getWritableDatabase().delete(tableName(), "id=?", new String[] {String.valueOf(get(field(entity, "id"), entity))});
	}

	public void deleteAll() {
		getWritableDatabase().delete(tableName(), null, null);
	}

	public <T> List<T> queryHelper(String[] columns) {
		return queryHelper(columns, null, null, null);
	}

	public <T> List<T> queryHelper(String[] columns, String selection, String[] selectionArgs) {
		return queryHelper(columns, selection, selectionArgs, null);
	}

	/**
	 * The rows as entities, in query order; an empty list when none match.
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

	public Object cursorToImpl(Cursor cursor) {
		Object entity;
		try {
			Constructor<?> ctor = entityClass.getDeclaredConstructor();
			ctor.setAccessible(true);
			entity = ctor.newInstance();
		} catch (Exception e) {
			throw new IllegalStateException("cannot create " + entityClass, e);
		}
		for (Field f : fields) {
			int i = cursor.getColumnIndex(f.getName());
			if (i < 0) {
				continue;
			}
			Class<?> t = f.getType();
			if (t == Boolean.class || t == boolean.class) {
				set(f, entity, !cursor.isNull(i) && cursor.getLong(i) != 0);
			} else if (cursor.isNull(i)) {
				if (!t.isPrimitive()) {
					set(f, entity, null);
				}
			} else if (t == String.class) {
				set(f, entity, cursor.getString(i));
			} else if (t == Integer.class || t == int.class) {
				set(f, entity, cursor.getInt(i));
			} else if (t == Long.class || t == long.class) {
				set(f, entity, cursor.getLong(i));
			} else if (t == Float.class || t == float.class) {
				set(f, entity, cursor.getFloat(i));
			} else if (t == Double.class || t == double.class) {
				set(f, entity, cursor.getDouble(i));
			} else if (t == Date.class) {
				set(f, entity, new Date(cursor.getLong(i)));
			}
		}
		return entity;
	}

	private ContentValues toValues(Object entity) {
		ContentValues values = new ContentValues();
		for (String col : colums().keySet()) {
			putValue(values, col, get(field(entity, col), entity));
		}
		return values;
	}

	/**
	 * Puts a field value as its SQLite form: Boolean as 0/1, Date as milliseconds, null as NULL.
	 */
	private static void putValue(ContentValues values, String column, Object value) {
		if (value == null) {
			values.putNull(column);
		} else if (value instanceof Boolean) {
			values.put(column, ((Boolean) value) ? 1 : 0);
		} else if (value instanceof Date) {
			values.put(column, ((Date) value).getTime());
		} else if (value instanceof Float || value instanceof Double) {
			values.put(column, ((Number) value).doubleValue());
		} else if (value instanceof Number) {
			values.put(column, ((Number) value).longValue());
		} else {
			values.put(column, value.toString());
		}
	}

	/**
	 * The entity's field of that name, in its class or a superclass; null when it has none.
	 */
	private static Field field(Object entity, String name) {
		for (Class<?> c = entity.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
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
			return f == null ? null : f.get(entity);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void set(Field f, Object entity, Object value) {
		try {
			f.set(entity, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
