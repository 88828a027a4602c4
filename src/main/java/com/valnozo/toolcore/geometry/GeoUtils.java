package com.valnozo.toolcore.geometry;

import java.util.List;

public class GeoUtils {
    static protected final String[] sDirections = {"N", "NNE", "NE", "ENE", "E", "ESE",
                    "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};
    
    /**
     * Overwrites the shared static table, so the change affects every caller; entries past sixteen
     * are ignored and a shorter list keeps the remaining defaults.
     */
    public void setDirectionText(List<String> newDir) {
        int n = 0;
        for (String dir : newDir) {
            if (n < sDirections.length)
                sDirections[n] = dir;
            n++;
        }
    }
    public static String getDirectionText(int dirDegree) {
        // Shifts by half a sector so each 22.5 degree sector is centred on its label, e.g. 350
        // gives 1.25, which is sector 0, "N".
        float tnorth = (dirDegree + 11.25f) % 360f;
        if (tnorth < 0f)
            tnorth += 360f;
        if (tnorth >= 360f)
            tnorth = 0f;
        // A negative dirDegree gives a negative remainder, which is wrapped into range above so
        // the index is never negative.
        int n = (int) (tnorth/22.5f);
        
        return (n >= sDirections.length) ? "?" : sDirections[n]; 
    }
}
