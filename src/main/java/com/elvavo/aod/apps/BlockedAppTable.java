/*
 * Maps BlockedApp to and from the one-column blocked_app table. toContentValues writes the package
 * name under the column that the static packageName property names, and loadFromCursor reads it
 * back by that same name, so every method stays in step with one column name.
 */
package com.elvavo.aod.apps;

import android.content.ContentValues;
import android.database.Cursor;

import com.raizlabs.android.dbflow.sql.language.Property;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

/**
 * Table holder of BlockedApp: the blocked_app table, keyed by package name, and its column as a
 * property for queries.
 */
public final class BlockedAppTable implements ModelAdapter<BlockedApp> {
    public static final String TABLE_NAME = "blocked_app";

    public static final Property<String> packageName = new Property<>("package_name");

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String getCreationQuery() {
        // PRIMARY KEY makes inserting a second row for the same package fail.
        return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + packageName.getName() + " TEXT PRIMARY KEY)";
    }

    @Override
    public ContentValues toContentValues(BlockedApp app) {
        ContentValues values = new ContentValues();
        values.put(packageName.getName(), app.getPackageName());
        return values;
    }

    @Override
    public BlockedApp loadFromCursor(Cursor cursor) {
        return new BlockedApp(cursor.getString(cursor.getColumnIndexOrThrow(packageName.getName())));
    }
}
