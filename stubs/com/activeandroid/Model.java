/*
 * Maps a subclass's column fields to one SQLite row through the TableInfo that Cache makes on
 * first use, converting each value both ways.
 */
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import java.lang.reflect.Field;
import java.util.Date;

/**
 * Stand-in for ActiveAndroid's com.activeandroid.Model: a row of the table its subclass's
 * {@link com.activeandroid.annotation.Table} names. save() inserts the row the first time and
 * updates it after (a UNIQUE ... ON CONFLICT REPLACE column replaces an older row with the same
 * value on insert); delete() removes it. Values go to SQLite as bound parameters.
 */
public abstract class Model {

    private Long mId = null;

    public final Long getId() {
        return mId;
    }

    /** Writes the row and returns its id. */
    public final Long save() {
        TableInfo info = Cache.getTableInfo(getClass());
        ContentValues values = new ContentValues();
        for (Field field : info.getFields()) {
            putValue(values, TableInfo.columnName(field), readField(field));
        }
        if (mId == null) {
            // insertOrThrow throws an SQLException on a failed insert, while ActiveAndroid's save
            // calls insert and keeps the -1 it returns; no content-change notification is sent
            // here, unlike ActiveAndroid.
            mId = Cache.openDatabase().insertOrThrow(info.getTableName(), null, values);
        } else {
            Cache.openDatabase().update(info.getTableName(), values, info.getIdName() + "=?",
                    new String[]{mId.toString()});
        }
        return mId;
    }

    /** Removes the row; the object keeps its values and no longer has an id. */
    public final void delete() {
        if (mId == null) {
            return;
        }
        TableInfo info = Cache.getTableInfo(getClass());
        Cache.openDatabase().delete(info.getTableName(), info.getIdName() + "=?",
                new String[]{mId.toString()});
        mId = null;
    }

    /** Fills the columns and id of this object from the cursor's current row. */
    public final void loadFromCursor(Cursor cursor) {
        TableInfo info = Cache.getTableInfo(getClass());
        int idIndex = cursor.getColumnIndex(info.getIdName());
        mId = idIndex >= 0 && !cursor.isNull(idIndex) ? cursor.getLong(idIndex) : null;
        try {
            for (Field field : info.getFields()) {
                int index = cursor.getColumnIndex(TableInfo.columnName(field));
                if (index >= 0) {
                    writeField(this, field, cursor, index);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private Object readField(Field field) {
        try {
            return field.get(this);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void putValue(ContentValues values, String column, Object value) {
        if (value == null) {
            values.putNull(column);
        } else if (value instanceof Boolean) {
            values.put(column, (Boolean) value ? 1 : 0);
        } else if (value instanceof Date) {
            values.put(column, ((Date) value).getTime());
        } else if (value instanceof Model) {
            values.put(column, ((Model) value).getId());
        } else if (value instanceof Enum) {
            values.put(column, ((Enum<?>) value).name());
        } else if (value instanceof Long || value instanceof Integer || value instanceof Short
                || value instanceof Byte) {
            values.put(column, ((Number) value).longValue());
        } else if (value instanceof Float || value instanceof Double) {
            values.put(column, ((Number) value).doubleValue());
        } else if (value instanceof byte[]) {
            values.put(column, (byte[]) value);
        } else {
            values.put(column, value.toString());
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void writeField(Object model, Field field, Cursor cursor, int index)
            throws IllegalAccessException {
        Class<?> type = field.getType();
        if (cursor.isNull(index)) {
            if (!type.isPrimitive()) {
                field.set(model, null);
            }
            return;
        }
        Object value;
        if (type == long.class || type == Long.class) {
            value = cursor.getLong(index);
        } else if (type == int.class || type == Integer.class) {
            value = cursor.getInt(index);
        } else if (type == short.class || type == Short.class) {
            value = cursor.getShort(index);
        } else if (type == byte.class || type == Byte.class) {
            value = (byte) cursor.getInt(index);
        } else if (type == boolean.class || type == Boolean.class) {
            value = cursor.getInt(index) != 0;
        } else if (type == float.class || type == Float.class) {
            value = cursor.getFloat(index);
        } else if (type == double.class || type == Double.class) {
            value = cursor.getDouble(index);
        } else if (type == Date.class) {
            value = new Date(cursor.getLong(index));
        } else if (type == byte[].class) {
            value = cursor.getBlob(index);
        } else if (type == char.class || type == Character.class) {
            String s = cursor.getString(index);
            value = s.isEmpty() ? '\0' : s.charAt(0);
        } else if (type.isEnum()) {
            value = Enum.valueOf((Class<Enum>) type, cursor.getString(index));
        } else if (Model.class.isAssignableFrom(type)) {
            Class<? extends Model> modelType = (Class<? extends Model>) type;
            TableInfo info = Cache.getTableInfo(modelType);
            // A referenced model is queried again for every row, giving a new object each time,
            // whereas ActiveAndroid first looks in its entity cache for an object already loaded.
            value = new com.activeandroid.query.Select().from(modelType)
                    .where(info.getIdName() + " = ?", cursor.getLong(index)).executeSingle();
        } else {
            value = cursor.getString(index);
        }
        field.set(model, value);
    }
}
