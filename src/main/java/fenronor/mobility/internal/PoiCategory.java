package fenronor.mobility.internal;

import fenronor.pd.service.ServiceLoggingSettings;
import fenronor.pd.service.userprofile.config.ConfigStatus;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PoiCategory implements ConfigNode {
    private static long decodeKey = 3593760724419876774L;
    private static int decodeCounter = 0, decodeRound = 1;
    private static final String periodsKey = decode("", "", "", '\u0000', 0).intern();
    public ArrayList<PoiCategory> children;
    public String name;
    public ArrayList<PoiPeriodWindow> periods;
    private int priority = 0;
    public int rank = 0;
    public float score;
    private ConfigStatus status;

    private PoiCategory(String name, float score) {
        this.name = name;
        this.score = score;
        this.children = new ArrayList<>();
        this.periods = new ArrayList<>();
    }

    @Override
    public final ConfigStatus getStatus() {
        return this.status;
    }

    @Override
    public final void setStatus(ConfigStatus status) {
        this.status = status;
    }

    @Override
    public final String getValue() {
        return null;
    }

    @Override
    public final void setValue(String value) {
    }

    @Override
    public final String getName() {
        return this.name;
    }

    // XORs the data with a state block that CharBlockMixer advances for every character.
    private static String decode(final String seed, final String data, final String key, final char seedMask, final int keyDelta) {
        decodeCounter = (decodeRound + 5) % 128;
        char[] keyChars = key.toCharArray();
        decodeCounter = (decodeRound + 23) % 128;
        char[] dataChars = data.toCharArray();
        char[] state = seed.toCharArray().clone();
        char[] block = keyChars.clone();
        state[0] ^= seedMask;
        block[2] += (char) keyDelta;
        int length = dataChars.length;
        char[] result = new char[length];
        for (int index = 0; index < length; index++) {
            decodeCounter = (decodeRound + 81) % 128;
            CharBlockMixer.mixBlock(state, block, index);
            result[index] = (char) (dataChars[index] ^ state[(index + 3) % 4] ^ decodeKey);
        }
        return new String(result);
    }

    public static PoiCategory fromJson(JSONObject json) {
        try {
            PoiCategory category = new PoiCategory(json.getString(decode("", "", "", '\u50b8', 0).intern()), (float) json.getDouble(decode("", "", "", '\u0000', 0).intern()));
            int rank = json.getInt(decode("", "", "", '\u12cf', -2133286718).intern());
            int priority = json.optInt(decode("", "", "", '\u24d6', -1382970500).intern(), 0);
            category.rank = rank;
            category.priority = priority;
            if (json.has(decode("", "", "", '\u9f83', 0).intern()))
            {
                JSONArray childArray = json.getJSONArray(decode("", "", "", '\u9f83', 0).intern());
                for (int index = 0; index < childArray.length(); index++)
                {
                    decodeRound = (decodeCounter + 5) % 128;
                    category.children.add(fromJsonWithDefaults(childArray.getJSONObject(index), rank, priority));
                }
            }
            else
            {
                JSONArray periodArray = json.getJSONArray(periodsKey);
                for (int index = 0; index < periodArray.length(); index++) {
                    category.periods.add(PoiPeriodWindow.fromJson(periodArray.getJSONObject(index)));
                }
            }
            return category;
        } catch (JSONException e) {
            LogManager.getInstance().log(ServiceLoggingSettings.LogType.ERROR, decode("", "", "", '\u0000', 0).intern(), e);
            return null;
        }
    }

    private static PoiCategory fromJsonWithDefaults(JSONObject json, int rank, int priority) {
        try {
            PoiCategory category = new PoiCategory(json.getString(decode("", "", "", '\u50b8', 0).intern()), (float) json.getDouble(decode("", "", "", '\u0000', 0).intern()));
            JSONArray periodArray = json.getJSONArray(periodsKey);
            for (int index = 0; index < periodArray.length(); index++)
            {
                decodeRound = (decodeCounter + 103) % 128;
                category.periods.add(PoiPeriodWindow.fromJson(periodArray.getJSONObject(index)));
            }
            category.rank = rank;
            category.priority = priority;
            return category;
        } catch (JSONException e) {
            LogManager.getInstance().log(ServiceLoggingSettings.LogType.ERROR, decode("", "", "", '\u0000', 0).intern(), e);
            return null;
        }
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == null || !(obj instanceof PoiCategory)) {
            return false;
        }
        PoiCategory other = (PoiCategory) obj;
        if (!other.name.equalsIgnoreCase(this.name) || other.score != this.score || other.rank != this.rank || other.priority != this.priority
                || other.periods.size() != this.periods.size() || other.children.size() != this.children.size()) {
            return false;
        }
        for (PoiPeriodWindow period : this.periods) {
            if (!other.periods.contains(period)) {
                return false;
            }
        }
        for (PoiCategory child : this.children) {
            if (!other.children.contains(child)) {
                return false;
            }
        }
        return true;
    }
}
