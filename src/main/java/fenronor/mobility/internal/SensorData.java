/*
 * Base for the sensor data classes, holding one public long timestamp.
 */
package fenronor.mobility.internal;

public abstract class SensorData {

	public long timestamp;

}
