/*
 * Builds one SELECT from the where clauses and order, binds each argument as a string, and turns
 * every result row into a model object through TableInfo.newRow.
 */
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Stand-in for ActiveAndroid's com.activeandroid.query.From: a SELECT on one model's table.
 * where() calls are joined with AND; their arguments are bound as SQL parameters (booleans as 1/0,
 * dates as epoch milliseconds, models as their row id).
 */
public final class From {

    private final Class<? extends Model> type;
    private final StringBuilder where = new StringBuilder();
    private final List<Object> arguments = new ArrayList<>();
    private String orderBy;

    From(Class<? extends Model> type) {
        this.type = type;
    }

    public From where(String clause) {
        if (where.length() > 0) {
            where.append(" AND ");
        }
        where.append(clause);
        return this;
    }

    public From where(String clause, Object... args) {
        where(clause);
        for (Object arg : args) {
            arguments.add(arg);
        }
        return this;
    }

    public From orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    /** All matching rows, as objects of the model class; empty when none match. */
    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute() {
        return (List<T>) query(null);
    }

    /** The first matching row, or null. */
    @SuppressWarnings("unchecked")
    public <T extends Model> T executeSingle() {
        List<? extends Model> rows = query("1");
        return rows.isEmpty() ? null : (T) rows.get(0);
    }

    private List<? extends Model> query(String limit) {
        TableInfo info = Cache.getTableInfo(type);
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(info.getTableName());
        if (where.length() > 0) {
            sql.append(" WHERE ").append(where);
        }
        if (orderBy != null) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        if (limit != null) {
            sql.append(" LIMIT ").append(limit);
        }
        String[] args = new String[arguments.size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = toSqlArgument(arguments.get(i));
        }
        List<Model> rows = new ArrayList<>();
        Cursor cursor = Cache.openDatabase().rawQuery(sql.toString(), args);
        try {
            while (cursor.moveToNext()) {
                // A new object is built for each row, even one loaded before; ActiveAndroid
                // returns its cached object for that row instead.
                rows.add(info.newRow(cursor));
            }
        } finally {
            cursor.close();
        }
        return rows;
    }

    private static String toSqlArgument(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Date) {
            return String.valueOf(((Date) value).getTime());
        }
        if (value instanceof Model) {
            return String.valueOf(((Model) value).getId());
        }
        return value.toString();
    }
}
