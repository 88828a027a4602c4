package fenronor.pd.service.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.List;

public class GeoCoder {

    /** The first address line of a point, or an empty string when none is found. */
    public static String getPlaceNameFor(Context context, Point point) {
        try {
            List<Address> addresses = new Geocoder(context).getFromLocation(point.getLat(), point.getLon(), 1);
            if (addresses != null && !addresses.isEmpty() && addresses.get(0).getMaxAddressLineIndex() >= 0) {
                return addresses.get(0).getAddressLine(0);
            }
        } catch (IOException e) {
            // no place name
        }
        return "";
    }
}
