package com.valnozo.core.tracks.track2.cleaner;

/**
 * Rules of the track cleaner, read from the service's JSON "PARAMS" extra. Days count whole days,
 * distance is in meters and duration in milliseconds.
 */
public class CleanerSettings {
    public int keepDays = -1;
    public double minDistance = 0;
    public long minDuration = 0;
    public boolean matchName = false;
    public int deleteDays = 0;
}
