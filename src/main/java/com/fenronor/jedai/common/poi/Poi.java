package com.fenronor.jedai.common.poi;

import java.io.Serializable;

/**
 * A point of interest kept in the SDK's database: its id, name, type and centre.
 */
public class Poi implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long mId;
    private final String mName;
    private final String mType;
    private final Point mCenter;

    public Poi(long id, String name, String type, Point center) {
        mId = id;
        mName = name;
        mType = type;
        mCenter = center;
    }

    public long getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getType() {
        return mType;
    }

    public Point getCenter() {
        return mCenter;
    }
}
