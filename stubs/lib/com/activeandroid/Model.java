/*
 * Stand-in for ActiveAndroid (not served): the base of a table row. Columns are the fields marked
 * @Column; a field that is itself a Model is stored as that row's id and read back as the row.
 */
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.query.Select;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Unlike ActiveAndroid, which inserts a new row and updates a saved one in place, save here writes
 * a saved row with SQLite REPLACE, which deletes the row and inserts it again under the same Id.
 */
public abstract class Model {
    private Long mId;

    public final Long getId() {
        return mId;
    }

    public final Long save() {
        SQLiteDatabase db = ActiveAndroid.getDatabase(getClass());
        ContentValues values = new ContentValues();
        try {
            for (Field field : ActiveAndroid.columns(getClass())) {
                put(values, ActiveAndroid.columnName(field), field.get(this));
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        String table = ActiveAndroid.tableName(getClass());
        if (mId == null) {
            mId = db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } else {
            values.put("Id", mId);
            db.replace(table, null, values);
        }
        return mId;
    }

    public final void delete() {
        ActiveAndroid.getDatabase(getClass()).delete(ActiveAndroid.tableName(getClass()), "Id=?",
                new String[]{String.valueOf(mId)});
    }

    private static void put(ContentValues values, String key, Object value) {
        if (value == null) {
            values.putNull(key);
        } else if (value instanceof Model) {
            Model row = (Model) value;
            // A field that holds an unsaved row makes this stub save that row to get an id, where
            // ActiveAndroid stores only the id the row already has.
            values.put(key, row.getId() != null ? row.getId() : row.save());
        } else if (value instanceof Boolean) {
            values.put(key, (Boolean) value ? 1 : 0);
        } else if (value instanceof Integer || value instanceof Long) {
            values.put(key, ((Number) value).longValue());
        } else if (value instanceof Float || value instanceof Double) {
            values.put(key, ((Number) value).doubleValue());
        } else {
            values.put(key, value.toString());
        }
    }

    /** Fills a new row of type from the cursor's current position. */
    public static <T extends Model> T load(Class<T> type, Cursor cursor) {
        try {
            T row = type.newInstance();
            ((Model) row).mId = cursor.getLong(cursor.getColumnIndexOrThrow("Id"));
            for (Field field : ActiveAndroid.columns(type)) {
                int index = cursor.getColumnIndex(ActiveAndroid.columnName(field));
                if (index < 0 || cursor.isNull(index)) {
                    continue;
                }
                Class<?> t = field.getType();
                if (t == String.class) {
                    field.set(row, cursor.getString(index));
                } else if (t == boolean.class || t == Boolean.class) {
                    field.set(row, cursor.getLong(index) != 0);
                } else if (t == int.class || t == Integer.class) {
                    field.set(row, cursor.getInt(index));
                } else if (t == long.class || t == Long.class) {
                    field.set(row, cursor.getLong(index));
                } else if (t == double.class || t == Double.class) {
                    field.set(row, cursor.getDouble(index));
                } else if (t == float.class || t == Float.class) {
                    field.set(row, cursor.getFloat(index));
                } else if (Model.class.isAssignableFrom(t)) {
                    @SuppressWarnings("unchecked")
                    List<Model> found = new Select().from((Class<Model>) t)
                            .where("Id=?", cursor.getLong(index)).execute();
                    field.set(row, found.isEmpty() ? null : found.get(0));
                }
            }
            return row;
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
