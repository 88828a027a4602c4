package fenronor.pd.service;

import android.location.GpsStatus;

/**
 * The service's GPS status listener.
 */
public class MobilityService$11 implements GpsStatus.Listener {

    private final MobilityService service;

    public MobilityService$11(MobilityService service) {
        this.service = service;
    }

    @Override
    public void onGpsStatusChanged(int event) {
        service.gpsStatusEvents++;
    }
}
