// Stand-in for Google Play services maps (not served by Maven Central): a plain map that keeps
// what the code puts on it (markers, lines, circles, camera) and draws them on a blank background.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * A change of the camera: given the map, gives the new camera position.
 */
public abstract class CameraUpdate {
    abstract CameraPosition apply(GoogleMap map);
}
