/*
 * SensorData holding an int array of values besides the timestamp.
 */
package fenronor.mobility.internal;

public final class ProximityData extends SensorData {
	public int[] values;

}
