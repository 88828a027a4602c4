/*
 * Builds the app's settings screen from a preference XML resource and keeps each entry's summary
 * text in step with its stored value. On creation it reads the current profile's values through
 * ProfileManager to fill the summaries, registers itself as change or click listener on the
 * entries it handles, and removes entries that depend on the platform level or on other switches.
 * Preference fields hold references to entries that may be detached, so onPreferenceChange can
 * attach or detach them again when the background or speed-limit switches flip. Two check boxes
 * are routed to the global profile's data store rather than the current profile.
 */
package com.valnozo.core.preferences;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;

import com.valnozo.core.R;

public class AppPreferencesActivity extends BasePreferenceActivity implements 
								SharedPreferences.OnSharedPreferenceChangeListener,
								Preference.OnPreferenceChangeListener,
								Preference.OnPreferenceClickListener {

	private final static String TAG = "AppPreferencesActivity";
	/**
	 * Parsed from the string form of the SDK level; onCreate compares it against 5, 8 and 9 to
	 * drop entries.
	 */
	public static final int ANDROID_API_LEVEL = Integer.parseInt(Build.VERSION.SDK);

	/**
	 * Request code passed with the LimitsList launch in onPreferenceClick.
	 */
	private static final int SHOW_LIMITS 		= 20;

	public static final String PREF_TODAY_MOVE_BEGIN_TIME	= "PREF_TODAY_MOVE_BEGIN_TIME";

	private static final boolean USE_BACKGROUND = true;
	
	SharedPreferences prefs; 
	/**
	 * Held from onCreate onward, even after being removed from their group, so onPreferenceChange
	 * can add the same objects back; any may stay null if the XML lacks that key.
	 */
	Preference prefShowSpeedInBar = null;
	Preference prefAllowBackAlarms = null;
	Preference prefAllowAlarmSound = null;
	Preference prefDarkBackDigits = null;
	Preference prefLimitsList = null;
	Preference prefMaxSpeedKm = null;
	Preference prefMaxSpeedMile = null;
	Preference prefMaxSpeedKnots = null;
	Preference prefOffhook = null;

	/**
	 * Nested screen inside the max scale screen; its summary mirrors the knots value because that
	 * value sits one level deeper.
	 */
	PreferenceScreen knotsSpeedScreen = null;
	PreferenceScreen 	screenBackNotifications = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must come first: every findPreference below returns null until the hierarchy is loaded.
		addPreferencesFromResource(R.xml.userpreferences);

		// Initialize all Summaries with current values
		setupCurrentHeadingUnits();
		setupCurrentLocationUnits();
		setupCurrentSpeedUnits();
		setupCurrentDistanceUnits();
		setupOffhook();

		// Each lookup is null-checked, so a key absent from the XML just leaves that entry without
		// a listener.
		Preference pref =  findPreference("PREF_HEADING_UNITS");
		if(pref != null)
			pref.setOnPreferenceChangeListener(this);

		pref = findPreference("PREF_SPEED_UNITS");
		if(pref != null)
			pref.setOnPreferenceChangeListener(this);

		pref = findPreference("PREF_DISTANCE_UNITS");
		if(pref != null)
			pref.setOnPreferenceChangeListener(this);
		
		pref =  findPreference("PREF_COORDINATES_FORMAT");
		if(pref != null)
			pref.setOnPreferenceChangeListener(this);
	
		// This entry gets a click listener rather than a change listener because it opens the
		// LimitsList activity.
		pref = findPreference("PREF_SPEED_LIMITS");
		if(pref !=null)
			pref.setOnPreferenceClickListener(this);

		pref =  findPreference("PREF_CARMODE_OFFHOOK");
		if(pref != null)
			pref.setOnPreferenceChangeListener(this);

		// The max speed entries live in nested screens, so they are looked up through those
		// screens; the found entries are kept in fields for setupCurrentMaxScale and
		// onPreferenceChange.
		PreferenceScreen mainScreen = this.getPreferenceScreen();
		if(mainScreen != null) {
			PreferenceScreen maxScaleScreen = (PreferenceScreen) mainScreen.findPreference("max_scale_preference");
			if(maxScaleScreen != null) {
				pref = maxScaleScreen.findPreference("PREF_MAX_SPEED_KMH");
				if(pref != null) {
					prefMaxSpeedKm = pref;
					pref.setOnPreferenceChangeListener(this);
				}
				pref = maxScaleScreen.findPreference("PREF_MAX_SPEED_MPH");
				if(pref != null) {
					prefMaxSpeedMile = pref;
					pref.setOnPreferenceChangeListener(this);
				}
				knotsSpeedScreen = (PreferenceScreen) maxScaleScreen.findPreference("knots_speed_preference");
				if(knotsSpeedScreen != null) {
					pref = knotsSpeedScreen.findPreference("PREF_MAX_SPEED_KNOTS");
					if(pref != null) {
						prefMaxSpeedKnots = pref;
						pref.setOnPreferenceChangeListener(this);
					}
				}
			}
		}

		// Level 9 and up loses the orientation entry; below 8 the forced car mode entry goes, and
		// below 5 the bluetooth screen as well; level 8 keeps all three.
		if(ANDROID_API_LEVEL >= 9) {
			PreferenceGroup group = (PreferenceGroup) this.findPreference("main_misc_pref");
			if(group != null) {
				pref = group.findPreference("PREF_FIX_ORIENTATION");
				if(pref != null)
					group.removePreference(pref);
			}
		} else if(ANDROID_API_LEVEL < 8) {
			PreferenceGroup group = (PreferenceGroup) this.findPreference("carmode");
			if(group != null) {
				pref = group.findPreference("PREF_FORCED_CARMODE");
				if(pref != null)
					group.removePreference(pref);
				// If we don't support bluetooth phone, don't show phone setup
				if(ANDROID_API_LEVEL < 5) {
					// Looked up from the whole screen but removed from the car mode group.
					PreferenceScreen sreen = (PreferenceScreen) this.findPreference("bluetooth");
					if(sreen != null)
						group.removePreference(sreen);
				}
			}
		}
		
		// Hide background functions if background mode is off
		pref = findPreference("PREF_ALLOW_BACKGROUND");
		if(pref != null) {
			pref.setOnPreferenceChangeListener(this);
			// Defaults when unset: background off, limit sound on, limits on.
			SharedPreferences	mySharedPreferences = ProfileManager.getCurrentPrefs(this);
			if(mySharedPreferences != null) {
				boolean isBackground = mySharedPreferences.getBoolean("PREF_ALLOW_BACKGROUND", false);
				boolean allowSound = mySharedPreferences.getBoolean("PREF_ALLOW_LIMITS_SOUND", true);
				boolean useLimits = mySharedPreferences.getBoolean("PREF_USE_SPEED_LIMITS", true);
				// References are taken before any removal so the fields still point at the entries
				// after they are detached.
				PreferenceGroup group = (PreferenceGroup) this.findPreference("main_pref_back_set");
				if(group != null) {
					prefAllowBackAlarms = group.findPreference("PREF_BACKGROUND_ALRAM");
					screenBackNotifications = (PreferenceScreen) group.findPreference("pref_background_notifications_screen");
					if(screenBackNotifications != null) {
						prefShowSpeedInBar = screenBackNotifications.findPreference("PREF_SHOW_STATUS_SPEED"); 
						prefDarkBackDigits = screenBackNotifications.findPreference("PREF_STATBAR_COLOR");
					}
					if(prefAllowBackAlarms != null)  // enable allow if limits are used
						prefAllowBackAlarms.setEnabled(allowSound && useLimits);
					
					// With background mode off both dependent entries are detached here;
					// onPreferenceChange re-adds them when the switch is turned on.
					if(!isBackground) {
						if(prefAllowBackAlarms != null)
							group.removePreference(prefAllowBackAlarms);
						if(screenBackNotifications != null)
							group.removePreference(screenBackNotifications);
					}
				}
			}
		}

		pref = findPreference("PREF_USE_SPEED_LIMITS");
		if(pref != null) {
			pref.setOnPreferenceChangeListener(this);
			SharedPreferences	mySharedPreferences = ProfileManager.getCurrentPrefs(this);
			if(mySharedPreferences != null) {
				boolean useLimits = mySharedPreferences.getBoolean("PREF_USE_SPEED_LIMITS", true);
				PreferenceGroup group = (PreferenceGroup) this.findPreference("main_pref_speed_limits");
				if(group != null) {
					prefAllowAlarmSound = group.findPreference("PREF_ALLOW_LIMITS_SOUND");
					prefLimitsList = group.findPreference("pref_limits_list_screen");

					// Same pattern as the background block: detach the sound switch and limits
					// list while limits are off (default on), keep the references for re-adding.
					if(!useLimits) {
						if(prefAllowAlarmSound != null)
							group.removePreference(prefAllowAlarmSound);
						if(prefLimitsList != null)
							group.removePreference(prefLimitsList);
					}
				}
			}
		}
		// Registered outside the block above so it happens even when the entry was found but then
		// detached.
		if(prefAllowAlarmSound != null)
			prefAllowAlarmSound.setOnPreferenceChangeListener(this);

		// Global entries: the dial reads the peak screenshot switch from the global profile, and
		// DockReceiver reads start on dock from the global file, which is filled from the global
		// profile at each start. They show and keep those values.
		SharedPreferences global = ProfileManager.getActivePrefs(this);
		CheckBoxPreference check = (CheckBoxPreference) findPreference("PREF_MAXSPEED_SHOT_ENABLED");
		// The data store is set before setChecked, because setChecked persists the value and would
		// otherwise write it into the screen's own preference storage.
		check.setPreferenceDataStore(((AppPreferences) global).getDataStore());
		check.setChecked(global.getBoolean("PREF_MAXSPEED_SHOT_ENABLED", false));
		check = (CheckBoxPreference) findPreference("PREF_START_ON_DOCK");
		check.setPreferenceDataStore(((AppPreferences) global).getDataStore());
		// Default here is true, while the peak screenshot switch defaults to false.
		check.setChecked(ProfileManager.getGlobalPrefs(this).getBoolean("PREF_START_ON_DOCK", true));
		check.setOnPreferenceChangeListener(this);

		// Runs last because it needs the max speed fields assigned earlier in onCreate.
		setupCurrentMaxScale();
    }
    
	/**
	 * Builds each summary as the stored number, a space and the unit string; defaults are 260 km,
	 * 150 mile and 120 knots units, so an unset km value shows "260" plus the km units label.
	 */
	private void setupCurrentMaxScale() {
    	// update summary of max scale values
    	SharedPreferences	shPref = ProfileManager.getCurrentPrefs(this);
    	if(shPref != null) {
    		String text;
    		if(prefMaxSpeedKm != null) {
    			text = shPref.getString("PREF_MAX_SPEED_KMH", "260");
    			String max = (text + " " + this.getResources().getString(R.string.speed_units_km));
        		// The sub-sequence spans the whole string, so the summary is the full text.
        		prefMaxSpeedKm.setSummary(max.subSequence(0, max.length()));
    		}
    		if(prefMaxSpeedMile != null) {
    			text = shPref.getString("PREF_MAX_SPEED_MPH", "150");
    			String max = (text + " " + this.getResources().getString(R.string.speed_units_ml));
        		prefMaxSpeedMile.setSummary(max.subSequence(0, max.length()));
    		}
    		if(prefMaxSpeedKnots != null) {
    			text = shPref.getString("PREF_MAX_SPEED_KNOTS", "120");
    			String max = (text + " " + this.getResources().getString(R.string.speed_units_knots));
        		prefMaxSpeedKnots.setSummary(max.subSequence(0, max.length()));
        		// The knots text is also copied to the enclosing screen so it is visible without
        		// opening it.
        		if(knotsSpeedScreen != null)
        			knotsSpeedScreen.setSummary(max.subSequence(0, max.length()));
    		}
    	}
	}
    
    private void setupCurrentDistanceUnits() {
		SharedPreferences	mySharedPreferences = ProfileManager.getCurrentPrefs(this);
		if(mySharedPreferences != null){
	        // List values are stored as strings and parsed here; a non-numeric value would throw
	        // NumberFormatException during onCreate.
	        int distanceUnits = Integer.parseInt(mySharedPreferences.getString("PREF_DISTANCE_UNITS", "0"));
	        updateDistanceUnits(distanceUnits);
        }
    }
    
	/**
	 * Maps 1, 2 and 3 to their unit labels; 0 and any other number fall through to the km label.
	 */
	private String getDistanceUnits(int distUnits, Resources r) {
		String label;
		switch(distUnits) {
			case 1:
				label = r.getString(R.string.dist_units_miles_f);
				break;
			case 2:
				label = r.getString(R.string.dist_units_miles_y);
				break;
			case 3:
				label = r.getString(R.string.dist_units_naval);
				break;
			default:
				label = r.getString(R.string.dist_units_km);
				break;
		}

		return label;
	}
	
	private void updateDistanceUnits(int distUnits) {
		Resources	r = getResources();
    	
		Preference pref =  findPreference("PREF_DISTANCE_UNITS");

		if(pref != null) {
			String s = ("" + getDistanceUnits(distUnits, r));
			pref.setSummary(s.subSequence(0, s.length()));
		}
	}

    private void setupCurrentHeadingUnits() {
		SharedPreferences	mySharedPreferences = ProfileManager.getCurrentPrefs(this);
		if(mySharedPreferences != null){
	        // Default 0 selects degrees in getHeadingUnits.
	        int headingUnits = Integer.parseInt(mySharedPreferences.getString("PREF_HEADING_UNITS", "0"));
	        updateHeadingUnits(headingUnits);
        }
    }

    private void setupCurrentBackground() {
		SharedPreferences	mySharedPreferences = ProfileManager.getCurrentPrefs(this);
		if(mySharedPreferences != null){
	        int headingUnits = Integer.parseInt(mySharedPreferences.getString("PREF_HEADING_UNITS", "0"));
	        updateHeadingUnits(headingUnits);
        }
    }

    private void setupCurrentSpeedUnits() {
		SharedPreferences	mySharedPreferences = ProfileManager.getCurrentPrefs(this);
		if(mySharedPreferences != null){
	        int speedUnits = Integer.parseInt(mySharedPreferences.getString("PREF_SPEED_UNITS", "0"));
	        updateSpeedUnits(speedUnits);
        }
    }

	private String getSpeedUnits(int speedUnits, Resources r) {
		String label;
		switch(speedUnits) {
			case 1:
				label = r.getString(R.string.speed_units_ml);
				break;
			case 2:
				label = r.getString(R.string.speed_units_knots);
				break;
			default:
				label = r.getString(R.string.speed_units_km);
				break;
		}

		return label;
	}

	private void updateSpeedUnits(int speedUnits) {
		Resources	r = getResources();
    	
		Preference pref =  findPreference("PREF_SPEED_UNITS");

		if(pref != null) {
			String s = ("" + getSpeedUnits(speedUnits, r));
			pref.setSummary(s.subSequence(0, s.length()));
		}
	}

    private void setupOffhook() {
        SharedPreferences mySharedPreferences = ProfileManager.getCurrentPrefs(this);
        if (mySharedPreferences != null) {
        	int offhook = Integer.parseInt(mySharedPreferences.getString("PREF_CARMODE_OFFHOOK", "0"));
        	updateOffhookAction(offhook);
        }
    }
    
	private String getOffhookAction(int offhook, Resources r) {
		String label;
		switch(offhook) {
			case 1:
				label = r.getString(R.string.carmode_offhook_speakerphone);
				break;
			case 2:
				label = r.getString(R.string.carmode_offhook_bluetooth);
				break;
			default:
				label = r.getString(R.string.carmode_offhook_none);
				break;
		}

		return label;
	}

	private void updateOffhookAction(int offhook) {
		Resources	r = getResources();
    	
		Preference pref =  findPreference("PREF_CARMODE_OFFHOOK");

		if(pref != null) {
			String s = ("" + getOffhookAction(offhook, r));
			pref.setSummary(s.subSequence(0, s.length()));
		}
    }
	
	private String getHeadingUnits(int headingUnits, Resources r) {
		String label;

		switch(headingUnits) {
			case 1:
				label = r.getString(R.string.head_unit_mil);
				break;
			case 2:
				label = r.getString(R.string.head_unit_thousands);
				break;
			default:
				label = r.getString(R.string.head_unit_degrees);
				break;
		}

		return label;
	}
	
	private void updateHeadingUnits(int headingUnits) {
		Resources	r = getResources();
    	
		Preference pref =  findPreference("PREF_HEADING_UNITS");

		if(pref != null) {
			String s = ("" + getHeadingUnits(headingUnits, r));
			pref.setSummary(s.subSequence(0, s.length()));
		}
	}

	private void setupCurrentLocationUnits() {
		SharedPreferences	mySharedPreferences = ProfileManager.getCurrentPrefs(this);
		if(mySharedPreferences != null){
	        // Unlike the other lists the default is 2, which getCoordUnits maps to the seconds
	        // label.
	        int coordUnits = Integer.parseInt(mySharedPreferences.getString("PREF_COORDINATES_FORMAT", "2"));
	        updateCoordUnits(coordUnits);
        }
    }

	/**
	 * Codes 0 to 5 each have a label; anything else falls back to the seconds label, the same as
	 * code 2, so an unknown 9 shows seconds.
	 */
	private String getCoordUnits(int coordUnits, Resources r) {
		String label;

		switch(coordUnits) {
			case 0:
				label = r.getString(R.string.coord_unit_ll_degrees);
				break;
			case 1:
				label = r.getString(R.string.coord_unit_ll_minutes);
				break;
			case 2:
				label = r.getString(R.string.coord_unit_ll_seconds);
				break;
			case 3:
				label = r.getString(R.string.coord_grid);
				break;
			case 4:
				label = r.getString(R.string.coord_unit_utm);
				break;
			case 5:
				label = r.getString(R.string.coord_unit_mgrs);
				break;
			default:
				label = r.getString(R.string.coord_unit_ll_seconds);
				break;
		}

		return label;
	}

	private void updateCoordUnits(int coordUnits) {
		Resources	r = getResources();
    	
		Preference pref =  findPreference("PREF_COORDINATES_FORMAT");

		if(pref != null) {
			String s = ("" + getCoordUnits(coordUnits, r));
			pref.setSummary(s.subSequence(0, s.length()));
		}
	}


	@Override
	public void onSharedPreferenceChanged(SharedPreferences arg0, String arg1) {
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Each key is checked by its own if, not else-if, and comparisons ignore case; a key
		// matching none only reaches the max speed checks and still returns true.
		String key = preference.getKey();
		
		// The list passes its new value as a string, so it is parsed before the summary is
		// rebuilt; this runs before the value is stored, so summaries are built from newValue, not
		// from the preferences.
		if(key.equalsIgnoreCase("PREF_HEADING_UNITS")) {
		    String val = newValue.toString();
		    int headingUnits = Integer.parseInt(val);
		    updateHeadingUnits(headingUnits);
		}
		
		if(key.equalsIgnoreCase("PREF_COORDINATES_FORMAT")) {
		    String val = newValue.toString();
		    int coordUnits = Integer.parseInt(val);
		    updateCoordUnits(coordUnits);
		}
		
		if(key.equalsIgnoreCase("PREF_SPEED_UNITS")) {
		    String val = newValue.toString();
		    int speedUnits = Integer.parseInt(val);
		    updateSpeedUnits(speedUnits);
		}
		
		if(key.equalsIgnoreCase("PREF_DISTANCE_UNITS")) {
		    String val = newValue.toString();
		    int distUnits = Integer.parseInt(val);
		    updateDistanceUnits(distUnits);
		}

		if(key.equalsIgnoreCase("PREF_CARMODE_OFFHOOK")) {
		    String val = newValue.toString();
		    int offhook = Integer.parseInt(val);
		    updateOffhookAction(offhook);
		}
		
		// The value is also committed synchronously to the global file so it is there on the next
		// read, in addition to whatever the check box persists through its data store.
		if(key.equalsIgnoreCase("PREF_START_ON_DOCK"))
			ProfileManager.getGlobalPrefs(this).edit().putBoolean(key, (Boolean) newValue).commit();

		// Only the new sound value decides here, while onCreate also required limits to be on.
		if(key.equalsIgnoreCase("PREF_ALLOW_LIMITS_SOUND")) {
		    String val = newValue.toString();
		    boolean soundAllowed = Boolean.parseBoolean(val);
		    
		    if(prefAllowBackAlarms != null)
		    	prefAllowBackAlarms.setEnabled(soundAllowed);
		}

		// Update background mode usage
		PreferenceGroup group; 
		// The fields set in onCreate make re-adding possible; if they were never found, nothing is
		// added or removed.
		if(key.equalsIgnoreCase("PREF_ALLOW_BACKGROUND")) {
		    String val = newValue.toString();
		    boolean isBack = Boolean.parseBoolean(val);
		    
		    group = (PreferenceGroup) this.findPreference("main_pref_back_set");
		    if(group != null) {
		    	if(isBack) {
		    		if(screenBackNotifications != null)
		    			group.addPreference(screenBackNotifications);
		    		if(prefAllowBackAlarms != null)
		    			group.addPreference(prefAllowBackAlarms);
		    	} else {
		    		if(screenBackNotifications != null)
		    			group.removePreference(screenBackNotifications);
		    		if(prefAllowBackAlarms != null)
		    			group.removePreference(prefAllowBackAlarms);
		    	}
		    }
		}
		
		// Turning limits on re-enables the background alarm entry regardless of the sound switch,
		// then the sound switch and list are attached or detached.
		if(key.equalsIgnoreCase("PREF_USE_SPEED_LIMITS")) {
		    String val = newValue.toString();
		    boolean useLimits = Boolean.parseBoolean(val);
		    
		    group = (PreferenceGroup) this.findPreference("main_pref_speed_limits");
		    // Allow / disallow background alarms if limits are used
		    if(prefAllowBackAlarms != null)
		    	prefAllowBackAlarms.setEnabled(useLimits);
		    
		    if(group != null) {
		    	if(useLimits) {
		    		if(prefAllowAlarmSound != null)
		    			group.addPreference(prefAllowAlarmSound);
		    		if(prefLimitsList != null)
		    			group.addPreference(prefLimitsList);
		    	} else {
		    		if(prefAllowAlarmSound != null)
		    			group.removePreference(prefAllowAlarmSound);
		    		if(prefLimitsList != null)
		    			group.removePreference(prefLimitsList);
		    	}
		    }
		}

		// update summary of max scale values
		if(preference == prefMaxSpeedKm) {
			String max = (newValue.toString() + " " + this.getResources().getString(R.string.speed_units_km));
    		prefMaxSpeedKm.setSummary(max.subSequence(0, max.length()));
		}
		// The km branch compares identity with the stored field, while mile and knots compare keys
		// and check the field for null.
		if(key.equalsIgnoreCase("PREF_MAX_SPEED_MPH") && prefMaxSpeedMile != null) {
			String max = (newValue.toString() + " " + this.getResources().getString(R.string.speed_units_ml));
    		prefMaxSpeedMile.setSummary(max.subSequence(0, max.length()));
		}
		if(key.equalsIgnoreCase("PREF_MAX_SPEED_KNOTS") && prefMaxSpeedKnots != null) {
			String max = (newValue.toString() + " " + this.getResources().getString(R.string.speed_units_knots));
    		prefMaxSpeedKnots.setSummary(max.subSequence(0, max.length()));
    		if(knotsSpeedScreen != null)
    			knotsSpeedScreen.setSummary(max.subSequence(0, max.length()));
		}
		
		// Returning true lets every change be stored, including ones that only update summaries.
		return true;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Opens the limits list with request code SHOW_LIMITS; true marks the click as handled for
		// every key.
		if(preference.getKey().equalsIgnoreCase("PREF_SPEED_LIMITS")) {
		    Intent i = new Intent(this, LimitsList.class);
			startActivityForResult(i, SHOW_LIMITS);
		}
		return true;
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only forwards to the superclass, so the result of the limits list is not read here.
		super.onActivityResult(requestCode, resultCode, data);
	}
}
