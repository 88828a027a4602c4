/*
 * Static helpers for the distance between two coordinates and for a country-only Locale built from
 * the JedAI core's country code.
 */
package com.fenronor.jedai.plugin.utils;

import androidx.annotation.Nullable;

import com.fenronor.jedai.core.api.JedAI;

import java.util.Locale;

public final class Utils {
    /**
     * Uses the spherical law of cosines. The central angle in degrees, times 60 and then 1.1515,
     * gives statute miles, which "K" converts to kilometres and "N" to nautical miles; any other
     * unit stays in miles. Example: one degree of latitude gives about 69.09 miles, or 111.2 km.
     */
    public static double distance(double lat1, double lon1, double lat2, double lon2, String unit) {
        // Identical points return 0 before acos, where rounding could push the cosine above 1 and
        // give NaN.
        if ((lat1 == lat2) && (lon1 == lon2)) {
            return 0;
        } else {
            double theta = lon1 - lon2;
            double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
            dist = Math.acos(dist);
            dist = rad2deg(dist);
            dist = dist * 60 * 1.1515;
            if ("K".equals(unit)) {
                dist = dist * 1.609344;
            } else if ("N".equals(unit)) {
                dist = dist * 0.8684;
            }
            return dist;
        }
    }

    @Nullable
    public static Locale getLocaleBasedOnSimCountry() {
        JedAI jedAI = JedAI.getInstance();
        if (jedAI == null)
            return null;
        String countryISO = jedAI.getCountry();
        Locale countryLocale = null;
        if(!countryISO.isEmpty()){
            countryLocale = new Locale("", countryISO);
        }
        return countryLocale;
    }

    //This function converts decimal degrees to radians
    private static double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }

    //This function converts radians to decimal degrees
    private static double rad2deg(double rad) {
        return (rad * 180 / Math.PI);
    }
}
