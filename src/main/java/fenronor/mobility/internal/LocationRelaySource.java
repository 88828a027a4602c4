package fenronor.mobility.internal;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import java.util.Iterator;

/**
 * Forwards one location provider's updates to registered listeners; each provider has its own kind.
 */
public abstract class LocationRelaySource extends CacheStore {
    public final LocationListener listener;

    @Override
    public Object getListener() {
        return listener;
    }

    protected LocationRelaySource(final EventBuffer buffer) {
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
