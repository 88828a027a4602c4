package com.fenronor.jedai.core.internal;

import com.fenronor.jedai.core.logger.JedAILogger;

/**
 * Settings the host sets through setInternal and setInVehicleLocationRate.
 */
public class InternalSettings {

    public static final JedAILogger logger = JedAILogger.getLogger(InternalSettings.class);

    private static InternalSettings instance;

    public int inVehicleLocationRate = 10000;
    public boolean inVehicleLocationEnabled = true;
    public long unlockCode;
    public boolean featureEnabled;
    public boolean contextFeatureEnabled;
    public boolean extraFlag;

    public static synchronized InternalSettings getInstance() {
        if (instance == null) {
            instance = new InternalSettings();
        }
        return instance;
    }

    /**
     * Hidden-string decoder: nothing is decoded, it returns the text it is given.
     */
    public static String decode(String encoded) {
        return encoded;
    }
}
