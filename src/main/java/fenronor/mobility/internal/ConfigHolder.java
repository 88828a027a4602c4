/*
 * Wraps one LocationSensorManager reference in a final field that is set once by the constructor.
 */
package fenronor.mobility.internal;

/**
 * Holds a {@link LocationSensorManager}.
 */
public final class ConfigHolder {
  public final LocationSensorManager config;

  public ConfigHolder(LocationSensorManager config) {
    this.config = config;
  }
}
