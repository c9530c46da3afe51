// Stands in for DBFlow's generated ModelAdapter: how one model class maps to its SQLite table.
package com.raizlabs.android.dbflow.structure;

import android.content.ContentValues;
import android.database.Cursor;

public interface ModelAdapter<T> {
    String getTableName();

    /** A CREATE TABLE IF NOT EXISTS statement for the table. */
    String getCreationQuery();

    ContentValues toContentValues(T model);

    /** The model of the cursor's current row; reads columns by name. */
    T loadFromCursor(Cursor cursor);
}
