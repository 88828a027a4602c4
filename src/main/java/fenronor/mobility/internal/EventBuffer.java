package fenronor.mobility.internal;

import fenronor.pd.service.sensors.SensorType;

import java.util.HashMap;

/**
 * The latest data of each sensor, shared by the sensor sources.
 */
public final class EventBuffer {

	public final HashMap<SensorType, SensorData> sensorDataByType = new SensorDataMap().sensorDataByType;

	public final HashMap<SensorType, SensorData> sensorStates = sensorDataByType;

	public EventBuffer() {
		sensorDataByType.put(SensorType.ACTIVITY_RECOGNITION, new MotionData());
	}
}
