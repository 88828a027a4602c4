/*
 * An activity event whose activity is always IN_VEHICLE. It adds the vehicle kind, a separate
 * confidence for that vehicle kind and a role. The vehicle constants are single bits like the
 * activity ones, so they can be OR-ed into EventConfig's vehicle type mask. Role values are plain
 * codes, and 0 means undefined.
 */
package com.fenronor.jedai.common.activity;

import com.fenronor.jedai.common.poi.Point;

/**
 * ActivityInVehicleEvent class which holds basic transport event data
 */
public class ActivityInVehicleEvent extends ActivityEvent {
    public static final int ROLE_UNDEFINED = 0x00;
    public static final int ROLE_DRIVER = 0x01;
    public static final int ROLE_PASSENGER = 0x02;

    public static final int VEHICLE_UNDEFINED = 0x01;
    public static final int VEHICLE_CAR = 0x02;
    public static final int VEHICLE_BUS = 0x04;
    public static final int VEHICLE_TRAIN = 0x08;
    public static final int VEHICLE_BOAT = 0x10;
    public static final int VEHICLE_AIRPLANE = 0x20;


    private final int mRole;
    private final int mVehicleConfidence;
    private final int mVehicleType;

    public ActivityInVehicleEvent(long timestamp, Point location, boolean isStart,
                                  int confidence, int vehicleType, int vehicleConfidence, int role) {
        // The activity is fixed to IN_VEHICLE whatever vehicleType holds. confidence is the
        // activity confidence and is kept apart from vehicleConfidence.
        super(timestamp, location, isStart, confidence, IN_VEHICLE);
        mVehicleType = vehicleType;
        mVehicleConfidence = vehicleConfidence;
        mRole = role;
    }

    public int getRole() {
        return mRole;
    }

    public int getVehicleConfidence() {
        return mVehicleConfidence;
    }

    public int getVehicleType() {
        return mVehicleType;
    }
}
