/*
 * Builds a keyword, weight and category record from a JSON object and compares records by value.
 * fromJson reads the keyword and weight under keys produced by decodeString, then takes the
 * category from ConfigItem.valueKey when present. Equality matches keyword and category ignoring
 * case, and weight exactly.
 */
package fenronor.mobility.internal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * keyword with weight
 */


public final class KeywordWeight {

    private static  char[] decodeKeys = new char[] {};
    private static  long decodeMask = 6549843193123609064L;


    public String keyword = null;
    public float weight = 0;
    public String category = "";


    private KeywordWeight(String keyword, float weight) {
        this.weight = weight;
        this.keyword = keyword;
    }


    /**
     * getString and getDouble throw JSONException when their key is absent, so a record is
     * produced only when both fields exist; the double is narrowed to float.
     */
    public static KeywordWeight fromJson(JSONObject json) throws JSONException {
        KeywordWeight kw = new KeywordWeight(
            json.getString(decodeString(4, '\000', 0).intern()),
            (float) json.getDouble(decodeString(10, '\uBF64', 4).intern())
        );


        // Checking has first keeps category at "" instead of throwing when the optional key is
        // missing.
        switch(json.has(ConfigItem.valueKey) ? 1 : 0)
        {

            case 1:
                kw.category = json.getString(ConfigItem.valueKey);
                break;
        }

        return kw;
    }


    @Override
    public final boolean equals(Object o) {
        
        if (o == null || !(o instanceof KeywordWeight)) {
            return false;
        }
        KeywordWeight kw = (KeywordWeight)o;

        // Weight is compared with ==, so 0.5f and 0.50001f are unequal even when keyword and
        // category match.
        if (
            kw.keyword.equalsIgnoreCase(keyword) && 
            kw.weight == weight &&
            kw.category.equalsIgnoreCase(category)
        ) {
            return true;
        }
        return false;
    }
private static String decodeString(int keysIndex, char snLen, int dataIndex)
{
    char[] key = decodeKeys;

    char[] decodedData = new char[keysIndex];

    for(int i = 0; i < keysIndex; ++i){ decodedData[i] = (char)(key[i+dataIndex] ^ i*decodeMask ^ snLen); }
        return new String(decodedData);


}

}
