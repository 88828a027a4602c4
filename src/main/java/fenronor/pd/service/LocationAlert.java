/*
 * Keeps a set of circular geofence alerts keyed by id, stores them in an app-private file, and
 * checks each one against every location update. Alerts live in the static map SaveData.alerts, so
 * all instances and the static add, remove and clear methods share one set. A LocationAlert must
 * be constructed first, because that sets the static service that file access, toasts and
 * broadcasts use. On each update, onLocationUpdate measures each alert against the fix, broadcasts
 * an enter or exit intent, flips the alert's inside/outside state, and saves the map when any
 * state changed.
 */
package fenronor.pd.service;

import fenronor.mobility.internal.LocationUtils;
import fenronor.pd.service.api.common.Point;

import android.content.Intent;
import android.location.Location;
import android.widget.Toast;

import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

public final class LocationAlert {
  private boolean active = false;
  private SaveData saveData;
  private static char[] decodeKey = {};
  private static long keyMultiplier = (long) -5051999088710303265L;
  /**
   * Each constructor call replaces this shared reference, and every static method that touches
   * files, toasts or broadcasts dereferences it.
   */
  private static MobilityService mobilityService;
  private Location lastLocation = null;
  private boolean notified = false;

  public LocationAlert(MobilityService mobilityService) {
    LocationAlert.mobilityService = mobilityService;
    // load adds the stored alerts to the static map and returns the shared SaveData instance.
    saveData = SaveData.load(this);
    if (saveData == null)
      saveData = SaveData.getInstance();
  }

  /**
   * One geofence. wasInside, wasOutside and fresh are held only in memory and are never written by
   * save.
   */
  class Alert implements Serializable {
	private LocationAlert outer = LocationAlert.this;
    boolean wasOutside = false;
    private static final long serialVersionUID = 1L;
    boolean notifyOnEnter;
    double latitude;
    double longitude;
    private long lastTime = 0l;
    /**
     * Position and accuracy of the latest fix judged inside this fence. The exit test uses them so
     * that a fix still overlapping the last inside fix does not count as leaving.
     */
    double lastLatitude;
    double lastLongitude;
    float lastAccuracy;
    long createdTime;
    long radius;
    long alertId;
    boolean wasInside = false;
    private long timestamp = 0l;
    /**
     * Set only by addAlert and cleared after the first update that evaluates the alert. This lets
     * that first update fire enter or exit without any earlier inside or outside state.
     */
    boolean fresh = false;
    boolean exitMode;
    boolean repeating;
  }

  public final void addAlert(double latitude, double longitude, long radius, long createdTime,
      long id, boolean exitMode, boolean notifyOnEnter, boolean repeating) {
    boolean duplicate = false;
   
    // A repeated id shows a toast and returns, so the stored alert is kept and never replaced.
    switch (SaveData.alerts.containsKey(id) ? 1 : 0) {
		case 1:
			Toast.makeText(mobilityService, decode('\0', 0, 55).intern(), Toast.LENGTH_SHORT).show();
			duplicate = true;
    	break;
        
    	default:
			break;
			
    }
    
    if (duplicate) {
    	return;
    }
    
    Alert a = new Alert();
    
    a.latitude = latitude;
    a.longitude = longitude;
    a.radius = radius;
    a.createdTime = createdTime;
    a.alertId = id;
    a.notifyOnEnter = notifyOnEnter;
    a.exitMode = exitMode;
    a.repeating = repeating;
    a.fresh = true;
    
    // The whole map is rewritten to the file after each add.
    SaveData.alerts.put(a.alertId, a);
    
    SaveData.save();
    
    MobilityService.log(decode('\0', 55, 25).intern() + latitude + decode('\0', 80, 5).intern() + longitude + decode('\0', 85, 8).intern()
        + radius + decode('\u6e79', 93, 5).intern() + createdTime + decode('\0', 98, 4).intern() + id + decode('\u983c', 102, 6).intern()
        + exitMode + decode('\ud0b8', 108, 7).intern() + notifyOnEnter + decode('\0', 115, 10).intern() + repeating);
  }

  public static void removeAlert(long alertId) {
    
	// An unknown id only adds a toast. The remove, save and log still run, and removing an absent
	// key leaves the map unchanged.
	switch (SaveData.alerts.containsKey(alertId) ? 0 : 1) {
	
		case 1:
			Toast.makeText(mobilityService, decode('\0', 125, 23).intern(), Toast.LENGTH_SHORT).show();
			break;
	
		default:
			break;
	}
    
    SaveData.alerts.remove(alertId);
    SaveData.save();
    MobilityService.log(decode('\u58cf', 148, 28).intern() + alertId);
  }

  public static void clearAlerts() {
    SaveData.alerts.clear();
    SaveData.save();
    MobilityService.log(decode('\0', 176, 28).intern());
  }
  
  public static boolean isEmpty() {
	  return SaveData.alerts.size() == 0;
  }

  static class SaveData implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Keyed by alertId, so at most one alert exists per id.
     */
    private static HashMap<Long, LocationAlert.Alert> alerts = new HashMap<Long, LocationAlert.Alert>();
    private static SaveData instance = null;

    private SaveData() {

    }

    public static SaveData getInstance() {
      if (instance == null) {
        instance = new SaveData();
      }
      return instance;
    }

    /**
     * Writes the count, then eleven fields per alert in a fixed order that load reads back in the
     * same order, so the two methods must change together. Any exception is dropped without
     * notice.
     */
    public static void save() {
      ObjectOutput out = null;
      try {
        out = new ObjectOutputStream(mobilityService.getApplicationContext().openFileOutput(decodeString("").intern(), 0));
        out.writeInt(alerts.size());
        for (Alert a : alerts.values()) {
          out.writeDouble(a.latitude);
          out.writeDouble(a.longitude);
          out.writeLong(a.radius);
          out.writeDouble(a.lastLatitude);
          out.writeDouble(a.lastLongitude);
          out.writeFloat(a.lastAccuracy);
          out.writeLong(a.createdTime);
          out.writeLong(a.alertId);
          out.writeBoolean(a.notifyOnEnter);
          out.writeBoolean(a.exitMode);
          out.writeBoolean(a.repeating);
        }
        out.close();
      } catch (Exception e) {
      }
    }

    /**
     * Entries are put into the existing map, so a stored id overwrites an alert with the same id.
     * Alerts read before an exception stay in the map. Reloaded alerts start with wasInside,
     * wasOutside and fresh all false, so an exit needs an inside fix first and an enter needs an
     * outside fix first.
     */
    public static SaveData load(LocationAlert parent) {
      if (SaveData.instance == null)
        SaveData.instance = new SaveData();

      SaveData result = SaveData.instance;

      try {
        ObjectInput in = new ObjectInputStream(mobilityService.getApplicationContext().openFileInput(decodeString("").intern()));
        int count = in.readInt();
        for (int i = 0; i < count; ++i) {
          Alert a = parent.new Alert();
          a.latitude = in.readDouble();
          a.longitude = in.readDouble();
          a.radius = in.readLong();
          a.lastLatitude = in.readDouble();
          a.lastLongitude = in.readDouble();
          a.lastAccuracy = in.readFloat();
          a.createdTime = in.readLong();
          a.alertId = in.readLong();
          a.notifyOnEnter = in.readBoolean();
          a.exitMode = in.readBoolean();
          a.repeating = in.readBoolean();
          alerts.put(a.alertId, a);
        }
        in.close();
      } catch (Exception e) {
      }
      return result;
    }

    private static int shift = 139;
    private static int sequence = 0;
    private static int stateFlag = 1;

    /**
     * Builds a ten-character string in which each character is the matching input character plus a
     * fixed offset minus shift.
     */
    private static String decodeString(String stream) {
          int step = stateFlag + 31;
          sequence = step % 128;
          char[] byteStream;
          if (step % 2 != 0) {
            byteStream = stream.toCharArray();
          } else {
            byteStream = stream.toCharArray();
          }
          char[] decodedResult = new char[10];
          for (int i = 0; i < 10; i++) {
          step = sequence + 57;
          stateFlag = step % 128;
          if (step % 2 == 0) {
          decodedResult[i] = (char) ((byteStream[i] + 'î') - shift);
          } else {
          decodedResult[i] = (char) ((byteStream[i] + 'î') - shift);
          }
          }
          char[] finalResult = new char[10];
          System.arraycopy(decodedResult, 0, finalResult, 0, 10);
          System.arraycopy(finalResult, 0, decodedResult, 0, 10);
          System.arraycopy(finalResult, 10, decodedResult, 0, 0);
          return new String(decodedResult);   
          }
  }

  private static int seedA = 0;
  private static int seedB = 1;

  /**
   * Character i is decodeKey[index + i] XOR (i * keyMultiplier) XOR seed, cut to 16 bits. index +
   * length must stay within decodeKey, and the call sites use consecutive ranges of it.
   */
  private static String decode(char seed, int index, int length) {
    char[] buffer = new char[length];
    for (int i = 0; i < length; i++) {
      int step = seedA + 3;
      seedB = step % 128;
      if (step % 2 == 0) {
        buffer[i] = (char) (((long) decodeKey[index + i]) ^ (i * keyMultiplier) ^ seed);
      } else {
        buffer[i] = (char) (((long) decodeKey[index + i]) ^ (i * keyMultiplier) ^ seed);
      }
    }
    return new String(buffer);
  }

  public final void onLocationUpdate(int locationMode, boolean moving, boolean goodAccuracy, Location location) {
    // Cleared on every update, then set if any alert meets one of the timing tests below.
    notified = false;
    
    // The first call stores the location here even when it is null.
    switch (lastLocation == null ? 1 : 0) {
		case 1:
			lastLocation = location;
			break;
    	default:
    		break;  	
    }
    
    switch (location != null ? 1 : 0) {
    	case 0:
    		return;
    	default:
    		break;
    }
    
    // once set, stays set for the remaining alerts of this update
    boolean diff = false;
    
    for (Alert alert : SaveData.alerts.values()) {
      Point center = new Point(alert.latitude, alert.longitude);
      Point lastCenter = new Point(alert.lastLatitude, alert.lastLongitude);
      double distance = LocationUtils.distance(location, center);
      // Distance minus accuracy minus radius. For example, distance 500, accuracy 50 and radius
      // 300 give 150, which counts as outside. Distance 320 gives -30, which counts as inside
      // because the accuracy circle touches the fence.
      double margin = distance - location.getAccuracy() - alert.radius;
      // Gap between the current accuracy circle and the last inside fix's accuracy circle. A value
      // of zero or more means they do not overlap.
      double lastDistance = LocationUtils.distance(location, lastCenter) - location.getAccuracy() - alert.lastAccuracy;
      boolean exitSent = false;
      
      switch (alert.exitMode ? 1 : 0) {
	      case 1:
	    	  // An exit fires only for a fresh alert, or for one that was inside and whose current
	    	  // fix no longer overlaps the last inside fix.
	    	  if (!(alert.wasInside && lastDistance >= 0) && !alert.fresh)
	    		  break;
	    	  if (margin >= 0) {
	    		  Intent intent = new Intent(decode('\u30b6', 204, 39).intern());
	    		  intent.putExtra(decode('\0', 243, 8).intern(), location.getLatitude());
	    		  intent.putExtra(decode('\0', 251, 9).intern(), location.getLongitude());
	    		  intent.putExtra(decode('\0', 260, 8).intern(), location.getAccuracy());
	    		  intent.putExtra(decode('\u3875', 268, 13).intern(), alert.latitude);
	    		  intent.putExtra(decode('\0', 281, 14).intern(), alert.longitude);
	    		  intent.putExtra(decode('\u3688', 295, 11).intern(), alert.radius);
	    		  intent.putExtra(decode('\u7a8f', 306, 2).intern(), alert.alertId);
	    		  // The last two boolean extras tell the events apart: exit sends true, false and
	    		  // enter sends false, true. The action and the other extras are the same for
	    		  // both.
	    		  intent.putExtra(decode('\u884b', 308, 4).intern(), true);
	    		  intent.putExtra(decode('\0', 312, 5).intern(), false);
	    		  mobilityService.sendBroadcast(intent);
	    		  MobilityService.log(decode('\u4ee0', 317, 21).intern() + alert.alertId + decode('\0', 338, 5).intern() + alert.latitude
           		      + decode('\0', 80, 5).intern() + alert.longitude);
	    		  exitSent = true;
	        }
    	  default:
	  		break;
      }
      
      // An alert that just sent an exit cannot also send an enter on the same update.
      switch (alert.notifyOnEnter && !exitSent ? 1 : 0) {
      		case 1:
      			if (!alert.wasOutside && !alert.fresh)
      				break;
      			if (margin < 0) {
      			Intent intent = new Intent(decode('\u30b6', 204, 39).intern());
      			intent.putExtra(decode('\0', 243, 8).intern(), location.getLatitude());
      			intent.putExtra(decode('\0', 251, 9).intern(), location.getLongitude());
      			intent.putExtra(decode('\0', 260, 8).intern(), location.getAccuracy());
      			intent.putExtra(decode('\u3875', 268, 13).intern(), alert.latitude);
      			intent.putExtra(decode('\0', 281, 14).intern(), alert.longitude);
      			intent.putExtra(decode('\u3688', 295, 11).intern(), alert.radius);
      			intent.putExtra(decode('\u7a8f', 306, 2).intern(), alert.alertId);
          		intent.putExtra(decode('\u884b', 308, 4).intern(), false);
          		intent.putExtra(decode('\0', 312, 5).intern(), true);
          		mobilityService.sendBroadcast(intent);
          		MobilityService.log(decode('\u60f4', 343, 22).intern() + alert.alertId + decode('\0', 338, 5).intern() + alert.latitude
          				+ decode('\0', 80, 5).intern() + alert.longitude);
      			}
    	default:
    		break;
      }
      
      if (margin >= 0) {
        // state is left unchanged while the last recorded inside position still overlaps
        if (!alert.wasInside || lastDistance >= 0 || alert.fresh) {
          boolean alreadyOutside = alert.wasOutside && !alert.wasInside;
          // diff is set only when the state actually flips to outside.
          if (!alreadyOutside)
            diff = true;
          alert.wasInside = false;
          alert.wasOutside = true;
          if (alert.notifyOnEnter) {
            if (locationMode == 1) {
              // margin/50*1000 is treated as the milliseconds needed to reach the fence, less 30
              // s. With margin 1000 that is 20000 - 30000 = -10000, so any fix time up to 10 s
              // after now sets notified. The other branch uses /2 and 60 s.
              if (margin / 50 * 1000 - 30 * 1000 + location.getTime() < System.currentTimeMillis())
                notified = true;
            } else if (moving) {
              if (margin / 2 * 1000 - 60 * 1000 + location.getTime() < System.currentTimeMillis())
                notified = true;
            }
          }
        }
      } else {
    	  
        boolean alreadyInside = alert.wasInside && !alert.wasOutside;
        if (!alreadyInside) {
          diff = true;
        }
        alert.wasInside = true;
        alert.wasOutside = false;
        // Records this fix as the last inside position that later exit tests compare against.
        alert.lastLatitude = location.getLatitude();
        alert.lastLongitude = location.getLongitude();
        alert.lastAccuracy = location.getAccuracy();
        if (!goodAccuracy) {
          if (locationMode == 1) {
            // Same timing test, applied to the remaining depth inside the fence (radius - distance
            // - accuracy), and only when accuracy is poor.
            if ((alert.radius - distance - location.getAccuracy()) / 50 * 1000 - 30 * 1000 + location.getTime() < System.currentTimeMillis())
              notified = true;
          } else if (moving) {
            if ((alert.radius - distance - location.getAccuracy()) / 2 * 1000 - 60 * 1000 + location.getTime() < System.currentTimeMillis())
              notified = true;
          }
        }
      }
      lastLocation = location;
      // Because this is cleared here, fresh affects only the alert's first evaluation.
      alert.fresh = false;
      
      switch (diff ? 1 : 0) {
      	case 1:
      		// Since diff stays set, every later alert in this update also triggers a save.
      		SaveData.save();
      		break;
      	default:
      		break;
      
      }
    }
  }
}
