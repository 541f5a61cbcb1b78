/*
 * Marks an entity field that ActiveRecordBase maps to a table column.
 */
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 实体中存入表的字段，列名缺省为字段名
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
	/**
	 * Left empty, getColumnName falls back to the Java field name.
	 */
	String name() default "";
}
