// Stand-in for ActiveAndroid (com.activeandroid), which no registry serves: only the members this
// app uses. Holds the app's SQLite database; each Model class gets its table on first use.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

public final class ActiveAndroid {
	private static SQLiteOpenHelper		helper;
	private static final Set<String>	created	= new HashSet<>();

	private ActiveAndroid() {
	}

	public static synchronized void initialize(Context context) {
		created.clear();
		helper = new SQLiteOpenHelper(context.getApplicationContext(), "Application.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	/**
	 * The database, with the table of the given Model class created if it is missing.
	 */
	static synchronized SQLiteDatabase getDatabase(Class<? extends Model> type) {
		SQLiteDatabase db = helper.getWritableDatabase();
		String table = tableName(type);
		if (created.add(table)) {
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table + " (Id INTEGER PRIMARY KEY AUTOINCREMENT");
			for (Field field : type.getFields()) {
				Column column = field.getAnnotation(Column.class);
				if (column != null) {
					// ActiveAndroid gives float and double fields REAL columns; this stub makes
					// every field that is not a String INTEGER.
					sql.append(", ").append(column.name()).append(field.getType() == String.class ? " TEXT" : " INTEGER");
				}
			}
			db.execSQL(sql.append(")").toString());
		}
		return db;
	}

	static String tableName(Class<? extends Model> type) {
		return type.getAnnotation(Table.class).name();
	}
}
