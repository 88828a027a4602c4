package fenronor.pd.service;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * The service's location listener: records each fix it is given.
 */
public class MobilityService$8 implements LocationListener {

    private final MobilityService service;

    public MobilityService$8(MobilityService service) {
        this.service = service;
    }

    @Override
    public void onLocationChanged(Location location) {
        service.onFix(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
