// Stands in for DBFlow's Property: a column of a generated table holder, compared with eq(value).
package com.raizlabs.android.dbflow.sql.language;

public class Property<T> {
    private final String name;

    public Property(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** column = value, the value bound as a parameter. */
    public Operator eq(T value) {
        return new Operator(name, String.valueOf(value));
    }
}
