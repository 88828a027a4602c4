package fenronor.pd.internal;

public interface SensorSource {

    boolean isAvailable();

    boolean start(SensorRequest sensorRequest);

    boolean stop();

    String getName();

}
