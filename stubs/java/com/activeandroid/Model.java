// Stand-in for ActiveAndroid (com.activeandroid), which no registry serves: only the members this
// app uses. A row of its class's table; the public fields marked @Column are its columns.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;

import java.lang.reflect.Field;

public abstract class Model {
	private Long	id;

	public final Long getId() {
		return id;
	}

	public final Long save() {
		SQLiteDatabase db = ActiveAndroid.getDatabase(getClass());
		ContentValues values = new ContentValues();
		try {
			for (Field field : getClass().getFields()) {
				Column column = field.getAnnotation(Column.class);
				if (column != null) {
					Object value = field.get(this);
					// Each non-null value is put as its String.valueOf text in this stub, unlike
					// ActiveAndroid, which puts numbers and booleans as typed values.
					values.put(column.name(), value == null ? null : value instanceof String ? (String) value : String.valueOf(value));
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		String table = ActiveAndroid.tableName(getClass());
		if (id == null) {
			id = db.insert(table, null, values);
		} else {
			db.update(table, values, "Id = ?", new String[] { id.toString() });
		}
		return id;
	}

	public final void delete() {
		ActiveAndroid.getDatabase(getClass()).delete(ActiveAndroid.tableName(getClass()), "Id = ?", new String[] { id.toString() });
	}

	/**
	 * Fills a new instance of the class from the current row of the cursor.
	 */
	static <T extends Model> T load(Class<T> type, Cursor cursor) throws ReflectiveOperationException {
		T model = type.newInstance();
		((Model) model).id = cursor.getLong(cursor.getColumnIndex("Id"));
		for (Field field : type.getFields()) {
			Column column = field.getAnnotation(Column.class);
			if (column == null) {
				continue;
			}
			int index = cursor.getColumnIndex(column.name());
			// Only String, long, int and boolean fields are filled in this stub; fields of any
			// other type keep their default.
			Class<?> fieldType = field.getType();
			if (fieldType == String.class) {
				field.set(model, cursor.getString(index));
			} else if (fieldType == long.class || fieldType == Long.class) {
				field.set(model, cursor.getLong(index));
			} else if (fieldType == int.class || fieldType == Integer.class) {
				field.set(model, cursor.getInt(index));
			} else if (fieldType == boolean.class || fieldType == Boolean.class) {
				field.set(model, cursor.getInt(index) != 0);
			}
		}
		return model;
	}
}
