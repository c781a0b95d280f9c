/* Stand-in for ActiveAndroid (not served): the table of a Select or Delete, with an optional where. */
package com.activeandroid.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike ActiveAndroid, whose Delete execute returns null, execute here first selects the matching
 * rows, ordered by Id, and returns them.
 */
public final class From {
    private final Class<? extends Model> table;
    private final boolean delete;
    private String where;
    private String[] args;

    From(Class<? extends Model> table, boolean delete) {
        this.table = table;
        this.delete = delete;
    }

    public From where(String clause, Object... values) {
        where = clause;
        args = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            args[i] = String.valueOf(values[i]);
        }
        return this;
    }

    /** The selected rows; for a Delete, the rows deleted before they went. */
    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute() {
        SQLiteDatabase db = ActiveAndroid.getDatabase(table);
        String name = ActiveAndroid.tableName(table);
        List<T> rows = new ArrayList<T>();
        Cursor cursor = db.query(name, null, where, args, null, null, "Id");
        try {
            while (cursor.moveToNext()) {
                rows.add((T) Model.load(table, cursor));
            }
        } finally {
            cursor.close();
        }
        if (delete) {
            db.delete(name, where, args);
        }
        return rows;
    }
}
