/*
 * SensorData with two float components besides the inherited timestamp.
 */
package fenronor.mobility.internal;

public final class OrientationData extends SensorData {

	public float xComponent;

	public float yComponent;

}
