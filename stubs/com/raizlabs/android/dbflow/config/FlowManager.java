// Stands in for DBFlow's FlowManager: holds the application context and the one SQLite database
// the models live in, and finds each model's table holder.
package com.raizlabs.android.dbflow.config;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.raizlabs.android.dbflow.structure.ModelAdapter;

import java.util.HashMap;
import java.util.Map;

public final class FlowManager {
    public static final String DATABASE_NAME = "AppDatabase.db";

    private static Context context;
    private static SQLiteOpenHelper helper;
    private static final Map<Class<?>, ModelAdapter<?>> adapters = new HashMap<>();

    private FlowManager() { }

    public static synchronized void init(FlowConfig config) {
        if (helper != null) {
            helper.close();
        }
        context = config.context;
        // Tables are created on first use by their holders, so the helper itself creates nothing.
        helper = new SQLiteOpenHelper(context, DATABASE_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) { }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }
        };
        adapters.clear();
    }

    /** The application context given to init. */
    public static Context getContext() {
        return context;
    }

    public static synchronized SQLiteDatabase getDatabase() {
        if (helper == null) {
            throw new IllegalStateException("FlowManager.init was not called");
        }
        return helper.getWritableDatabase();
    }

    /**
     * The table holder of a model class: the class named like the model plus "Table" (as DBFlow
     * generates model_Table). Its table is created, if missing, the first time it is asked for.
     */
    @SuppressWarnings("unchecked")
    public static synchronized <T> ModelAdapter<T> getModelAdapter(Class<? extends T> model) {
        ModelAdapter<T> adapter = (ModelAdapter<T>) adapters.get(model);
        if (adapter == null) {
            try {
                adapter = (ModelAdapter<T>) Class.forName(model.getName() + "Table", true, model.getClassLoader())
                        .getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("No table holder for " + model.getName(), e);
            }
            getDatabase().execSQL(adapter.getCreationQuery());
            adapters.put(model, adapter);
        }
        return adapter;
    }
}
