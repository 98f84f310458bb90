package com.activeandroid;

import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Part of the ActiveAndroid stand-in: a model class's table name, row-id column and column fields,
 * read from its {@link Table} and {@link Column} annotations, and the CREATE TABLE statement made
 * from them.
 */
public final class TableInfo {

    private final Class<? extends Model> type;
    private final String tableName;
    private final String idName;
    private final List<Field> fields;

    TableInfo(Class<? extends Model> type) {
        Table table = type.getAnnotation(Table.class);
        if (table == null) {
            throw new IllegalArgumentException(type.getName() + " has no @Table annotation");
        }
        this.type = type;
        this.tableName = table.name();
        this.idName = table.id();
        List<Field> columns = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Column.class) && !Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    columns.add(field);
                }
            }
        }
        this.fields = Collections.unmodifiableList(columns);
    }

    public Class<? extends Model> getType() {
        return type;
    }

    public String getTableName() {
        return tableName;
    }

    public String getIdName() {
        return idName;
    }

    /** A new object of the model class holding the cursor's current row. */
    public Model newRow(Cursor cursor) {
        try {
            Constructor<? extends Model> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            Model model = constructor.newInstance();
            model.loadFromCursor(cursor);
            return model;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot build " + type.getName() + " from a row", e);
        }
    }

    List<Field> getFields() {
        return fields;
    }

    /** The column name of a field: its @Column name, or the field name when that is empty. */
    static String columnName(Field field) {
        String name = field.getAnnotation(Column.class).name();
        return name.isEmpty() ? field.getName() : name;
    }

    String createTableSql() {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName)
                .append(" (").append(idName).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : fields) {
            Column column = field.getAnnotation(Column.class);
            sql.append(", ").append(columnName(field)).append(' ').append(sqlType(field.getType()));
            if (column.unique()) {
                sql.append(" UNIQUE ON CONFLICT ").append(column.onUniqueConflict().name());
            }
        }
        return sql.append(')').toString();
    }

    private static String sqlType(Class<?> type) {
        if (type == String.class || type == char.class || type == Character.class || type.isEnum()) {
            return "TEXT";
        }
        if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
            return "REAL";
        }
        if (type == byte[].class) {
            return "BLOB";
        }
        // Whole numbers, booleans (0/1), dates (epoch ms) and model references (row id).
        return "INTEGER";
    }
}
