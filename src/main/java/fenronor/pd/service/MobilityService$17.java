package fenronor.pd.service;

import fenronor.mobility.internal.DeviceState;
import fenronor.pd.service.api.common.Point;
import fenronor.pd.service.util.ServerAddresses;

import android.content.SharedPreferences;
import android.location.Location;

import java.util.Locale;

/**
 * The service's device state and configuration, read from its preferences.
 */
public class MobilityService$17 implements DeviceState {

    private final MobilityService service;

    public MobilityService$17(MobilityService service) {
        this.service = service;
    }

    private SharedPreferences prefs() {
        return service.getSharedPreferences(MobilityService.PREFERENCES_NAME, 0);
    }

    public int getConfigRefreshHours() {
        return prefs().getInt("config_refresh_hours", 24);
    }

    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public String getServerUrl(ServerAddresses address) {
        return MobilityService.getServerUrl() + address.path;
    }

    public String getApiKey() {
        return prefs().getString("api_key", "");
    }

    @Override
    public boolean isPrimaryHomeConfirmed() {
        return prefs().getBoolean("primary_home_confirmed", false);
    }

    @Override
    public boolean isSecondaryHomeConfirmed() {
        return prefs().getBoolean("secondary_home_confirmed", false);
    }

    @Override
    public boolean wasWalking() {
        return service.walking;
    }

    @Override
    public float getStateScore() {
        return service.mobilityDetector.getState();
    }

    public Location getLastLocation() {
        return service.lastLocation;
    }

    private Point getPlace(String key) {
        SharedPreferences prefs = prefs();
        if (!prefs.contains(key + "_lat")) {
            return null;
        }
        return new Point(prefs.getFloat(key + "_lat", 0), prefs.getFloat(key + "_lon", 0));
    }

    public Point getHomePlace() {
        return getPlace("home");
    }

    public Point getOfficePlace() {
        return getPlace("office");
    }
}
