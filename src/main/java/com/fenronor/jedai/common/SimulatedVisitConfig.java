/*
 * Holds the settings for one simulated visit, filled in through the nested Builder and read back
 * through getters. The config keeps a reference to the builder that made it instead of copying its
 * fields, so every getter reads the builder's current values: calling a setter on the same builder
 * after build() changes what the already built config returns. build() checks only that a start
 * date was set. Accuracy, coordinates and timezone offset default to zero when left unset, and the
 * end date and both country strings default to null.
 */
package com.fenronor.jedai.common;

import java.util.Date;

/**
 * Config of simulated visit
 */
public class SimulatedVisitConfig {

    private final Builder mBuilder;

    /**
     * Should not be constructed directly, please use {@link SimulatedVisitConfig.Builder}
     */
    SimulatedVisitConfig(Builder builder) {
        mBuilder = builder;
    }

    public static class Builder {

        private float mAccuracy;
        private Date mEndDate;
        private double mLatitude;
        private double mLongitude;
        private String mNetCountry;
        private String mSimCountry;
        private Date mStartDate;
        private int mTimezoneOffset;

        /**
         * The start date is the only required field, and a missing one throws
         * IllegalStateException, so build() never returns a config without it. The end date is not
         * checked: it may be null, and nothing compares it with the start.
         */
        private void validate() {
            if(mStartDate == null) {
                throw new IllegalStateException("Start date must be set");
            }
        }

        public SimulatedVisitConfig build() {
            validate();
            return new SimulatedVisitConfig(this);
        }

        public Builder setAccuracy(float accuracy) {
            mAccuracy = accuracy;
            return this;
        }

        /**
         * Latitude and longitude are always set together, and neither is range checked.
         */
        public Builder setCoordinates(double latitude, double longitude) {
            mLatitude = latitude;
            mLongitude = longitude;
            return this;
        }

        public Builder setNetCountry(String netCountry) {
            mNetCountry = netCountry;
            return this;
        }

        public Builder setSimCountry(String simCountry) {
            mSimCountry = simCountry;
            return this;
        }

        /**
         * You can set a different timezone just to simulate visit events in multiple timezones
         */
        public Builder setTimezoneOffset(int timezoneOffset) {
            mTimezoneOffset = timezoneOffset;
            return this;
        }

        public Builder setVisitEnd(Date date) {
            mEndDate = date;
            return this;
        }

        public Builder setVisitStart(Date date) {
            mStartDate = date;
            return this;
        }
    }

    public float getAccuracy() {
        return mBuilder.mAccuracy;
    }

    public Date getEndDate() {
        return mBuilder.mEndDate;
    }

    public double getLatitude() {
        return mBuilder.mLatitude;
    }

    public double getLongitude() {
        return mBuilder.mLongitude;
    }

    public String getNetCountry() {
        return mBuilder.mNetCountry;
    }

    public String getSimCountry() {
        return mBuilder.mSimCountry;
    }

    public Date getStartDate() {
        return mBuilder.mStartDate;
    }

    public int getTimezoneOffset() {
        return mBuilder.mTimezoneOffset;
    }
}
