/*
 * Turns a latitude and longitude into one address string using the Android Geocoder, with the
 * service as its context and the default locale. reverseGeocode loops until the geocoder returns a
 * list or the attempts run out. It then builds the result from the first match's first address
 * line and its locality, through a format string that decodeFormat produces. decodeFormat unpacks
 * pairs of ints into chars and runs them through CharCipher with a copy of the static table.
 */
package fenronor.mobility.internal;

import fenronor.pd.service.MobilityService;
import fenronor.pd.service.api.common.Point;

import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public final class AddressResolver {

private static int[] table={};
private static int stateA=0;
private static int stateB=1;

    // Asks the geocoder again while it gives no list, at most 10 times.
    public static String reverseGeocode(MobilityService service, Point point) {
        Geocoder geocoder = new Geocoder(service, Locale.getDefault());
        String address = null;
        List<Address> addresses = null;

        for (int attempt = 0; ; ++attempt) {
            switch (addresses == null ? 1 : 0) {
                case 1:
                    stateA = (stateB + 55) % 128;
                    switch (attempt < 10 ? 0 : 1) {
                        case 0:break;
                        case 1: return address;
                    }

                    try {
                        // Asks for at most one match. Any non-null list, even an empty one, ends
                        // the loop on the next pass through the default branch; an empty list
                        // leaves address null.
                        switch ((addresses = geocoder.getFromLocation(point.getLat(), point.getLon(), 1)) != null ? 1:0) {
                            case 1:
                                stateB = (stateA + 123) % 128;
                                switch (addresses.size() > 0 ? 1 : 0) {
                                    case 1:
                                        String format = decodeFormat(new int[]{}).intern();
                                        String line = "";
                                        // getMaxAddressLineIndex is -1 when the match has no
                                        // address lines, so the line stays empty and
                                        // getAddressLine(0) is not called.
                                        if (addresses.get(0).getMaxAddressLineIndex() >= 0) {
                                            stateB = (stateA + 67) % 128;
                                            line = addresses.get(0).getAddressLine(0);
                                        }
                                        // The format receives the line first and the locality
                                        // second; a null locality becomes an empty string.
                                        address = String.format(format, new Object[]{line, addresses.get(0).getLocality() != null ? addresses.get(0).getLocality() : ""});
                                        break;
                                }
                        }
                    } catch (IOException io) {
                        // tried again on the next attempt
                    } catch (IllegalArgumentException ill) {
                        // The geocoder throws this for out-of-range coordinates, so retrying
                        // cannot help; address is still null on this path.
                        return address;
                    }
                    // Leaves only the switch, so the for loop increments attempt and tries again.
                    break;
                default:
                    return address;
            }
        }
    }

    /**
     * Each int holds two chars, the high 16 bits first. With i stepping 0 then 2, the loop reads
     * val[0] to val[3], fills all 8 output slots four at a time, and only the first 6 chars are
     * returned.
     */
    private static String decodeFormat(int[] val) {
        int i=0;
        char[] block=new char[4];
        char[] output=new char[8];

        // Gives CharCipher its own copy of the keys, so nothing it does to them reaches table.
        int[] keys=  table.clone();

        for(;;){
            switch(i<4?0:1){
                case 0:
                    block[0]=(char)(val[i]>>>16);
                    block[1]=(char)val[i];
                    block[2]=(char)(val[i+1]>>>16);
                    block[3]=(char)val[i+1];

                    CharCipher.decrypt(block,keys);
                    output[i<<1]=block[0];
                    output[(i<<1)+1]=block[1];
                    output[(i<<1)+2]=block[2];
                    output[(i<<1)+3]=block[3];
                    i=i+2;
                    continue;
            }
            break;

        }

        return new String(output, 0, 6);
    }

}
