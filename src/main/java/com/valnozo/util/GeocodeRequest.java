/*
 * Bundles the location to look up, the caller's request code and the callback that GeocodeTask
 * invokes with the result.
 */
package com.valnozo.util;

import android.location.Location;

public class GeocodeRequest {

    public Location location;
    public int requestCode;
    public GeocodeTask.GeocodeCallback callback;

    public GeocodeRequest(Location l, int code, GeocodeTask.GeocodeCallback callback) {
        location = l;
        requestCode = code;
        this.callback = callback;
    }
}
