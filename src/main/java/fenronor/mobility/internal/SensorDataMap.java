/*
 * Holds one preallocated SensorData object per SensorType in a public HashMap that the constructor
 * fills, so a reading can be looked up by type and its fields updated in place. Twelve types get
 * entries, and a type without an entry returns null from get. The field is final, but the map
 * itself stays mutable.
 */
package fenronor.mobility.internal;

import fenronor.pd.service.sensors.SensorType;

import java.util.HashMap;

public final class SensorDataMap {

	public final HashMap<SensorType, SensorData> sensorDataByType = 
			new HashMap<SensorType, SensorData>();

	public SensorDataMap() {
		sensorDataByType.put(SensorType.MOTION, new MotionData());
		sensorDataByType.put(SensorType.LOCATION, new LocationData());
		sensorDataByType.put(SensorType.ORIENTATION, new OrientationData());
		sensorDataByType.put(SensorType.LIGHT, new LightSensorData());
		sensorDataByType.put(SensorType.PRESSURE, new PressureSensorData());
		sensorDataByType.put(SensorType.TEMPERATURE, new TemperatureData());
		sensorDataByType.put(SensorType.LINEAR_ACCELERATION, new LinearAccelerationData());
		sensorDataByType.put(SensorType.ROTATION_VECTOR, new RotationVectorData());
		sensorDataByType.put(SensorType.MAGNETIC_FIELD, new MagneticFieldData());
		sensorDataByType.put(SensorType.GRAVITY, new GravitySensorData());
		sensorDataByType.put(SensorType.PROXIMITY, new ProximityData());
		sensorDataByType.put(SensorType.STEP_DETECTOR, new StepDetectorData());
	}
}
