/*
 * SensorData with accuracy, start time, end time, speed and bearing fields.
 */
package fenronor.mobility.internal;

public final class MotionData extends SensorData {

	public float accuracy;

	public long startTime;

	public long endTime;

	public float speed;

	public float bearing;

}
