// Stand-in for ActiveAndroid (com.activeandroid), which no registry serves: runs the queries that
// com.activeandroid.query builds, against the tables of ActiveAndroid's database.
package com.activeandroid;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public final class QueryRunner {
	private QueryRunner() {
	}

	private static String[] strings(List<Object> arguments) {
		String[] values = new String[arguments.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = String.valueOf(arguments.get(i));
		}
		return values;
	}

	public static <T extends Model> List<T> select(Class<T> type, String where, List<Object> arguments, String orderBy) {
		List<T> rows = new ArrayList<>();
		Cursor cursor = ActiveAndroid.getDatabase(type).query(ActiveAndroid.tableName(type), null, where, strings(arguments), null, null, orderBy);
		try {
			while (cursor.moveToNext()) {
				rows.add(Model.load(type, cursor));
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		} finally {
			cursor.close();
		}
		return rows;
	}

	public static void delete(Class<? extends Model> type, String where, List<Object> arguments) {
		ActiveAndroid.getDatabase(type).delete(ActiveAndroid.tableName(type), where, strings(arguments));
	}
}
