/*
 * Empty SensorData subtype that carries only the inherited timestamp.
 */
package fenronor.mobility.internal;

public final class LinearAccelerationData extends SensorData {
}
