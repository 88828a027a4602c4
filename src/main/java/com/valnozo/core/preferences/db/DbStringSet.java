/*
 * Stores a named set of strings for a profile as one text column. The constructor and setValues
 * keep the set and its serialized text in step, setSerialized rebuilds the set from stored text,
 * and the static save writes name, serialized text and profile to the string_set table.
 */
package com.valnozo.core.preferences.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class DbStringSet extends DbValue {

    /**
     * Items are joined with this marker; ESCAPED_SEPARATOR is the same text as a regular
     * expression for String.split, with $ and , escaped.
     */
    private static String SEPARATOR = "_$,__";
    private static String ESCAPED_SEPARATOR = "_\\$\\,__";

    public static final String[] COLUMNS = new String[] {"id", "name", "value", "profile"};


    Set<String> values;
    String serialized;

    public DbStringSet() {
    }

    public DbStringSet(String name, Set<String> values, long profile) {
        this.name = name;
        this.values = values;
        this.serialized = serialize(values);
        this.profile = profile;
    }

    public Set<String> getValues() {
        return values;
    }

    public void setValues(Set<String> values) {
        this.values = values;
        this.serialized = serialize(values);
    }

    public void setSerialized(String string) {
        this.values = deserialize(string);
        this.serialized = string;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("DbStringSet :").append(name)
                .append(", val:").append(serialized)
                .append(", profile:").append(profile)
                .append(", id:").append(id);
        return sb.toString();
    }


    /**
     * Prepare set for saving to DB
     */
    private static String serialize(Set<String> set) {
        // An empty set becomes a fixed marker string, which deserialize checks for; the set must
        // not be null. Example: {"a","b"} gives a, the separator, then b, with no separator after
        // the last item, in the set's iteration order.
        StringBuilder sb = new StringBuilder();
        int size = set.size();
        int cnt=0;
        if (set.isEmpty()) {
            sb.append("_$$$_");
            return sb.toString();
        }

        for (String s : set) {
            sb.append(s);
            cnt++;
            if (cnt < size)
                sb.append(SEPARATOR);
        }
        return sb.toString();
    }

    private static Set<String> deserialize(String string) {
        Set<String> set = new HashSet<>();
        // Each piece between separators becomes one element, so duplicates collapse; the empty-set
        // marker gives an empty set.
        String[] vals = string.split(ESCAPED_SEPARATOR);
        if (!string.contentEquals("_$$$_")) { // not empty set
            for (String s : vals) {
                set.add(s);
            }
        }
        return set;
    }

    /**
     * Save the given value to DB using provided SQLite instance.
     * The value may be new, i.e. it has zero ID, or may be in DB
     * already. A new value gets the ID of the inserted row.
     * @return row ID, -1 on error
     */
    public static long save(SQLiteDatabase db, DbStringSet value ) {
        ContentValues initialValues = new ContentValues();
        long id = value.getId();
        long rowId = id;

        // A nonzero id means the row may already exist, so replace overwrites the row with that
        // id; a zero id inserts a new row.
        if (id != 0)
            initialValues.put("id", value.getId());
        initialValues.put("name", value.getName());
        initialValues.put("value", value.serialized);
        initialValues.put("profile", value.getProfile());
        if (rowId != 0)
            rowId = db.replace("string_set", null, initialValues);
        else
            rowId = db.insert("string_set", null, initialValues);
        // On success for a new value, for example insert returning 12, the object's id becomes 12,
        // so the next save takes the replace path.
        if (rowId == -1)  {
            Log.e("DbStringSet", "error replacing <" + value.getName() + ">,  id:" + value.getId()+ ",  value:" + value.getValues());
        } else if (id == 0) {
            // fill id of this object if it was not set previously
            value.setId(rowId);
        }

        return rowId;
    }

}
