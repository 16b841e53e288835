// Stand-in for ActiveAndroid (com.activeandroid), which no registry serves: only the members this
// app uses. The table, condition and order of a query; values are bound as parameters.
package com.activeandroid.query;

import com.activeandroid.Model;
import com.activeandroid.QueryRunner;

import java.util.ArrayList;
import java.util.List;

public final class From {
	private final Class<? extends Model>	type;
	private final boolean					delete;
	private String							where;
	private final List<Object>				arguments	= new ArrayList<>();
	private String							orderBy;

	From(Class<? extends Model> type, boolean delete) {
		this.type = type;
		this.delete = delete;
	}

	public From where(String clause, Object... args) {
		where = where == null ? "(" + clause + ")" : where + " AND (" + clause + ")";
		for (Object arg : args) {
			arguments.add(arg);
		}
		return this;
	}

	public From orderBy(String orderBy) {
		this.orderBy = orderBy;
		return this;
	}

	/**
	 * The rows read, or for a delete null once the rows are gone.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Model> List<T> execute() {
		if (delete) {
			QueryRunner.delete(type, where, arguments);
			return null;
		}
		return (List<T>) QueryRunner.select(type, where, arguments, orderBy);
	}
}
