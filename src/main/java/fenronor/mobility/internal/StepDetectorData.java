/*
 * SensorData with a boolean active flag besides the inherited timestamp.
 */
package fenronor.mobility.internal;

public final class StepDetectorData extends SensorData {
	public boolean active;

}
