/*
 * Plain holder for one profile row, with the column names and SQL types used for its name, note
 * and current columns.
 */
package com.valnozo.core.content;

/**
 * POJO that matches the profile db schema.
 * 
 */
public class Profile  {

    public static final String COLUMN_NAME_NAME = "name";
    public static final String COLUMN_NAME_NOTE = "note";
    public static final String COLUMN_NAME_CURRENT = "current";

    public static final String COLUMN_TYPE_NAME = "TEXT";
	public static final String COLUMN_TYPE_NOTE = "TEXT";
	public static final String COLUMN_TYPE_CURRENT = "BOOLEAN";

	private static final String TAG = Profile.class.getSimpleName();

    /**
     * -1 marks a profile without a database id; ProfileProviderUtilsImpl leaves _id out of the
     * values for any negative id, and insertProfile resets the id to -1.
     */
    private long id = -1;
    /**
     * Name and note start empty rather than null.
     */
    private String name = "";
    private String note = "";
    private boolean current = false;

    public Profile() {
    }
    
    public Profile(long id) {
        this.id = id;
    }

    public Profile(String name) {
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public void setId(long val) {
        id = val;
    }

	public String getName() {
		return name;
	}

	public void setName(String val) {
		name = val;		
	}

	public String getNote() {
		return note;
	}

	public void setNote(String val) {
		note = val;
	}

	public boolean isCurrent() {
		return current;
	}

	public void setCurrent(boolean val) {
		current = val;
	}

}
