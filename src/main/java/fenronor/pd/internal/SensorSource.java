/*
 * The operations that each sensor source provides: availability, start, stop, name.
 */
package fenronor.pd.internal;

import fenronor.mobility.internal.Matchable;

public interface SensorSource {

    boolean isAvailable();

    boolean start(Matchable sensorRequest);

    boolean stop();

    String getName();

}
