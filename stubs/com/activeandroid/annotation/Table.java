package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for ActiveAndroid's com.activeandroid.annotation.Table: names the SQLite table a
 * {@link com.activeandroid.Model} subclass is stored in, and its row-id column.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Table {

    String DEFAULT_ID_NAME = "Id";

    String name();

    String id() default DEFAULT_ID_NAME;
}
