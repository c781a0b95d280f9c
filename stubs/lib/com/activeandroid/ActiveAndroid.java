/*
 * Stand-in for ActiveAndroid (not served on Maven Central): a small replacement over Android's
 * SQLite with what this app calls. initialize opens the database; each model's table is created
 * from its @Table and @Column annotations the first time the model is used.
 */
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Unlike ActiveAndroid, which reads the database name and version from the manifest and creates
 * every model's table when the database is first made, this stub keeps a fixed name at version 1,
 * leaves onCreate and onUpgrade empty, and creates each model's table only when getDatabase first
 * sees that model.
 */
public final class ActiveAndroid {
    private static final String DB_NAME = "Application.db";

    private static Context application;
    private static SQLiteOpenHelper helper;
    private static final Set<Class<?>> created = new HashSet<Class<?>>();

    private ActiveAndroid() {
    }

    /** Opens the database of this application; a second call for the same application does nothing. */
    public static synchronized void initialize(Context context) {
        if (application == context.getApplicationContext()) {
            return;
        }
        application = context.getApplicationContext();
        created.clear();
        helper = new SQLiteOpenHelper(application, DB_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /** The open database, with the table of model created when it is missing. */
    public static synchronized SQLiteDatabase getDatabase(Class<?> model) {
        if (helper == null) {
            throw new IllegalStateException("ActiveAndroid.initialize was not called");
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        if (created.add(model)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                    .append(tableName(model)).append(" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field field : columns(model)) {
                Column column = field.getAnnotation(Column.class);
                sql.append(", ").append(columnName(field)).append(' ').append(sqlType(field.getType()));
                if (column.unique()) {
                    sql.append(" UNIQUE ON CONFLICT ").append(column.onUniqueConflict().name());
                }
            }
            db.execSQL(sql.append(')').toString());
        }
        return db;
    }

    public static String tableName(Class<?> model) {
        Table table = model.getAnnotation(Table.class);
        return table != null ? table.name() : model.getSimpleName();
    }

    static String columnName(Field field) {
        String name = field.getAnnotation(Column.class).name();
        return name.isEmpty() ? field.getName() : name;
    }

    static List<Field> columns(Class<?> model) {
        List<Field> fields = new ArrayList<Field>();
        for (Class<?> c = model; c != null && c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Column.class)) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static String sqlType(Class<?> type) {
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == boolean.class || type == Boolean.class || Model.class.isAssignableFrom(type)) {
            return "INTEGER";
        }
        if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
            return "REAL";
        }
        return "TEXT";
    }
}
