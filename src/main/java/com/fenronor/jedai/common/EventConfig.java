package com.fenronor.jedai.common;

import java.util.Collection;

/**
 * JedAI event config
 */
public class EventConfig {

    /**
     * Should not be constructed directly, please use {@link EventConfig.Builder}
     */
    EventConfig(Builder builder) {
        // The config keeps a reference to the builder, not a copy, so calling a setter on that
        // builder after build() changes what the built config returns.
        mBuilder = builder;
    }

    private final Builder mBuilder;

    /**
     * @return desired activity types
     */
    public long getActivityTypes() {
        return mBuilder.mActivityTypes;
    }

    /**
     * @return desired event types
     */
    public long getEventTypes() {
        return mBuilder.mEventTypes;
    }

    /**
     * @return minimal activity confidence
     */
    public int getMinimalActivityConfidence() {
        return mBuilder.mMinimalActivityConfidence;
    }

    /**
     * @return minimal transport type activity confidence
     */
    public int getMinimalTransportTypeActivityConfidence() {
        return mBuilder.mMinimalVehicleTypeActivityConfidence;
    }

    /**
     * @return desired poi names
     */
    public Collection<String> getPoiNames() {
        return mBuilder.mPoiNames;
    }

    /**
     * @return desired poi types
     */
    public Collection<String> getPoiTypes() {
        return mBuilder.mPoiTypes;
    }

    /**
     * @return desired vehicle types
     */
    public long getVehicleType() {
        return mBuilder.mVehicleType;
    }




    /**
     * Flag fields hold bitmasks; unset longs and ints stay 0, and the two collections stay null
     * unless set.
     */
    public static class Builder {

        private long mActivityTypes;
        private long mEventTypes;
        private int mMinimalActivityConfidence;
        private int mMinimalVehicleTypeActivityConfidence;
        private Collection<String> mPoiNames;
        private Collection<String> mPoiTypes;
        private long mVehicleType;

        /**
         * validate configurations
         */
        private void validate() {
            // Only the event mask is required. Activity, vehicle, confidence and POI filters may
            // stay at 0 or null.
            if(mEventTypes == 0L) {
                throw new IllegalStateException("You must set at least one event type using onEventTypes");
            }
        }

        /**
         * build the EventConfig
         * @return EventConfig
         */
        public EventConfig build() {
            validate();
            return new EventConfig(this);
        }

        /**
         * e.g. {@link ActivityEvent#WALKING} | {@link ActivityEvent#IN_VEHICLE}
         */
        public EventConfig.Builder hasActivityType(long activityTypes) {
            // This replaces any earlier mask, so combine flags with | in one call rather than
            // calling twice.
            mActivityTypes = activityTypes;
            return this;
        }

        public EventConfig.Builder hasMinimalActivityConfidence(int confidence) {
            mMinimalActivityConfidence = confidence;
            return this;
        }

        public EventConfig.Builder hasMinimalVehicleTypeConfidence(int confidence) {
            mMinimalVehicleTypeActivityConfidence = confidence;
            return this;
        }

        /**
         * Collection of poi names
         */
        public EventConfig.Builder hasPoiNames(Collection<String> poiNames) {
            // The collection is stored as given; later changes by the caller show through
            // getPoiNames().
            mPoiNames = poiNames;
            return this;
        }

        /**
         * Collection of poi types
         */
        public EventConfig.Builder hasPoiTypes(Collection<String> poiTypes) {
            mPoiTypes = poiTypes;
            return this;
        }

        /**
         * e.g. {@link ActivityInVehicleEvent#VEHICLE_CAR} | {@link ActivityInVehicleEvent#VEHICLE_BOAT}
         */
        public EventConfig.Builder hasVehicleType(long vehicleType) {
            mVehicleType = vehicleType;
            return this;
        }

        /**
         * Event types you wish to receive
         * e.g. {@link JedAIEvent#ACTIVITY_START_EVENT_TYPE} | {@link JedAIEvent#VISIT_END_EVENT_TYPE}
         */
        public EventConfig.Builder onEventTypes(long eventTypes) {
            // Passing 0 here is accepted, but build() will then throw.
            mEventTypes = eventTypes;
            return this;
        }
    }
}
