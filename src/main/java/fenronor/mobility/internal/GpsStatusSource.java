package fenronor.mobility.internal;

import android.location.GpsStatus;

import java.util.Iterator;

/**
 * Forwards GPS status changes to registered listeners.
 */
public final class GpsStatusSource extends CacheStore {
    public final GpsStatus.Listener listener;

    @Override
    public Object getListener() {
        return listener;
    }

    public GpsStatusSource(final EventBuffer buffer) {
        super(buffer);

        listener = new GpsStatus.Listener() {

            @Override
            public void onGpsStatusChanged(int event) {
                for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
                    GpsStatus.Listener l = (GpsStatus.Listener) iterator.next();
                    l.onGpsStatusChanged(event);
                }
            }
        };
    }

}
