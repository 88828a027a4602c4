/*
 * Base for the Db value records: id, profile and name, where an id of 0 marks a record not yet
 * saved, plus toContentValues, which returns an empty map unless a subclass such as DbMeter
 * overrides it.
 */
package com.valnozo.core.preferences.db;

import android.content.ContentValues;

public  abstract class DbValue {

    protected long id = 0;
    protected long profile = 0;
    protected String name;

    public boolean dirty = false;
    public boolean hidden = false;
    public boolean checked = false;


    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getProfile() {
        return profile;
    }

    public void setProfile(long profile) {
        this.profile = profile;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("name:").append(name).append(", id:").append(id);
        return sb.toString();
    }

    public ContentValues toContentValues() {
        return new ContentValues();
    }
}
