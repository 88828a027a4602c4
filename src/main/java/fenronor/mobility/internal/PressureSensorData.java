/*
 * Empty SensorData subtype that carries only the inherited timestamp.
 */
package fenronor.mobility.internal;

public final class PressureSensorData extends SensorData {
}
