package com.activeandroid.query;

import com.activeandroid.Model;

/**
 * Stand-in for ActiveAndroid's com.activeandroid.query.Select: the start of a query,
 * {@code new Select().from(Type.class).where(...).orderBy(...).execute()}.
 */
public final class Select {

    public From from(Class<? extends Model> table) {
        return new From(table);
    }
}
