package com.galriro.core.db.table;

/**
 * One column of a hover.db table: its name, its SQL type and, when not empty, its default value.
 */
public class ColumnDef {
    public final String name;
    public final String type;
    public final String defaultValue;

    public ColumnDef(String name, String type) {
        this(name, type, null);
    }

    public ColumnDef(String name, String type, String defaultValue) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
    }
}
