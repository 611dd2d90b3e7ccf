/*
 * Turns JSON arrays into plain Java objects by reflection. parse builds each item with
 * newInstance, matches every key to a field through findField, and set converts the value to that
 * field's type.
 */
package com.fenvibex.android.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class JsonUtils {

	/**
	 * One T per object of the array: each key sets the declared field of that name (in T or a
	 * superclass). Unknown keys and null values are skipped; a null array gives an empty list.
	 */
	public static <T> List<T> parse(JSONArray array, Class<T> type) throws JSONException {
		List<T> result = new ArrayList<T>();
		if (array == null) {
			return result;
		}
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.getJSONObject(i);
			T item = newInstance(type);
			Iterator<String> keys = obj.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				Field field = findField(type, key);
				// isNull holds for a JSON null, so such keys leave the field at its constructor
				// default.
				if (field != null && !obj.isNull(key)) {
					set(item, field, obj, key);
				}
			}
			result.add(item);
		}
		return result;
	}

	static <T> T newInstance(Class<T> type) {
		try {
			// Needs a no-argument constructor, which may be private because of setAccessible.
			Constructor<T> ctor = type.getDeclaredConstructor();
			ctor.setAccessible(true);
			return ctor.newInstance();
		} catch (Exception e) {
			throw new IllegalArgumentException("no usable no-arg constructor in " + type, e);
		}
	}

	static Field findField(Class<?> type, String name) {
		for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				// A static field of that name is passed over, and the search goes on in the
				// superclass.
				if (!Modifier.isStatic(f.getModifiers())) {
					f.setAccessible(true);
					return f;
				}
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		return null;
	}

	private static void set(Object item, Field field, JSONObject obj, String key) throws JSONException {
		Class<?> t = field.getType();
		Object value;
		if (t == String.class) {
			value = obj.getString(key);
		} else if (t == Integer.class || t == int.class) {
			// The typed getters throw JSONException when the value cannot be coerced, and that
			// aborts the whole parse.
			value = obj.getInt(key);
		} else if (t == Long.class || t == long.class) {
			value = obj.getLong(key);
		} else if (t == Double.class || t == double.class) {
			value = obj.getDouble(key);
		} else if (t == Float.class || t == float.class) {
			// Narrowed from double, so 0.1 becomes the nearest float.
			value = (float) obj.getDouble(key);
		} else if (t == Boolean.class || t == boolean.class) {
			value = obj.getBoolean(key);
		} else {
			// Other types get the raw value only when it fits: a JSONArray field takes a
			// JSONArray, while a List field is left unset.
			value = obj.get(key);
			if (!t.isInstance(value)) {
				return;
			}
		}
		try {
			field.set(item, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
