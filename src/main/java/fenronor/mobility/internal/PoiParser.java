/*
 * Turns a JSON response into a list of POI objects. Each element of one named array supplies an
 * id, several strings, a point, a polygon, a priority and a flag. Key names come from decode,
 * which reads consecutive slices of one table: each call's offset is the previous offset plus its
 * length (0+9=9, 9+2=11, and so on up to 79).
 */
package fenronor.mobility.internal;

import fenronor.pd.service.ServiceLoggingSettings;
import fenronor.pd.service.api.common.Point;
import com.fenronor.jedai.common.poi.Polygon;
import fenronor.pd.service.api.poi.POI;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PoiParser {

    /**
     * Returns null for null or empty text. On any JSONException it logs and returns an empty list,
     * so elements parsed before the failure are discarded.
     */
    public static List<POI> parsePois(String json) {
        List<POI> result = null;
        if (!TextUtils.isEmpty(json)) {
            try {
                result = new ArrayList<>();
                // The top-level value must be an object holding this array; otherwise a
                // JSONException leads to the empty-list path.
                JSONArray array = new JSONObject(json).getJSONArray(decode(9, '\u5af4', 0).intern());
                int i = 0;
                while (i < array.length()) {
                    long id = array.getJSONObject(i).getLong(decode(2, '\u16e5', 9).intern());
                    String name = array.getJSONObject(i).getString(decode(4, '\0', 11).intern());
                    String type = array.getJSONObject(i).getString(decode(4, '\uf6c8', 15).intern());
                    String tags = array.getJSONObject(i).getString(decode(4, '\0', 19).intern());
                    Point point = parsePoint(array.getJSONObject(i).getJSONObject(decode(6, '\u3c3b', 23).intern()));
                    Polygon polygon = parsePolygon(array.getJSONObject(i).getJSONArray(decode(4, '\0', 29).intern()));
                    int priority = array.getJSONObject(i).getInt(decode(8, '\u3705', 33).intern());
                    int special = array.getJSONObject(i).getInt(decode(7, '\0', 41).intern());
                    String tag = array.getJSONObject(i).getString(decode(3, '\0', 48).intern());
                    String value = array.getJSONObject(i).getString(decode(5, '\0', 51).intern());
                    // Only a flag value of exactly 1 sets the POI's boolean; 0, 2 and any other
                    // integer all give false.
                    POI poi = new POI(id, name, type, tags, tag, value, polygon, point, special == 1, priority);
                    i++;
                    result.add(poi);
                }
            } catch (JSONException e) {
                LogManager.getInstance().log(ServiceLoggingSettings.LogType.POI, decode(20, '\uc88f', 56).intern());
                result = Collections.emptyList();
            }
        } else {
            int step = start + 119;
            finish = step % 128;
        }
        return result;
    }

    private static Point parsePoint(JSONObject jsonObject) throws JSONException {
        return new Point(
                jsonObject.getDouble(decode(3, '\u7e4b', 76).intern()),
                jsonObject.getDouble(decode(4, '\0', 79).intern()));
    }

    /**
     * Vertices keep the array's order before the builder closes the ring; an empty array still
     * reaches the builder.
     */
    private static Polygon parsePolygon(JSONArray json) throws JSONException {
        List<com.fenronor.jedai.common.poi.Point> list = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            list.add(parsePoint(json.getJSONObject(i)));
        }
        return Polygon.Builder().addVerticesArray(list).close().build();
    }

    private static char[] keys = {};
    private static long key = 8642512277884034017L;
    private static int finish = 0;
    private static int start = 1;

    /**
     * Each output character is the table entry at offset+index XOR index*key XOR mask, narrowed to
     * char. The result has exactly length characters.
     */
    private static String decode(int length, char mask, int offset) {
        char[] chars = new char[length];
        int index = 0;
        while (index < length) {
            int step = finish + 65;
            start = step % 128;
            chars[index] = (char) (keys[offset + index] ^ index * key ^ mask);
            index++;
        }
        return new String(chars);
    }
}
