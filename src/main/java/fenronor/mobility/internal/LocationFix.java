/*
 * Mutable holder pairing an int ttf and a raw list set at construction, with coordinates and
 * accuracy zero until assigned.
 */
package fenronor.mobility.internal;

import java.util.ArrayList;

public final class LocationFix {
    public ArrayList entries;
    public int ttf;
    public double latitude;
    public double longitude;
    public int accuracy;

    public LocationFix(int ttf, ArrayList entries) {
        this.ttf = ttf;
        this.entries = entries;
    }
}
