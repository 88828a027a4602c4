/*
 * Wraps a TripStatus trip meter as a stored record. The id, name and profile setters copy their
 * values into the meter as well, and toContentValues flattens the meter's fields into one column
 * map for a database row. The default constructor creates a fresh meter, so the overridden setters
 * can write to it at once.
 */
package com.valnozo.core.preferences.db;

import android.content.ContentValues;
import android.location.Location;

import com.valnozo.core.data.TripStatus;
import com.valnozo.core.events.LocationText;

public class DbMeter extends DbValue {

    /**
     * The setters below write through to this object, so it must be non-null when they run;
     * setMeter swaps it without copying the record's id, name or profile into the new meter.
     */
    TripStatus meter = null;

    public DbMeter() {
        this.name = "default";
        this.meter = new TripStatus();
    }

    @Override
    public long getId() {
        return id;
    }

    /**
     * The record id is also passed to the meter's setCreatedAt, so both change together.
     */
    @Override
    public void setId(long id) {
        this.id = id;
        meter.setCreatedAt(id);
    }

    @Override
    public void setName(String name) {
        this.name = name;
        meter.setName(name);
    }

    /**
     * The profile id is also handed to the meter's setModifiedAt.
     */
    @Override
    public void setProfile(long profile) {
        this.profile = profile;
        meter.setModifiedAt(profile);
    }

    public TripStatus getMeter() {
        return meter;
    }
    public void setMeter(TripStatus meter) {
        this.meter = meter;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("DbMeter :").append(name)
                .append(", val:").append(meter.toString())
                .append(", profile:").append(profile)
                .append(", id:").append(id);
        return sb.toString();
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();

        // Zero marks a record not yet saved, as in DbStringSet.save, so no id column is written
        // for it.
        if (id != 0) {
            values.put("id", id);
        }

        // The name is read from the meter, not from the name field; setName keeps them equal, but
        // setMeter can make them differ.
        values.put("name", meter.getName());
        values.put("profile", profile);
        values.put("type", meter.getLastTimestamp());

        values.put("finished", meter.isFinished());
        values.put("reset", (int) meter.getResetMode());
        values.put("reset_tm", meter.getResetTime());
        values.put("begin_tm", meter.getBeginTime());
        values.put("end_tm", meter.getEndTime());
        values.put("total_tm", meter.getTotalTime());
        values.put("moving_tm", meter.getMovingTime());
        values.put("begin_dist", meter.getBeginDistance());
        values.put("total_dist", meter.getTotalDistance());
        values.put("max_dist", meter.getMaxDistance());
        values.put("last_abs_dist", meter.getLastAbsDistance());
        values.put("total_elev", meter.getElevationGain());
        values.put("max_alt", meter.getLastElevation());
        values.put("min_alt", meter.getMaxElevation());
        values.put("trackable", meter.isTrackable());
        values.put("max_speed", meter.getMaxSpeed());
        values.put("max_speed_tm", meter.getMaxTime());
        values.put("last_speed", meter.getLastSpeed());
        values.put("avrg_speed", meter.getAverageSpeed());

        // A missing start or end location is replaced by an empty Location with provider "none",
        // so formatLocation always gets an object and both location columns are written.
        Location loc = meter.getStartLocation();
        if (loc == null) {
            loc = new Location("none");
        }
        String s = LocationText.formatLocation(loc);
        values.put("start_loc", s);

        loc = meter.getEndLocation();
        if (loc == null) {
            loc = new Location("none");
        }
        s = LocationText.formatLocation(loc);
        values.put("end_loc", s);
        values.put("start_addr", meter.getStartAddress());
        values.put("end_addr", meter.getEndAddress());
        values.put("note", meter.getNote());

        return values;
    }
}
