package fenronor.mobility.internal;

import fenronor.pd.service.ServiceLoggingSettings;
import fenronor.pd.service.api.userstate.activity.UserStateActivityType;
import fenronor.pd.service.api.userstate.location.UserStateLocationType;

import android.location.Location;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LocationReport {
    private static char[] keyChars = new char[0];
    private static long keyMask = 7451464317255727421L;
    private static int counterA = 0;
    private static int counterB = 1;
    private static final HashMap typeNames;
    private String tag = "";
    private String typeName = "";
    private String sourceName = "";
    private String label = "";
    private int typeId = 0;
    private String rawJson = "";
    private Location location;
    private float confidence;
    private ArrayList activities;
    private ArrayList locations;
    long timestampMs;
    private long fixTimeMs;

    // Decodes an obfuscated string from the key table.
    private static String decryptString(int length, char key, int offset) {
        char[] chars = new char[length];
        int index = 0;
        while (true) {
            switch (index < length ? 82 : 38) {
                case 38:
                    return new String(chars);
                default:
                    int i = counterB + 111;
                    counterA = i % 128;
                    switch (i % 2 != 0 ? 39 : 41) {
                        case 39:
                            chars[index] = (char) ((int) (keyChars[offset + index] ^ ((long)index * keyMask) ^ (long)key));
                            index++;
                            break;
                        default:
                            chars[index] = (char) ((int) (keyChars[offset + index] ^ ((long)index * keyMask) ^ (long)key));
                            index++;
                    }
            }
            continue;
        }
    }

    static {
        typeNames = new HashMap();
        typeNames.put(0, decryptString(7, 
                (char) 0, 
                202).intern());
        typeNames.put(1, decryptString(4, 
                (char) 0, 
                209).intern());
        typeNames.put(2, decryptString(4, 
                (char) 48675, 
                213).intern());
        typeNames.put(3, decryptString(4, 
                (char) 43630, 
                217).intern());
        typeNames.put(4, decryptString(4, 
                (char) 12840, 
                221).intern());
        typeNames.put(5, decryptString(6, 
                (char) 0, 
                225).intern());
        typeNames.put(6, decryptString(6, 
                (char) 0, 
                231).intern());
        typeNames.put(7, decryptString(5, 
                (char) 46814, 
                237).intern());
        typeNames.put(8, decryptString(5, 
                (char) 38172, 
                242).intern());
        typeNames.put(9, decryptString(5, 
                (char) 36979, 
                247).intern());
        typeNames.put(10, decryptString(4, 
                (char) 30022, 
                252).intern());
        typeNames.put(11, decryptString(4, 
                (char) 26059, 
                256).intern());
        typeNames.put(12, decryptString(6, 
                (char) 0, 
                260).intern());
        typeNames.put(13, decryptString(3, 
                (char) 0, 
                266).intern());
        typeNames.put(14, decryptString(5, 
                (char) 3492, 
                269).intern());
        typeNames.put(15, decryptString(5, 
                (char) 0, 
                274).intern());
    }

    public LocationReport(Location location, TrackRecord track, float confidence, ArrayList<UserStateActivityType> activities, ArrayList<UserStateLocationType> locations) {
        timestampMs = System.currentTimeMillis();
        fixTimeMs = System.currentTimeMillis();
        timestampMs += (long) TimeZone.getDefault().getOffset(timestampMs);
        this.location = new Location(location);
        this.location.setTime(this.location.getTime() + TimeZone.getDefault().getOffset(this.location.getTime()));
        this.confidence = confidence;
        if (track != null) {
            tag = track.label;
            typeName = (String) typeNames.get(track.count);
            sourceName = track.address;
            label = track.name;
            typeId = track.index;
            rawJson = ((track.detail).cellInfo != null ? (track.detail).cellInfo.toJson() : new JSONArray()).toString();
        }
        this.activities = activities;
        this.locations = locations;
    }

    private JSONArray activitiesToJson() {
        JSONArray activityArr = new JSONArray();
        Iterator iterator = activities.iterator();
        do {
            switch (!iterator.hasNext() ? 13 : 92) {
                case 13:
                    return activityArr;
            }
            UserStateActivityType activity = (UserStateActivityType) iterator.next();
            JSONObject activityJson = new JSONObject();
            try {
                activityJson.put(decryptString(12, 
                        (char) 40328, 
                        0).intern(), activity.name());
                activityArr.put(activityJson);
            } catch (JSONException e) {
                ;
            }
        } while (true);
    }

    private JSONArray locationsToJson() {
        JSONArray locationArr = new JSONArray();
        Iterator iterator = locations.iterator();
        do {
            switch (!iterator.hasNext() ? 22 : 95) {
                case 22:
                    return locationArr;
            }
            UserStateLocationType mType = (UserStateLocationType) iterator.next();
            JSONObject locationJson = new JSONObject();
            try {
                locationJson.put(decryptString(12, 
                        (char) 65011, 
                        12).intern(), mType.name());
                locationArr.put(locationJson);
            } catch (JSONException e) {
                ;
            }
        } while (true);
    }

    public final JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(decryptString(10, 
                    (char) 53980, 
                    24).intern(), String.format(Locale.US, decryptString(4, 
                            (char) 53779, 
                            34).intern(), Double.valueOf((double) timestampMs / 1000.0D)));
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(timestampMs - (long) TimeZone.getDefault().getOffset(timestampMs));
            json.put(decryptString(10, 
                    (char) 0, 
                    38).intern(), String.format(Locale.US, decryptString(4, 
                            (char) 53779, 
                            34).intern(), Double.valueOf((double) fixTimeMs / 1000.0D)));
            json.put(decryptString(3, 
                    (char) 1915, 
                    48).intern(), c.get(Calendar.DAY_OF_WEEK));
            json.put(decryptString(4, 
                    (char) 0, 
                    51).intern(), c.get(Calendar.HOUR_OF_DAY));
            json.put(decryptString(3, 
                    (char) 10224, 
                    55).intern(), (int) (location.getLatitude() * 1000000.0D));
            json.put(decryptString(4, 
                    (char) 0, 
                    58).intern(), (int) (location.getLongitude() * 1000000.0D));
            json.put(decryptString(3, 
                    (char) 0, 
                    62).intern(), location.hasAltitude() ? location.getAltitude() : -9999.0D);
            json.put(decryptString(12, 
                    (char) 0, 
                    65).intern(), String.format(Locale.US, decryptString(4, 
                            (char) 53779, 
                            34).intern(), Double.valueOf((double) location.getTime() / 1000.0D)));
            json.put(decryptString(8, 
                    (char) 0, 
                    77).intern(), (int) location.getAccuracy());
            json.put(decryptString(3, 
                    (char) 3740, 
                    85).intern(), confidence);
            json.put(decryptString(5, 
                    (char) 0, 
                    88).intern(), location.hasSpeed() ? location.getSpeed() : -1.0D);
            json.put(decryptString(7, 
                    (char) 0, 
                    93).intern(), location.hasBearing() ? location.getBearing() : -1.0D);
            json.put(decryptString(8, 
                    (char) 0, 
                    100).intern(), location.getProvider());
            json.put(decryptString(14, 
                    (char) 45966, 
                    108).intern(), activitiesToJson());
            json.put(decryptString(13, 
                    (char) 0, 
                    122).intern(), locationsToJson());
            json.put(decryptString(11, 
                    (char) 49153, 
                    135).intern(), typeName);
            json.put(decryptString(3, 
                    (char) 20524, 
                    146).intern(), sourceName);
            json.put(decryptString(3, 
                    (char) 9805, 
                    149).intern(), label);
            json.put(decryptString(13, 
                    (char) 0, 
                    152).intern(), typeNames.get(typeId));
            json.put(decryptString(8, 
                    (char) 23509, 
                    165).intern(), tag);
            json.put(decryptString(8, 
                    (char) 0, 
                    173).intern(), new JSONArray(rawJson));
        } catch (JSONException e) {
            ;
        }
        LogManager.getInstance().logData(ServiceLoggingSettings.LogType.LOCATION_REPORT, decryptString(21, 
                (char) 30323, 
                181).intern(), json.toString());
        return json;
    }
}
