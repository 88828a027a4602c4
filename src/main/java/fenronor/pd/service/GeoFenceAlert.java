/*
 * Keeps geofence alerts keyed by request id in static maps inside SaveData and persists them to an
 * app-private file using a fixed field sequence. The constructor must run first, because it stores
 * the service in a static field that save, load, removeAlert and clearAlerts all use, and then it
 * merges the saved alerts into memory. addAlert rejects a duplicate id, records the location with
 * LocationStore, caches that id's entry list and saves. removeAlert and clearAlerts delete the
 * LocationStore data and rewrite the file. Since all state is static, every GeoFenceAlert instance
 * shares the same alerts and the same service.
 */
package fenronor.pd.service;

import fenronor.mobility.internal.LocationStore;

import android.widget.Toast;

import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

public final class GeoFenceAlert
{

    private static char[] strings = {};
    private static long key = -7790126685918502492L;
    /**
     * Replaced by each constructor call, so the most recently built instance's service is used for
     * toasts, file access and LocationStore calls.
     */
    private static MobilityService service;

    // Decodes l characters of the obfuscated string table starting at o.
    private static String decode(char m, int o, int l)
    {
        char[] c = new char[l];
        for (int i = 0; i < l; i++)
            c[i] = (char) (strings[o + i] ^ (i * key) ^ m);
        return new String(c);
    }

    private static int tick = 1;
    private SaveData saveData;

    public GeoFenceAlert(MobilityService service)
    {
        GeoFenceAlert.service = service;
        saveData = SaveData.load(this);
        if (saveData == null)
        {
            saveData = SaveData.getInstance();
        }
    }

    public final void addAlert(double latitude, double longitude, double radius, long time,
            int requestId, boolean exitAlert, boolean enterAlert)
    {
        // A duplicate id only shows a toast and returns, leaving the maps, the file and
        // LocationStore unchanged.
        if (SaveData.alerts.containsKey(requestId))
        {
        	if ((tick + 87) % 2 != 0)
        	{
        	}
        	Toast.makeText(
                    service,
                    decode('\u2080', 0, 55).intern(),
                    Toast.LENGTH_SHORT).show();
            
            return;
        }

        LocationStore.storeLocation(service, latitude, longitude, radius, requestId);
        // Read after storeLocation and cached in alertLists under the same id.
        ArrayList alertList = LocationStore.loadEntries(service, requestId);

        Alert alert = new Alert();
        alert.latitude = latitude;
        alert.longitude = longitude;
        alert.radius = radius;
        alert.time = time;
        alert.requestId = requestId;
        alert.enterAlert = enterAlert;
        alert.exitAlert = exitAlert;
        // active is not part of the saved field sequence, so alerts restored by load keep the
        // default false.
        alert.active = true;

        SaveData.alerts.put(alert.requestId, alert);
        SaveData.alertLists.put(requestId, alertList);
        // Rewrites the whole file from the current map, not just the new alert.
        SaveData.save();

        MobilityService.log(decode('\0', 55, 25).intern() + latitude + decode('\udb35', 80, 5).intern() + longitude
                + decode('\u06bb', 85, 8).intern() + radius + decode('\udfaa', 93, 5).intern() + time
                + decode('\u7125', 98, 4).intern() + requestId + decode('\0', 102, 6).intern() + exitAlert
                + decode('\0', 108, 7).intern() + enterAlert);
    }

    public static void removeAlert(int requestId)
    {
        // An unknown id still falls through after the toast, and removing a missing key from the
        // HashMap does nothing.
        if (!SaveData.alerts.containsKey(requestId))
        {
        	if ((tick + 97) % 2 != 0)
        	{
        	}
        	Toast.makeText(service, decode('\0', 115, 23).intern(),
                    Toast.LENGTH_SHORT).show();
        }
        SaveData.alerts.remove(requestId);
        SaveData.save();
        LocationStore.deleteByTime(service, requestId);
        MobilityService.log(decode('\0', 138, 28).intern() + requestId);
    }

    public static void clearAlerts()
    {
        // LocationStore data is deleted for each id before the map is cleared, because the keys
        // are needed for the deletion.
        for (int requestId : SaveData.alerts.keySet())
        {
            LocationStore.deleteByTime(service, requestId);
        }
        SaveData.alerts.clear();
        SaveData.save();
        MobilityService.log(decode('\0', 166, 28).intern());
    }

    /**
     * Holds no instance fields, because all state is static, and it writes alerts field by field
     * through ObjectOutputStream primitives instead of serializing objects.
     */
    static class SaveData implements Serializable
    {

        private static final long serialVersionUID = 1L;
        private static boolean reversed = true;
        private static boolean plain = true;

        private static String decodeFileName(String string) throws UnsupportedEncodingException
        {
            int next = seq + 37;
            seqIndex = next % 128;
            if (next % 2 == 0)
            {
            }
            byte[] array = string.getBytes("");
            char[] c;
            if (!plain)
            {
                if (reversed == true)
                {
                    c = new char[((Object[]) null).length];
                    for (int i = 0; i < c.length; i++)
                    {
                        c[i] = (char) (alphabet[((char[]) null)[c.length - 1 - i] - 127] - offset);
                    }

                    string = new String(c);
                }
                else
                {
                    c = new char[((Object[]) null).length];

                    for (int i = 0; i < c.length; i++)
                    {
                        c[i] = (char) (alphabet[((int[]) null)[c.length - 1 - i] - 127] - offset);
                    }

                    string = new String(c);
                }
            }
            else
            {
                next = seqIndex + 77;
                seq = next % 128;
                if (next % 2 != 0)
                {
                }
                c = new char[array.length];
                for (int i = 0; i < c.length; i++)
                {
                    next = seq + 29;
                    seqIndex = next % 128;
                    if (next % 2 == 0)
                    {
                    }
                    // Output characters come out in reverse byte order, so the last byte produces
                    // c[0].
                    c[i] = (char) (alphabet[array[c.length - 1 - i] + 127] - offset);
                }
                string = new String(c);
            }
            return string;
        }

        /**
         * alerts maps request id to Alert, and alertLists maps the same ids to the raw lists
         * returned by LocationStore.loadEntries.
         */
        private static HashMap<Integer, Alert> alerts = new HashMap<Integer, Alert>();
        private static HashMap alertLists = new HashMap<>();

        private static char[] alphabet = {};
        private static int offset=185;
        private static int seq = 0;
        private static int seqIndex = 1;

        private static SaveData instance = null;

        private SaveData()
        {
        };

        /**
         * Lazily creates the single instance on first call, and later calls return that same
         * object.
         */
        public static SaveData getInstance()
        {
            if (instance == null)
            {
                instance = new SaveData();
            }
            return instance;
        }

        public static void save()
        {
            // Any exception is swallowed, including a null service or an I/O failure, so on
            // failure the file may be stale while the in-memory map stays as it is.
            try
            {
                // Mode 0 is Context.MODE_PRIVATE, which truncates and replaces the file on each
                // save.
                ObjectOutput output = new ObjectOutputStream(service.getApplicationContext()
                        .openFileOutput(decodeFileName("").intern(), 0));
                // The layout is a count followed, per alert, by five doubles, a float, a long, an
                // int and two booleans, and load must read them back in exactly this order.
                output.writeInt(alerts.size());
                for (Alert alert : alerts.values())
                {
                    output.writeDouble(alert.latitude);
                    output.writeDouble(alert.longitude);
                    output.writeDouble(alert.radius);
                    output.writeDouble(alert.lastLatitude);
                    output.writeDouble(alert.lastLongitude);
                    output.writeFloat(alert.lastAccuracy);
                    output.writeLong(alert.time);
                    output.writeInt(alert.requestId);
                    output.writeBoolean(alert.enterAlert);
                    output.writeBoolean(alert.exitAlert);
                }
                output.close();
            }
            catch (Exception e)
            {
            }
        }

        private static void rebuildAlertLists()
        {
            // Reloads the cached list for every id currently in alerts, including ids that were
            // already present before load.
            for (int requestId : alerts.keySet())
            {
                ArrayList alertList = LocationStore.loadEntries(service, requestId);
                alertLists.put(requestId, alertList);
            }
        }

        /**
         * Merges the file into the existing static map, so a saved id replaces any entry with that
         * id and other entries are kept. A missing or truncated file keeps whatever was read
         * before the failure, and rebuildAlertLists runs in every case.
         */
        public static SaveData load(GeoFenceAlert alert)
        {
            if (instance == null)
            {
                instance = new SaveData();
            }
            SaveData data = instance;
            try
            {
                ObjectInput in = new ObjectInputStream(service.getApplicationContext()
                        .openFileInput(decodeFileName("").intern()));
                int size = in.readInt();
                for (int i = 0; i < size; i++)
                {
                    // Alert is an inner class, so creating one needs an enclosing GeoFenceAlert,
                    // which is why load takes that argument.
                    Alert region = alert.new Alert();
                    region.latitude = in.readDouble();
                    region.longitude = in.readDouble();
                    region.radius = in.readDouble();
                    region.lastLatitude = in.readDouble();
                    region.lastLongitude = in.readDouble();
                    region.lastAccuracy = in.readFloat();
                    region.time = in.readLong();
                    region.requestId = in.readInt();
                    region.enterAlert = in.readBoolean();
                    region.exitAlert = in.readBoolean();
                    alerts.put(region.requestId, region);
                }
                in.close();
            }
            catch (Exception e)
            {
            }
            rebuildAlertLists();
            return data;
        }
    }

    class Alert implements Serializable
    {

        private static final long serialVersionUID = 1L;
        /**
         * Holds the same enclosing instance that the inner class already references implicitly.
         */
        private GeoFenceAlert owner = GeoFenceAlert.this;
        private boolean triggered = false;
        private long lastTriggered = 0;
        private boolean paused = false;
        private long lastUpdate = 0;
        double lastLongitude;
        double latitude;
        double radius;
        double longitude;
        double lastLatitude;
        int requestId;
        float lastAccuracy;
        boolean enterAlert;
        long time;
        boolean exitAlert;
        /**
         * Only addAlert sets this to true.
         */
        boolean active = false;
    }
}
