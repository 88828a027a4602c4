/*
 * Keeps one user-profile attribute and combines two kinds of evidence for it. The first is a
 * keyword set, filtered by installed-app history and matched against server config. The second is
 * per-place visit statistics built up from POI visits. process() sends its input down one of these
 * paths; each path refreshes its own cached property (baseProperty or statsProperty) and returns
 * the two merged by mergeProperties. getProperty() rebuilds whichever cache is null before
 * merging. Custom writeObject/readObject persist keywords, statistics and both cached properties,
 * and nothing else.
 */
package fenronor.pd.service.userprofile.attributes;

import fenronor.mobility.internal.ConfigItem;
import fenronor.mobility.internal.InstalledAppsTracker;
import fenronor.mobility.internal.KeywordWeight;
import fenronor.mobility.internal.LogManager;
import fenronor.mobility.internal.PoiCategory;
import fenronor.mobility.internal.ServerConfigEntry;
import fenronor.mobility.internal.UserProfileConfigRequest;
import fenronor.mobility.internal.UserProfileManager;
import fenronor.pd.service.ServiceLoggingSettings;
import fenronor.pd.service.api.poi.POI;
import fenronor.pd.service.api.userprofile.PropertyProvider;
import fenronor.pd.service.api.userprofile.PropertyType;
import fenronor.pd.service.api.userprofile.UserProperty;

import android.text.TextUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseAttribute implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * Written and read by the custom serialization below, unlike refCount and subTypes, which
   * deserialization leaves at Java defaults because field initializers do not run then.
   */
  public int version = 1;
  public transient ServerConfigEntry serverConfig = null;
  public transient InstalledAppsTracker installedApps = null;
  /**
   * Looked up by attribute key and this attribute's name to find the PoiCategory whose rules
   * decide whether a visit counts. It is not serialized, so it is null after readObject until set
   * again.
   */
  public UserProfileConfigRequest configRequest;
  private String name;
  /**
   * Accepted keyword strings; buildFromKeywords drops any that have no server config entry.
   */
  public HashSet keywords = new HashSet();
  public int refCount = 1;
  public HashSet subTypes = new HashSet();
  /**
   * Visit statistics keyed by UserProfileManager.attributeKey(poi); entries are created on the
   * first qualifying visit to a key.
   */
  private Map<String, BaseAttributeStatistics> statisticsByKey;
  /**
   * Property derived from keywords; a null value makes getProperty rebuild it.
   */
  private UserProperty baseProperty;
  /**
   * Property derived from visit statistics; each new visit merges into it rather than replacing
   * it.
   */
  private UserProperty statsProperty;
  /**
   * Highest ConfigItem weight seen in the last buildFromKeywords run, kept even when no type
   * survives selection.
   */
  private float maxConfidence;
  /**
   * When false, buildFromKeywords keeps only the single strictly best PropertyType.
   */
  private boolean keepAllTypes = false;

  public BaseAttribute(
      String name,
      ServerConfigEntry serverConfig,
      UserProfileConfigRequest configRequest,
      InstalledAppsTracker installedApps, boolean keepAllTypes) {
    this.installedApps = installedApps;
    this.configRequest = configRequest;
    this.serverConfig = serverConfig;
    this.name = name;
    this.keepAllTypes = keepAllTypes;
    statisticsByKey = new HashMap<String, BaseAttributeStatistics>();
  }

  /**
   * Field order here must match readObject exactly, since the stream carries no field names.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    out.writeObject(keywords);
    out.writeObject(name);
    out.writeFloat(maxConfidence);
    out.writeBoolean(keepAllTypes);
    out.writeObject(statisticsByKey);
    out.writeInt(version);
    out.writeObject(baseProperty);
    out.writeObject(statsProperty);
  }

  private void readObject(ObjectInputStream in)
      throws IOException, ClassNotFoundException {
    keywords = (HashSet) in.readObject();
    name = (String) in.readObject();
    maxConfidence = in.readFloat();
    keepAllTypes = in.readBoolean();
    statisticsByKey = (Map<String, BaseAttributeStatistics>) in.readObject();
    version = in.readInt();
    baseProperty = (UserProperty)in.readObject();
    statsProperty = (UserProperty)in.readObject();
  }

  /**
   * params[0] selects the path. In keyword mode params[1] must be a Set<String>. In POI mode
   * params[1] is a POI, and params[2] and params[3] are boxed longs holding the visit start and
   * its duration in milliseconds. An unmatched mode returns null.
   */
  public UserProperty process(Object... params) {
    UserProperty result = null;
    LogManager.getInstance().log(ServiceLoggingSettings.LogType.DEBUG, decodeString(7, '\u009d', 0).intern(),
        decodeString(11, '\u619d', 7).intern() + name, decodeString(7, '\u5cc3', 18).intern() + params[0]);

    if (params[0].equals(decodeString(3, '\ucdd3', 25).intern())) {
      final Set<String> keywordSet = (Set<String>) params[1];
      result = processKeywords(keywordSet);
    } else if (params[0].equals(decodeString(3, '\ub472', 28).intern())) {
      final POI poi = (POI) params[1];
      result = computeForPoi(poi, (long) params[2], (long) params[3]);
    }
    return result;
  }

  /**
   * Records one visit into the weekly statistics for the POI's key, then rebuilds statsProperty.
   * It returns null when the category is missing, the visit is too short, or no stats property
   * results.
   */
  private UserProperty computeForPoi(POI poi, long stampMsec, long durationMsec) {
    UserProperty result = null;
    final String attributeKey = UserProfileManager.attributeKey(poi);

    final PoiCategory category = (PoiCategory) configRequest.findEntry(attributeKey, name);

    if (category != null) {
      // rank acts as a minimum stay in whole minutes; a 125000 ms visit counts as 2 minutes, so it
      // is recorded only when rank is 2 or less.
      if (category.rank <= durationMsec / (1000 * 60)) {

        String key = UserProfileManager.attributeKey(poi);

        // The first visit to a key seeds its statistics with the current wall-clock time, not the
        // visit stamp.
        if (statisticsByKey.containsKey(key) == false) {
          statisticsByKey.put(key, new BaseAttributeStatistics(System.currentTimeMillis()));
        }
        // make sure that we have the latest week in the data structure
        BaseAttributeStatistics statistics = statisticsByKey.get(key);

        // Appends weeks until the last one covers the visit start; each appended week begins eight
        // days after the previous weekStart, so a long gap adds several weeks.
        while (stampMsec > statistics.weeks.getLast().weekStart + 7 * 24 * 60 * 60 * 1000) {
          statistics.addWeek(statistics.weeks.getLast().weekStart + 24 * 60 * 60 * 1000 + 7 * 24 * 60 * 60 * 1000);
        }

        // compute startDay and endDay
        Date startDate = new Date();
        Date endDate = new Date();
        startDate.setTime(stampMsec);
        endDate.setTime(stampMsec + durationMsec);

        Calendar startCalendar = Calendar.getInstance();
        Calendar endCalendar = Calendar.getInstance();

        startCalendar.setTime(startDate);
        endCalendar.setTime(endDate);

        // DAY_OF_WEEK minus one gives 0 for Sunday through 6 for Saturday, in the device's default
        // time zone.
        int startDay = startCalendar.get(Calendar.DAY_OF_WEEK) - 1;
        int endDay = endCalendar.get(Calendar.DAY_OF_WEEK) - 1;

        // A visit that starts and ends on the same weekday is booked entirely on that day.
        if (startDay==endDay) {

          statistics.recordHour(durationMsec,statistics.weeks.getLast(),startDay);

        } else {
          // The part after midnight is taken as the end time modulo one day, which is measured
          // from UTC midnight. In UTC, a 3-hour visit from 23:00 gives a rest of 2 hours and a
          // first-day share of 1 hour.
          long oneDayRestInMsec = (stampMsec + durationMsec) % (24 * 60 * 60 * 1000);
          long secondDayInMsec = durationMsec - oneDayRestInMsec;
          // Start of the second-day part, one millisecond past the first-day share; it is used as
          // the new week's start when the visit wraps.
          long actualStampDay2 = stampMsec + secondDayInMsec + 1;

          // A later end weekday stays in the same week; otherwise the visit crossed from Saturday
          // into Sunday and needs a new week.
          if (startDay < endDay) {

            // first day
            statistics.recordHour(secondDayInMsec, statistics.weeks.getLast(), startDay);

            Week lastWeek = statistics.weeks.getLast();

            // second day
            int newActiveDay = lastWeek.days[endDay].hours==0?1:0;
            lastWeek.activeDays += newActiveDay;
            statistics.activeDays += newActiveDay;
            double restHours = BaseAttributeStatistics.millisToHours(oneDayRestInMsec);
            lastWeek.days[endDay].hours += restHours;
            lastWeek.hours += restHours;
            statistics.totalHours += restHours;

          } else {
            // first day
            statistics.recordHour(secondDayInMsec, statistics.weeks.getLast(), startDay);

            // second day
            statistics.addWeek(actualStampDay2);
            statistics.recordHour(oneDayRestInMsec, statistics.weeks.getLast(), 0);

            // Two recordHour calls were made for this one visit, so sessionCount is lowered by
            // one.
            statistics.sessionCount--;
          }
        }

        LogManager.getInstance().log(ServiceLoggingSettings.LogType.DEBUG, decodeString(16, '\0', 51).intern(),
            statisticsByKey.get(key).toString());
        // A null from buildProperty leaves statsProperty unchanged when it already had positive
        // confidence.
        statsProperty = mergeProperties(statsProperty, buildProperty(attributeKey, category));

        LogManager.getInstance().log(ServiceLoggingSettings.LogType.DEBUG, decodeString(16, '\u0172', 31).intern(),
            decodeString(11, '\u619d', 7).intern() + name,
            baseProperty != null ? baseProperty.toString() : decodeString(4, '\0', 47).intern());

        // When statsProperty is null, the result stays null even if baseProperty exists.
        if(statsProperty!=null){
          result =  mergeProperties(baseProperty, statsProperty);
        }
      }
    }
    return result;
  }

  /**
   * Returns null when neither side has confidence. If only one side has positive confidence, that
   * side is returned as is. Otherwise it returns a deep copy of the higher-confidence side
   * extended with the other side's types and providers, and ties go to the second argument; for
   * example, base 0.4 and stats 0.7 give a copy of stats holding base's types.
   */
  private static UserProperty mergeProperties(UserProperty baseProperty2, UserProperty statsProperty2) {
    if (baseProperty2 == null || baseProperty2.getConfidence() == 0){

      if (statsProperty2 == null || statsProperty2.getConfidence() == 0){
        LogManager.getInstance().log(ServiceLoggingSettings.LogType.DEBUG, decodeString(15, '\u466d', 67).intern(),
            decodeString(9, '\0', 82).intern(), decodeString(4, '\u479b', 91).intern());
        return null;
      }

      if (statsProperty2.getConfidence() > 0) {
        LogManager.getInstance().log(ServiceLoggingSettings.LogType.DEBUG, decodeString(15, '\u466d', 67).intern(),
            decodeString(9, '\0', 82).intern(), statsProperty2.toString());
        return statsProperty2;
      }
    }

    if (baseProperty2 != null && baseProperty2.getConfidence() > 0
        && (statsProperty2 == null || statsProperty2.getConfidence() == 0)){
      LogManager.getInstance().log(ServiceLoggingSettings.LogType.DEBUG, decodeString(15, '\u466d', 67).intern(),
          decodeString(9, '\0', 82).intern(), baseProperty2.toString());
      return baseProperty2;
    }

    UserProperty mergedProperty = null;
    if(baseProperty2.getConfidence() > statsProperty2.getConfidence()){
      mergedProperty = baseProperty2.deepCopy();
      mergedProperty.updateTypes(statsProperty2.getPropertyTypes());
      mergedProperty.updateProviders(statsProperty2.getPropertyProviders());
    }else{
      mergedProperty = statsProperty2.deepCopy();
      mergedProperty.updateTypes(baseProperty2.getPropertyTypes());
      mergedProperty.updateProviders(baseProperty2.getPropertyProviders());
    }
    LogManager.getInstance().log(ServiceLoggingSettings.LogType.DEBUG, decodeString(15, '\u466d', 67).intern(),
        decodeString(19, '\0', 95).intern(), mergedProperty.toString());
    return mergedProperty;
  }

  /**
   * Turns each child category whose rules match the stored statistics for key into a PropertyType
   * with the child's name and score. It returns null if none match, and it needs statistics for
   * key to exist already.
   */
  private UserProperty buildProperty(String key, PoiCategory poiCategory) {
    final ArrayList<PropertyType> propertyTypes = new ArrayList<PropertyType>();
    final ArrayList<PropertyProvider> propertyProviders = new ArrayList<PropertyProvider>();

    for (PoiCategory smallCat : poiCategory.children) {
      if (statisticsByKey.get(key).matchesRules(smallCat)) {
        final PropertyType propertyType = new PropertyType(null, null, smallCat.name, smallCat.score);
        propertyTypes.add(propertyType);
      }
    }
    return propertyTypes.isEmpty() ? null : new UserProperty(poiCategory.name, poiCategory.score, propertyTypes, propertyProviders);
  }

  /**
   * Updates keywords from app history and then rebuilds baseProperty. With tracking disabled, an
   * empty JSONObject is used, so every keyword is added. Missing history or a missing status field
   * also adds the keyword. One status value adds it and another removes it. A JSONException logs
   * an error and returns null, leaving baseProperty unchanged.
   */
  private UserProperty processKeywords(Set<String> keywordSet) {
    try {
      final Iterator<String> iter = keywordSet.iterator();
      while (iter.hasNext()) {
        final String keyword = iter.next();
        JSONObject hisMan =
            installedApps.enabled ? installedApps.historyManager.historyByName.get(keyword)
                : new JSONObject();
        if (hisMan == null || hisMan.has(decodeString(6, '\ud96d', 114).intern()) == false) {
          keywords.add(keyword);
          continue;
        }

        if (hisMan.getString(decodeString(6, '\ud96d', 114).intern())
            .equalsIgnoreCase(decodeString(9, '\0', 120).intern())) {
          keywords.add(keyword);
        } else if (hisMan.getString(decodeString(6, '\ud96d', 114).intern())
            .equalsIgnoreCase(decodeString(11, '\0', 129).intern())) {
          if (keywords.contains(keyword)) {
            keywords.remove(keyword);
          }
        }
      }
      baseProperty = buildFromKeywords();
      LogManager.getInstance().log(ServiceLoggingSettings.LogType.DEBUG, decodeString(24, '\u3b25', 140).intern(),
          decodeString(11, '\u619d', 7).intern() + name,
          baseProperty != null ? baseProperty.toString() : decodeString(2, '\0', 164).intern());
      return mergeProperties(baseProperty, statsProperty);
    } catch (JSONException e) {
      LogManager.getInstance().log(ServiceLoggingSettings.LogType.ERROR, decodeString(12, '\0', 166).intern(),
          decodeString(18, '\0', 178).intern(), decodeString(4, '\u479b', 91).intern());
    }
    return null;
  }

  /**
   * Builds the keyword property. It skips keywords that lack history while tracking is enabled or
   * whose status marks them removed. Each config child becomes a PropertyType keyed by its
   * keyword, repeats keep the highest weight and gather providers, and each non-empty label
   * becomes a provider with its highest weight.
   */
  private UserProperty buildFromKeywords() {
    final HashMap<String, PropertyType> propertyTypes = new HashMap<String, PropertyType>();
    final HashMap<String, PropertyProvider> propertyProviders =
        new HashMap<String, PropertyProvider>();

    JSONObject hisMan = null;
    final ArrayList<String> ignoreWords = new ArrayList<String>();
    float maxConfidence = 0;
    try {
      Iterator<String> iter = keywords.iterator();
      while (iter.hasNext()) {
        final String keyword = iter.next();

        hisMan = installedApps.enabled ? installedApps.historyManager.historyByName.get(
            keyword)
            : new JSONObject();
        if (hisMan == null) {
          // A keyword without history is skipped but kept in keywords; only keywords without
          // config are removed.
          continue;
        }
        if (hisMan.has(decodeString(6, '\ud96d', 114).intern())) {
          if (hisMan.getString(decodeString(6, '\ud96d', 114).intern()).equalsIgnoreCase(
              decodeString(11, '\0', 129).intern())) {
            continue;
          }
        }

        final ConfigItem categoryConfig =
            (ConfigItem) serverConfig.findEntry(keyword, name);

        if (categoryConfig != null) {

          maxConfidence = categoryConfig.weight > maxConfidence ? categoryConfig.weight
              : maxConfidence;

          for (int i = 0; i < categoryConfig.children.size(); ++i) {

            String key = categoryConfig.children.get(i).keyword;
            if (propertyTypes.containsKey(key) == false) {
              final ArrayList<PropertyProvider> theProviders = new ArrayList<PropertyProvider>();
              final KeywordWeight keywordWeight = categoryConfig.children.get(i);

              final PropertyProvider propertyProvider3 = createProvider(keywordWeight);
              if (propertyProvider3!=null) {
                theProviders.add(propertyProvider3);
              }

              final PropertyType theType =
                  new PropertyType(theProviders, null, keywordWeight.keyword, keywordWeight.weight);
              propertyTypes.put(key, theType);
            } else {
              if(propertyTypes.get(key).getConfidence() < categoryConfig.children.get(i).weight) {
                propertyTypes.get(key).setConfidence(categoryConfig.children.get(i).weight);
              }

              if (!key.equalsIgnoreCase(decodeString(7, '\0', 196).intern())) {
                final PropertyProvider propertyProvider =
                    createProvider(categoryConfig.children.get(i));
                if (propertyProvider!=null)
                  propertyTypes.get(key).addProvider(propertyProvider);
              }
            }
          }

          if (TextUtils.isEmpty(categoryConfig.label) == false) {
            if (propertyProviders.containsKey(categoryConfig.label) == false) {
              final PropertyProvider propertyProvider =
                  !TextUtils.isEmpty(categoryConfig.label) ? new PropertyProvider(new ArrayList<PropertyType>(), categoryConfig.label, categoryConfig.weight) : null;
              propertyProviders.put(categoryConfig.label, propertyProvider);
            } else if (propertyProviders.get(categoryConfig.label).getConfidence() < categoryConfig.weight) {
              propertyProviders.get(categoryConfig.label).setConfidence(categoryConfig.weight);
            }
          }
        } else {
          // These are collected and removed after the loop, because removing from keywords while
          // iterating it would throw ConcurrentModificationException.
          ignoreWords.add(keyword);
        }
      }
      if (!ignoreWords.isEmpty()) {
        keywords.removeAll(ignoreWords);
      }
    } catch (JSONException e) {
      // a malformed entry ends the scan; the property is built from what was read so far
    }
    // The field stores the maximum before the local copy may be zeroed, so the field can be
    // positive while the returned property has confidence 0.
    this.maxConfidence = maxConfidence;
    HashMap<String, PropertyType> chosenTypes = propertyTypes;
    if (!keepAllTypes) {
      chosenTypes = bestEntryOnly(propertyTypes);
      // With no unique best type the property gets confidence 0, and mergeProperties then treats
      // it as absent.
      if (chosenTypes.isEmpty()) {
        maxConfidence = 0;
      }
    }
    return new UserProperty(name, maxConfidence, new ArrayList<PropertyType>(
        chosenTypes.values()), new ArrayList<PropertyProvider>(
        propertyProviders.values()));
  }

  /**
   * Returns only the unique maximum-confidence type if that maximum is positive, otherwise an
   * empty map. For example, 0.8, 0.8, 0.9 yields the 0.9 type, while 0.9, 0.9, 0.5 yields nothing,
   * because a tie with the running best clears it.
   */
  private static HashMap bestEntryOnly(HashMap<String, PropertyType> map) {
    PropertyType best = null;
    float bestConfidence=0;
    // Iterate through hash map values
    Iterator<PropertyType> iterator =  map.values().iterator();
    while (iterator.hasNext()) {
      PropertyType thisOne = iterator.next();

      if (thisOne.getConfidence()>bestConfidence) {
        bestConfidence = thisOne.getConfidence();
        best = thisOne;
      } else if (thisOne.getConfidence()==bestConfidence){
        best = null;
      }
    }
    HashMap ret = new HashMap();
    if (best!=null) {
      ret.put(best.getName(),best);
    }
    return ret;
  }

  /**
   * Merges a fresh property for every stored key into the existing statsProperty, so earlier types
   * are kept.
   */
  public final void refreshStatistics(){
    if (statisticsByKey!=null && statisticsByKey.isEmpty()==false) {
      for (Map.Entry<String, BaseAttributeStatistics> entry : statisticsByKey.entrySet()) {

        final PoiCategory category = (PoiCategory) configRequest.findEntry(entry.getKey(), name);

        statsProperty = mergeProperties(statsProperty, buildProperty(entry.getKey(), category));
      }
    }
  }

  /**
   * After a reset, getProperty rebuilds baseProperty from an empty keyword set, which has
   * confidence 0.
   */
  public void reset() {
    keywords.clear();
    statisticsByKey.clear();
    baseProperty = null;
    statsProperty = null;
  }

  /**
   * Rebuilds only the caches that are null, so repeated calls reuse earlier results until reset.
   */
  public UserProperty getProperty() {
    if (baseProperty==null){
      baseProperty = buildFromKeywords();
    }
    if (statsProperty==null){
      refreshStatistics();
    }
    return mergeProperties(baseProperty, statsProperty);
  }

  /**
   * Returns null when the weight has no category, and callers skip null providers.
   */
  private static PropertyProvider createProvider(final KeywordWeight keywordWeight) {
    return !TextUtils.isEmpty(keywordWeight.category) ? new PropertyProvider(new ArrayList<PropertyType>(), keywordWeight.category, keywordWeight.weight) : null;
  }

  private static char[] cipherChars = new char[] {};
  private static long keyMultiplier = 1669128781685693408L;

  /**
   * Builds a string of size characters, taken from cipherChars starting at offset, with each
   * character XORed with i times keyMultiplier and with cipherKey.
   */
  private static String decodeString(final int size, final char cipherKey,
      final int offset) {
    final char[] chars = new char[size];
    for (int i = 0; i < size; i++) {
      chars[i] = (char)(cipherChars[offset + i] ^ (i * keyMultiplier) ^ cipherKey);
    }
    return new String(chars);
  }
}
