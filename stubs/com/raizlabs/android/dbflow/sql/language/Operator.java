// Stands in for DBFlow's Operator: a "column = ?" condition with its value kept apart as a bind argument.
package com.raizlabs.android.dbflow.sql.language;

public class Operator {
    private final String column;
    private final String value;

    Operator(String column, String value) {
        this.column = column;
        this.value = value;
    }

    public String getSelection() {
        return column + " = ?";
    }

    public String[] getSelectionArgs() {
        return new String[] { value };
    }
}
