/*
 * Keeps a map from attribute key to BaseAttribute, restores it from AttributeStore at construction
 * and writes each changed attribute back through store or remove. If the store reports an upgrade,
 * the config cache, config request and store are cleared and re-registered instead of being
 * restored. Either way, a GenderAttribute and an AgeAttribute are added if missing. applyConfig
 * adds and reference-counts attributes from server config nodes, then may rebuild them from
 * installed-app history or reset them. load and loadFromJson map JSON records to attribute names
 * through the cache's entries and feed each attribute its record keys. getProfileData snapshots
 * only properties with positive confidence.
 */
package fenronor.mobility.internal;

import fenronor.pd.service.ServiceLoggingSettings;
import fenronor.pd.service.api.poi.POI;
import fenronor.pd.service.api.userprofile.UserProfileData;
import fenronor.pd.service.api.userprofile.UserProperty;
import fenronor.pd.service.userprofile.attributes.AgeAttribute;
import fenronor.pd.service.userprofile.attributes.BaseAttribute;
import fenronor.pd.service.userprofile.attributes.gender.GenderAttribute;
import fenronor.pd.service.userprofile.config.ConfigStatus;
import fenronor.pd.service.userprofile.config.ConfigType;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages and aggregates user profile information from multiple sources
 */
public final class UserProfileManager implements JsonSource {

    /**
     * Character table read by decode; each call reads length chars starting at its offset.
     */
    private static char[] ENCODED_CHARS = {};
    /**
     * Mixed into each char as index times this key, so the same stored char decodes differently at
     * different positions.
     */
    private static long XOR_KEY = -4197197533685308378L;

    /**
     * Set true only at the end of initAttributes.
     */
    public boolean initialized = false;
    public boolean enabled = false;
    /**
     * When true, loadFromJson broadcasts the rebuilt properties through the listener.
     */
    public boolean notifyOnUpdate = false;

    /**
     * Raw map from attribute key String to BaseAttribute; dispatchEvent expects the gender entry
     * to be present.
     */
    public HashMap attributes = new HashMap();
    private InstalledAppsTracker store;
    private AttributeStore prefs;
    private ServerConfigEntry cache;
    UserProfileConfigRequest sync;
    private ProfileBroadcaster listener;

    public UserProfileManager(AttributeStore prefs, ServerConfigEntry cache, UserProfileConfigRequest sync,
                              InstalledAppsTracker store, ProfileBroadcaster listener, boolean enabled) {
        this.store = store;
        this.prefs = prefs;
        this.cache = cache;
        this.sync = sync;
        this.listener = listener;
        this.enabled = enabled;
        // Attributes are restored before the cache and request are given this manager through
        // initialize.
        initAttributes();
        this.cache.initialize(this);
        this.sync.initialize(this);
    }

    // Decodes an obfuscated string from ENCODED_CHARS using the position and the given key
    static String decode(int length, char key, int offset) {
        char[] chars = new char[length];
        for (int index = 0; index < length; index++) {
            // The cast keeps the low 16 bits of each XOR; at index 0 the key term drops out,
            // leaving ENCODED_CHARS[offset] ^ key.
            chars[index] = (char) (int) (ENCODED_CHARS[offset + index] ^ index * XOR_KEY ^ key);
        }
        return new String(chars);
    }

    private void initAttributes() {
        List attributeList = this.prefs.loadAll();
        AttributeStore attributeStore = this.prefs;
        // The upgrade flag is read and cleared at once, so the reset path runs once per time the
        // flag is set.
        boolean upgraded = attributeStore.upgraded;
        attributeStore.upgraded = false;
        switch ((upgraded ? 1 : 0)) {
            case 1:
                // On upgrade the loaded list is ignored, and stored state in the request, cache
                // and store is discarded before both re-register.
                this.sync.clear2();
                this.cache.clear2();
                this.prefs.reset();
                this.cache.reregister();
                this.sync.reregister();
                break;
            default:
                // A null list maps to 16 and an empty list to 1; neither has a case, so only a
                // non-empty list (0) is restored.
                switch (attributeList == null ? 16 : (attributeList.isEmpty() ? 1 : 0)) {
                    case 0:
                        for (int idx = 0; idx < attributeList.size(); idx++) {
                            String key = (String) ((Pair) attributeList.get(idx)).first;
                            BaseAttribute attr = (BaseAttribute) ((Pair) attributeList.get(idx)).second;
                            // Restored attributes are rewired to this manager's cache, request and
                            // app tracker before going into the map.
                            attr.serverConfig = this.cache;
                            attr.configRequest = this.sync;
                            attr.installedApps = this.store;
                            this.attributes.put(key, attr);
                        }
                        break;
                }
                break;
        }
        // Adds the built-in GenderAttribute under its fixed key only when the key is absent, so a
        // restored one is kept.
        switch (this.attributes.get(decode(6, '\0', 0).intern()) == null ? 16 : 98) {
            case 16:
                GenderAttribute attr = new GenderAttribute(decode(6, '\0', 0).intern(), this.cache, this.sync, this.store);
                this.attributes.put(decode(6, '\0', 0).intern(), attr);
                break;
        }
        // Same check for the AgeAttribute, with the opposite test: case 0 means absent.
        switch (this.attributes.get(decode(3, '\ua34a', 6).intern()) != null ? 1 : 0) {
            case 0:
                AgeAttribute attr = new AgeAttribute(decode(3, '\ua34a', 6).intern(), this.cache, this.sync, this.store);
                this.attributes.put(decode(3, '\ua34a', 6).intern(), attr);
                break;
        }
        LogManager.getInstance().log(ServiceLoggingSettings.LogType.DEBUG, decode(12, '\0', 9).intern(),
                decode(19, '\u8c80', 21).intern(), decode(4, '\u2ccd', 40).intern());
        this.initialized = true;
    }

    /**
     * Creates a BaseAttribute for an unknown key, lets it process the record keys, then persists
     * it; returns the property from process.
     */
    private UserProperty createProperty(String key, Set values) {

        switch (this.attributes.containsKey(key) ? 7 : 23) {
            case 23:
                BaseAttribute attr = new BaseAttribute(key, this.cache, this.sync, this.store, true);
                this.attributes.put(key, attr);
                break;
        }
        UserProperty prop = ((BaseAttribute) this.attributes.get(key)).process(decode(3, '\0', 44).intern(), values);

        AttributeStore store = this.prefs;
        BaseAttribute source = (BaseAttribute) this.attributes.get(key);

        // Persists the attribute under its key; the remove branch runs only if the map has no
        // entry for it.
        switch (source != null ? 28 : 1) {
            case 28: {
                store.store(key, source);
                break;
            }
            default: {
                store.remove(key);
            }
        }
        return prop;
    }

    /**
     * Does nothing when disabled; otherwise passes the event args to the gender attribute and
     * persists it.
     */
    public final void dispatchEvent(Object... args) {
        switch (this.enabled ? 0 : 1) {
            case 1:
                break;
            default:
                ((BaseAttribute) this.attributes.get(decode(6, '\0', 0).intern())).process(args);
                AttributeStore store = this.prefs;

                String attrKey = decode(6, '\0', 0).intern();
                BaseAttribute attr = (BaseAttribute) this.attributes.get(decode(6, '\0', 0).intern());
                int branch = attr != null ? 1 : 0;

                switch (branch) {
                    case 1: {
                        store.store(attrKey, attr);
                        break;
                    }
                    default: {
                        store.remove(attrKey);
                    }
                }
                break;
        }
    }

    /**
     * Stores the attribute if the map still holds one, or removes the stored copy, which is how
     * removals in applyConfig reach storage.
     */
    final void notifyChanged(String attrKey) {
        AttributeStore store = this.prefs;
        BaseAttribute attr = (BaseAttribute) this.attributes.get(attrKey);
        int branch = attr != null ? 1 : 0;

        switch (branch) {
            case 1: {
                store.store(attrKey, attr);
                break;
            }
            default: {
                store.remove(attrKey);
            }
        }
    }

    /**
     * Lowercases tag and value and joins them with a one-char separator, so POIs that differ only
     * in case share a key.
     */
    public static String attributeKey(POI poi) {
        return poi.getTag().toLowerCase() + decode(1, '\ufb18', 50).intern() + poi.getValue().toLowerCase();
    }

    /**
     * Skips null properties and those with confidence 0 or less, so fresh or reset attributes may
     * not appear.
     */
    public final UserProfileData getProfileData() {
        ArrayList props = new ArrayList();
        for (Object entryObj : this.attributes.entrySet()) {
            Map.Entry entryRef = (Map.Entry) entryObj;
            UserProperty prop = ((BaseAttribute) this.attributes.get(entryRef.getKey())).getProperty();
            switch ((prop != null && prop.getConfidence() > 0.0F) ? 49 : 88) {
                case 49:
                    props.add(prop);
                    break;
            }
        }
        return new UserProfileData(props);
    }

    /**
     * For each config node, ADDED creates the attribute or increments its refCount. REMOVED drops
     * the node's subtype if given, decrements refCount and removes the attribute at zero or below.
     * For example, refCount 1 plus REMOVED gives 0, so the attribute leaves the map and
     * notifyChanged deletes its stored copy.
     */
    public final void applyConfig(HashMap configMap, ConfigType type) {
        Iterator iter = configMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            for (int i = 0; i < ((List) entry.getValue()).size(); ++i) {
                String attrName = ((ConfigNode) ((List) entry.getValue()).get(i)).getName();
                ConfigStatus status = ((ConfigNode) ((List) entry.getValue()).get(i)).getStatus();
                String subType = ((ConfigNode) ((List) entry.getValue()).get(i)).getValue();

                if (status.equals(fenronor.pd.service.userprofile.config.ConfigStatus.ADDED)) {
                    if (!this.attributes.containsKey(attrName)) {
                        BaseAttribute attr = new BaseAttribute(attrName, this.cache, this.sync, this.store, true);
                        this.attributes.put(attrName, attr);
                    } else {
                        BaseAttribute stale = (BaseAttribute) this.attributes.get(attrName);
                        stale.refCount++;
                    }
                    // Persists the new attribute or its raised refCount.
                    this.notifyChanged(attrName);
                } else if (status.equals(fenronor.pd.service.userprofile.config.ConfigStatus.REMOVED)) {
                    if (this.attributes.get(attrName) != null) {
                        BaseAttribute attr = (BaseAttribute) this.attributes.get(attrName);
                        if (!TextUtils.isEmpty(subType)) {
                            attr.subTypes.remove(subType);
                        }
                        attr.refCount--;
                        boolean shouldRemove = ((BaseAttribute) this.attributes.get(attrName)).refCount <= 0;
                        if (shouldRemove) {
                            this.attributes.remove(attrName);
                            this.notifyChanged(attrName);
                        }
                    }
                }
            }
        }

        // RECALCULATE rebuilds attributes from the app tracker's history JSON; RESET resets and
        // persists every attribute; other types only apply the nodes.
        switch (type.equals(fenronor.pd.service.userprofile.config.ConfigType.RECALCULATE) ? 4 : 10) {
            case 4:
                this.loadFromJson(this.store.getHistoryJson());
                break;
            case 10:
                if (type.equals(fenronor.pd.service.userprofile.config.ConfigType.RESET)) {
                    Iterator attributeIterator = this.attributes.entrySet().iterator();
                    while (attributeIterator.hasNext()) {
                        Map.Entry entry = (Map.Entry) attributeIterator.next();
                        ((BaseAttribute) entry.getValue()).reset();
                        this.notifyChanged((String) entry.getKey());
                    }
                }
                break;
        }
    }

    /**
     * Parses the records first, so if parsing throws JSONException no attribute is processed and
     * the error is only logged.
     */
    private void loadFromJson(JSONArray source) {
        HashMap attrMap;
        ArrayList attrs;
        try {
            attrMap = this.parseAttributeMap(source);
            attrs = new ArrayList();
            Iterator<Map.Entry> it = attrMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = it.next();
                attrs.add(this.createProperty((String) entry.getKey(), (Set) entry.getValue()));
            }
            switch (this.notifyOnUpdate ? 49 : 18) {
                case 49:
                    this.listener.broadcastProfileChange(new UserProfileData(attrs));
                case 18:
            }
        } catch (JSONException e) {
            LogManager.getInstance().log(ServiceLoggingSettings.LogType.DEBUG, decode(12, '\0', 9).intern(),
                    decode(23, '\0', 51).intern(), e);
        }
    }

    /**
     * Collects, for each attribute name, the set of record keys whose cache entry lists it; keys A
     * to [x, y] and B to [x] give x: {A, B}, y: {A}. Records without cache entries are skipped,
     * and a record missing the key field throws JSONException.
     */
    private HashMap<String, Set<String>> parseAttributeMap(JSONArray records) throws JSONException {
        HashMap<String, Set<String>> map = new HashMap<>();
        for (int i = 0; i < records.length(); i++) {
            JSONObject obj = records.getJSONObject(i);
            String entryKey = obj.getString(decode(11, '\u5078', 74).intern());
            List configNodes = (List) this.cache.entries.get(entryKey);

            if (configNodes != null) {
                for (int j = 0; j < configNodes.size(); j++) {
                    String attrName = ((ConfigNode) configNodes.get(j)).getName();
                    if (!map.containsKey(attrName)) {
                        map.put(attrName, new HashSet<String>());
                    }
                    map.get(attrName).add(entryKey);
                }
            }
        }
        return map;
    }

    @Override
    public final int getCount() {
        return 1;
    }

    @Override
    public final void load(JSONArray source) {
        switch (this.enabled ? 1 : 0) {
            case 1:
                switch (this.cache.entries.isEmpty() ? 1 : 0) {
                    case 0: {
                        AttributeStore store = this.prefs;
                        boolean fullLoad = store.enabled;

                        switch (fullLoad ? 1 : 0) {
                            case 1: {
                                store.enabled = false;
                                SharedPreferences.Editor editor = store.prefs.edit();
                                editor.putBoolean(AttributeStore.decode(12, '\u7e29', 61).intern(), store.enabled);
                                // commit writes synchronously, so the cleared flag is saved before
                                // loading begins.
                                editor.commit();
                                break;
                            }
                            default:
                                break;
                        }

                        switch (fullLoad ? 1 : 0) {
                            case 1:
                                this.loadFromJson(this.store.getHistoryJson());
                                break;
                            default:
                                this.loadFromJson(source);
                                break;
                        }
                    }
                }
                break;
        }
    }
}
