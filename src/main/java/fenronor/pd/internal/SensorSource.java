package fenronor.pd.internal;

public interface SensorSource {

    boolean isAvailable();

    boolean start(Matchable sensorRequest);

    boolean stop();

    String getName();

}
