/*
 * SensorData holding an Android Location alongside the inherited timestamp.
 */
package fenronor.mobility.internal;

import android.location.Location;

public final class LocationData extends SensorData {

	public Location location;

}
