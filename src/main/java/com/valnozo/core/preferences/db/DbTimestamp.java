/*
 * Holds a name, an id and a creation time, captured as text in yyyy-MM-dd HH:mm:ss form when the
 * object is built; it does not extend DbValue.
 */
package com.valnozo.core.preferences.db;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DbTimestamp {
    private long id = 0;
    private String name;
    private String timestamp;
    /**
     * Set only by the constructors and never changed afterwards.
     */
    private final boolean temporary;

    /**
     * Each instance has its own formatter, built before the constructor bodies run, and it uses
     * the device's default locale.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    public DbTimestamp(int id, String name, boolean temporary) {
        this.id = id;
        this.name = name;
        this.temporary = temporary;
        timestamp = dateFormat.format(new Date());
    }

    public DbTimestamp(String name, boolean temporary) {
        this.name = name;
        this.temporary = temporary;
        timestamp = dateFormat.format(new Date());
    }

    /**
     * Here the name stays null and the id stays 0.
     */
    public DbTimestamp(boolean temporary) {
        this.temporary = temporary;
        timestamp = dateFormat.format(new Date());
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public boolean isTemporary() {
        return temporary;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The text is stored as given, with no check against the format above.
     */
    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
