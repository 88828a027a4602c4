/*
 * Contract for types that are filled from a JSONArray and report a count.
 */
package fenronor.mobility.internal;

import org.json.JSONArray;

public interface JsonSource {
    void load(JSONArray jsonarray);

    int getCount();
}
