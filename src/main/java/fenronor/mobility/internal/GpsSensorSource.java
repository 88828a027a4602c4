package fenronor.mobility.internal;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import java.util.Iterator;

/**
 * Forwards the GPS provider's location updates to registered listeners.
 */
public final class GpsSensorSource extends CacheStore {
    public final LocationListener listener;

    @Override
    public Object getListener() {
        return listener;
    }

    public GpsSensorSource(final EventBuffer buffer) {
        super(buffer);

        listener = new LocationListener() {

            @Override
            public void onLocationChanged(Location location) {
                for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
                    LocationListener l = (LocationListener) iterator.next();
                    l.onLocationChanged(location);
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
                    LocationListener l = (LocationListener) iterator.next();
                    l.onStatusChanged(provider, status, extras);
                }
            }

            @Override
            public void onProviderEnabled(String provider) {
                for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
                    LocationListener l = (LocationListener) iterator.next();
                    l.onProviderEnabled(provider);
                }
            }

            @Override
            public void onProviderDisabled(String provider) {
                for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
                    LocationListener l = (LocationListener) iterator.next();
                    l.onProviderDisabled(provider);
                }
            }
        };
    }

}
