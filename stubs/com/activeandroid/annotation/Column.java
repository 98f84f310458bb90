package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for ActiveAndroid's com.activeandroid.annotation.Column: marks a field of a
 * {@link com.activeandroid.Model} subclass as a table column.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {

    /** SQLite's conflict clauses, used for a UNIQUE column's ON CONFLICT. */
    enum ConflictAction {
        ROLLBACK, ABORT, FAIL, IGNORE, REPLACE
    }

    String name() default "";

    boolean unique() default false;

    ConflictAction onUniqueConflict() default ConflictAction.FAIL;
}
