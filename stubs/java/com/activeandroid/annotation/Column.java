// Stand-in for ActiveAndroid (com.activeandroid), which no registry serves: only the members this
// app uses. Marks a field of a Model stored in a column of that name.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
	/**
	 * This stub requires a name; in ActiveAndroid it may be left out, and the field's name is then
	 * used.
	 */
	String name();
}
