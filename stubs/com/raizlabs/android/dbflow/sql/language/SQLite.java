// Stands in for DBFlow's SQLite query entry: select and delete on a model's table through
// FlowManager's database, with condition values bound as parameters.
package com.raizlabs.android.dbflow.sql.language;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

import java.util.ArrayList;
import java.util.List;

public final class SQLite {
    private SQLite() { }

    /** SELECT the given columns (every column when none are given); from(Class) names the table. */
    public static Select select(Property<?>... properties) {
        return new Select(properties);
    }

    /** DELETE FROM the model's table. */
    public static <T> Query<T> delete(Class<T> table) {
        return new Query<>(null, table);
    }

    public static final class Select {
        private final Property<?>[] properties;

        Select(Property<?>[] properties) {
            this.properties = properties;
        }

        /** FROM */
        public <T> Query<T> from(Class<T> table) {
            return new Query<>(properties, table);
        }
    }

    public static final class Query<T> {
        private final String[] columns;
        private final boolean delete;
        private final ModelAdapter<T> adapter;
        private Operator where;

        Query(Property<?>[] properties, Class<T> table) {
            adapter = FlowManager.getModelAdapter(table);
            delete = properties == null;
            if (delete || properties.length == 0) {
                columns = null;
            } else {
                columns = new String[properties.length];
                for (int i = 0; i < properties.length; i++) {
                    columns[i] = properties[i].getName();
                }
            }
        }

        /** WHERE */
        public Query<T> where(Operator condition) {
            where = condition;
            return this;
        }

        /** The matching rows as models. */
        public List<T> queryList() {
            List<T> rows = new ArrayList<>();
            Cursor cursor = db().query(adapter.getTableName(), columns, selection(), selectionArgs(), null, null, null);
            try {
                while (cursor.moveToNext()) {
                    rows.add(adapter.loadFromCursor(cursor));
                }
            } finally {
                cursor.close();
            }
            return rows;
        }

        /** Async: here the statement still runs when execute() is called, on the calling thread. */
        public Query<T> async() {
            return this;
        }

        /** Executes the statement: a delete removes the matching rows, a select is run and dropped. */
        public void execute() {
            if (delete) {
                db().delete(adapter.getTableName(), selection(), selectionArgs());
            } else {
                queryList();
            }
        }

        private static SQLiteDatabase db() {
            return FlowManager.getDatabase();
        }

        private String selection() {
            return where == null ? null : where.getSelection();
        }

        private String[] selectionArgs() {
            return where == null ? null : where.getSelectionArgs();
        }
    }
}
