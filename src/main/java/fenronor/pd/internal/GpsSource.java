/*
 * A GPS sensor source. It is available only when a permission is granted, when a provider with a
 * given name is both listed and returned by getProvider, and when that provider is enabled. start
 * and stop add and remove the GpsStatus listener held by GpsStatusSource. Every name it uses is a
 * slice of one shared char table, decoded on each call.
 */
package fenronor.pd.internal;

import fenronor.mobility.internal.*;
import fenronor.pd.service.MobilityService;

import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.location.LocationProvider;

import java.util.List;

public final class GpsSource extends AbstractSensorSource {

    private MobilityService service;
    private LocationManager locationManager;
    private GpsStatusSource gpsListener;

    public GpsSource(MobilityService service, LocationManager locationManager, GpsStatusSource gpsListener) {
        this.service = service;
        this.locationManager = locationManager;
        this.gpsListener = gpsListener;
    }

    private boolean hasPermission(String permission) {
        try {
            // Any Throwable from the permission check counts as not granted.
            return service.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable ignored) {
            return false;
        }
    }

    @Override
    public final boolean isAvailable() {
        if (hasPermission(decode(39, 0).intern())) {
            String gpsProviderName = decode(3, 39).intern();
            List<String> providers = locationManager.getAllProviders();
            boolean found = false;
            // getAllProviders may return null, and a null list is treated as no matching provider.
            if (providers != null) {
                for (String name : providers) {
                    if (name.equals(gpsProviderName)) {
                        LocationProvider provider = locationManager.getProvider(name);
                        // The listed name alone is not enough: getProvider must return a non-null
                        // provider whose name also matches.
                        if (provider != null && provider.getName().equals(gpsProviderName)) {
                            found = true;
                            break;
                        }
                    }
                }
            }
            if (found) {
                // Whether the provider is enabled is checked only after a match has been found.
                return locationManager.isProviderEnabled(decode(3, 39).intern());
            }
        }
        return false;
    }

    @Override
    public final boolean start(Matchable request) {
        if (!super.start(request)) return false;
        locationManager.addGpsStatusListener(gpsListener.listener);
        return true;
    }

    @Override
    public final boolean stop() {
        // Unlike start, the listener is removed even when super.stop refuses, and super.stop's
        // result is still returned.
        boolean available = super.stop();
        locationManager.removeGpsStatusListener(gpsListener.listener);
        return available;
    }

    @Override
    public final String getName() {
        return decode(9, 42).intern();
    }

    private static char[] encodedStrings = {};
    private static long xorKey = 4029705611412512378L;

    /**
     * Reads encodedStrings[offset] through encodedStrings[offset + length - 1] and XORs each entry
     * with xorKey * i cut to a char. Entry i = 0 comes back unchanged, so decode(3, 39) reads
     * entries 39, 40 and 41, and entry 39 is returned as stored.
     */
    private static String decode(int length, int offset) {
        char[] decoded = new char[length];
        for (int i = 0; i < length; i++) {
            decoded[i] = (char) (encodedStrings[offset + i] ^ (xorKey * i));
        }
        return new String(decoded);
    }
}
