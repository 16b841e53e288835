// Stand-in for ActiveAndroid (com.activeandroid), which no registry serves: only the members this
// app uses. Starts a query that deletes rows.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Delete {
	public From from(Class<? extends Model> table) {
		return new From(table, true);
	}
}
