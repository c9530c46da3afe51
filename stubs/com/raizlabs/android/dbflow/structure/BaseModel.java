// Stands in for DBFlow's BaseModel: a model that saves itself into its table.
package com.raizlabs.android.dbflow.structure;

import android.database.sqlite.SQLiteDatabase;

import com.raizlabs.android.dbflow.config.FlowManager;

public abstract class BaseModel {
    /** Saves this row, replacing a stored row with the same primary key. */
    public boolean save() {
        ModelAdapter<BaseModel> adapter = FlowManager.getModelAdapter(getClass());
        return FlowManager.getDatabase().insertWithOnConflict(adapter.getTableName(), null,
                adapter.toContentValues(this), SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }
}
