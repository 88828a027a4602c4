/*
 * Shows and edits the track-cleaning settings. It keeps them in the app's shared preferences,
 * where duration is stored in milliseconds and distance in meters. onCreate reads the stored
 * values and converts them to minutes and to the user's distance unit. It then wires this activity
 * as change listener and fills titles and enabled states. onPreferenceChange parses each edited
 * value and writes it back in storage units. It then refreshes the matching title, so the fields
 * always hold display units after onCreate.
 */
package com.valnozo.core.tracks.track2;

import com.valnozo.core.R;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.SwitchPreference;
import android.util.Log;

import com.valnozo.core.SettingsListener;
import com.valnozo.core.preferences.AppPreferences;
import com.valnozo.core.preferences.BasePreferenceActivity;

public class Tracks2SettingsActivity extends BasePreferenceActivity implements
   OnSharedPreferenceChangeListener,
   OnPreferenceChangeListener,
   OnPreferenceClickListener,
   SettingsListener {
   
	private int distanceUnits = 1;	// 1 - miles, 3 - nautical miles, other - km
	/**
	 * Multiplier from meters to the display unit. It is chosen in onCreate from
	 * PREF_DISTANCE_UNITS, and the initial value matches the miles case.
	 */
	private double distanceFactor = 0.000621;
	private String distanceUnitLabel = "mi"; 
	
	private boolean cleaningEnabled = false;
	private boolean cleanKeepName = true;
	/**
	 * Holds meters only until onCreate multiplies it by distanceFactor. After that it is in
	 * display units, and 0 means the distance limit is off.
	 */
	private float cleanDistance = 500.0f;
	/**
	 * Holds milliseconds only until onCreate divides it down to minutes. 0 means the duration
	 * limit is off.
	 */
	private long cleanDuration = 300000l;
	/**
	 * Both ages are whole numbers taken from the preference text. 0 shows the matching "ignore"
	 * title.
	 */
	private int cleanAge = 10;
	private int	trashAge = 10; 
	   
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      Resources res = this.getResources();
      
      // Must run before any findPreference call, since the preference objects come from this XML.
      addPreferencesFromResource(R.xml.track2_pref);
      
      Preference restorePref = findPreference("PREF_TRACKS_CLEAN_AGE");
      if (restorePref != null) {
   	   restorePref.setOnPreferenceChangeListener(this);
      }

      restorePref = findPreference("PREF_TRACKS_TRASH_AGE");
      if (restorePref != null) {
   	   restorePref.setOnPreferenceChangeListener(this);
   	   ((EditTextPreference) restorePref).setDialogTitle(R.string.tracks2_trash_time_title);
      }
      
      restorePref = findPreference("PREF_TRACKS_CLEAN_DURATION");
      if (restorePref != null) {
   	   restorePref.setOnPreferenceChangeListener(this);
      }

      SharedPreferences prefs = AppPreferences.getAppPreferences(this);
      if (null != prefs) {
         // The unit is stored as a string, so it is parsed here. "1" is miles, "3" is nautical
         // miles, and any other number falls to the km branch.
         distanceUnits = Integer.parseInt(prefs.getString("PREF_DISTANCE_UNITS", "1"));
         
         switch (distanceUnits) {
         default:
      	   distanceFactor = 0.001;
      	   distanceUnitLabel = res.getString(R.string.dist_units_km);
      	   break;
         case 1:
      	   distanceFactor = 0.000621;
      	   distanceUnitLabel = res.getString(R.string.dist_units_miles_f);
      	   break;
         case 3:
      	   distanceFactor = 0.00054;
      	   distanceUnitLabel = res.getString(R.string.dist_units_naval);
      	   break;
         }

         cleanAge = prefs.getInt("PREF_TRACKS_CLEAN_AGE", cleanAge);
         trashAge = prefs.getInt("PREF_TRACKS_TRASH_AGE", trashAge);
         
         // minutes
         cleanDuration = prefs.getLong("PREF_TRACKS_CLEAN_DURATION", cleanDuration);
         // Integer division truncates to whole minutes. For example, 300000 ms gives 5, and 90000
         // ms gives 1.
         if (cleanDuration != 0) {
         	cleanDuration = cleanDuration / (1000 * 60);
         }

         // km, mi or naval mi
         cleanDistance = prefs.getFloat("PREF_TRACKS_CLEAN_DISTANCE", cleanDistance);
         if (cleanDistance != 0) {
         	// For example, 500 m with the miles factor 0.000621 gives 0.3105. With km it gives
         	// 0.5.
         	cleanDistance = (float) (cleanDistance * distanceFactor);
         }
         
         cleaningEnabled = prefs.getBoolean("PREF_TRACKS_CLEANING", false);
         
         cleanKeepName = prefs.getBoolean("PREF_TRACKS_CLEAN_KEEP_NAME", cleanKeepName);
         
      }

      // Set up after the unit switch, because the dialog title is formatted with
      // distanceUnitLabel.
      restorePref = findPreference("PREF_TRACKS_CLEAN_DISTANCE");
      if (restorePref != null) {
   	   restorePref.setOnPreferenceChangeListener(this);
   	   String dialogTitle = String.format(res.getString(R.string.tracks2_clean_distance_title), distanceUnitLabel);
   	   ((EditTextPreference) restorePref).setDialogTitle(dialogTitle);
      }

      
      SwitchPreference restorePrefSwitch = (SwitchPreference) findPreference("PREF_TRACKS_CLEANING");
      if (null != restorePrefSwitch) {
    	  restorePrefSwitch.setOnPreferenceChangeListener(this);
    	  // The switch state is taken from the stored value, read with default false, rather than
    	  // from the widget's own state.
    	  restorePrefSwitch.setChecked(cleaningEnabled);
      }
      
      CheckBoxPreference checkPref = (CheckBoxPreference) findPreference("PREF_TRACKS_CLEAN_KEEP_NAME");
      if (null != checkPref) {
    	  checkPref.setOnPreferenceChangeListener(this);
    	  checkPref.setChecked(cleanKeepName);
      }
      
      // Runs last, so titles and enabled flags reflect the fields just loaded and converted.
      updateEnabledStates();
      updateTrashAgeTitle();
      updateCleanAgeTitle();
      updateCleanDurationTitle();
      updateCleanDistanceTitle();
   }
   
   /**
    * Enables or disables the five dependent cleaning preferences together, following
    * cleaningEnabled. It is called at start and again whenever the cleaning switch changes.
    */
   private void updateEnabledStates() {
	    Preference restorePref = findPreference("PREF_TRACKS_CLEAN_AGE");
	    restorePref.setEnabled(cleaningEnabled);

	    restorePref = findPreference("PREF_TRACKS_TRASH_AGE");
	    restorePref.setEnabled(cleaningEnabled);

	    restorePref = findPreference("PREF_TRACKS_CLEAN_DISTANCE");
	    restorePref.setEnabled(cleaningEnabled);

	    restorePref = findPreference("PREF_TRACKS_CLEAN_DURATION");
	    restorePref.setEnabled(cleaningEnabled);

	    restorePref = findPreference("PREF_TRACKS_CLEAN_KEEP_NAME");
	    restorePref.setEnabled(cleaningEnabled);
   }
   
   /**
    * Each title updater picks the "ignore" string when its field is 0. Otherwise it formats the
    * field into the resource string.
    */
   private void updateCleanAgeTitle() {
	   Preference restorePref = findPreference("PREF_TRACKS_CLEAN_AGE");
	   if (restorePref != null) {
		   Resources res = this.getResources();
		   if (cleanAge == 0)
			   restorePref.setTitle(res.getString(R.string.tracks2_clean_age_ignore));
		   else
			   restorePref.setTitle(String.format(res.getString(R.string.tracks2_clean_age), Integer.toString(cleanAge)));
	   }
   }
   
   private void updateCleanDistanceTitle() {
	   Preference restorePref = findPreference("PREF_TRACKS_CLEAN_DISTANCE");
	   if (restorePref != null) {
		   Resources res = this.getResources();
		   if (cleanDistance == 0)
			   restorePref.setTitle(res.getString(R.string.tracks2_clean_distance_ignore));
		   else
			   restorePref.setTitle(String.format(res.getString(R.string.tracks2_clean_distance), Float.toString(cleanDistance), distanceUnitLabel));
	   }
   }

   private void updateCleanDurationTitle() {
	   Preference restorePref = findPreference("PREF_TRACKS_CLEAN_DURATION");
	   if (restorePref != null) {
		   Resources res = this.getResources();
		   if (cleanDuration == 0)
			   restorePref.setTitle(res.getString(R.string.tracks2_clean_duration_ignore));
		   else
			   restorePref.setTitle(String.format(res.getString(R.string.tracks2_clean_duration), Long.toString(cleanDuration)));
	   }
   }

   private void updateTrashAgeTitle() {
	   Preference restorePref = findPreference("PREF_TRACKS_TRASH_AGE");
	   if (restorePref != null) {
		   Resources res = this.getResources();
		   if (trashAge == 0)
			   restorePref.setTitle(res.getString(R.string.tracks2_trash_time_ignore));
		   else
			   restorePref.setTitle(String.format(res.getString(R.string.tracks2_trash_time), Integer.toString(trashAge)));
	   }
   }

   @Override
	public boolean onPreferenceClick(Preference preference) {
		// Returning false leaves click handling to the default behaviour.
		return false;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Only logs the changed key and updates no fields.
		Log.d("Tracks2SettingsActivity", key);
	}

	@Override
	public void onPreferencesSaved() {
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {


		// Every change is written back right away with commit(). Returning true at the end lets
		// the preference take newValue; the screen's preferences are not persistent, so the
		// framework stores nothing under the key.
		String key = preference.getKey();
		// Each known key is matched by exact content. A key matching none of these branches skips
		// all writes and still returns true.
		if (key.contentEquals("PREF_TRACKS_CLEAN_AGE")) {
			// The text comes from an EditTextPreference, so non-numeric input throws
			// NumberFormatException here and the change is rejected.
			try {
				// The field is overwritten before it is stored. So the title updater, called
				// afterwards, sees the new value.
				cleanAge = Integer.valueOf(newValue.toString());
			} catch (NumberFormatException e) {
				return false;
			}
		    SharedPreferences prefs = AppPreferences.getAppPreferences(this);
		    if (prefs != null) {
   		      SharedPreferences.Editor editor = prefs.edit();
               if (editor != null) {
            	   editor.putInt("PREF_TRACKS_CLEAN_AGE", cleanAge);
            	   editor.commit();
               }
		    }
			updateCleanAgeTitle();
		} else if (key.contentEquals("PREF_TRACKS_TRASH_AGE")) {
			try {
				trashAge = Integer.valueOf(newValue.toString());
			} catch (NumberFormatException e) {
				return false;
			}
		    SharedPreferences prefs = AppPreferences.getAppPreferences(this);
		    if (prefs != null) {
		        SharedPreferences.Editor editor = prefs.edit();
		        if (editor != null) {
		        	editor.putInt("PREF_TRACKS_TRASH_AGE", trashAge);
		        	editor.commit();
		        }
		    }
			updateTrashAgeTitle();
		} else if (key.contentEquals("PREF_TRACKS_CLEAN_DURATION")) {
			// number is in minutes, but stored as milliseconds
			try {
				cleanDuration = Long.valueOf(newValue.toString());
			} catch (NumberFormatException e) {
				return false;
			}
		    SharedPreferences prefs = AppPreferences.getAppPreferences(this);
		    if (prefs != null) {
		    	SharedPreferences.Editor editor = prefs.edit();
		    	if (editor != null) {
		    		// The entry is in minutes. For example, 5 is stored as 5 * 60 * 1000 = 300000
		    		// ms, and the long literals keep the product in long arithmetic.
		    		editor.putLong("PREF_TRACKS_CLEAN_DURATION", cleanDuration * 60l * 1000l);
		    		editor.commit();
		    	}
		    }
			updateCleanDurationTitle();
		} else if (key.contentEquals("PREF_TRACKS_CLEAN_DISTANCE")) {
			// number is in km, mi or naval mi depending on settings
			// but stored as meters
			try {
				cleanDistance = Float.valueOf(newValue.toString());
			} catch (NumberFormatException e) {
				return false;
			}
		    SharedPreferences prefs = AppPreferences.getAppPreferences(this);
		    if (prefs != null) {
		    	SharedPreferences.Editor editor = prefs.edit();
		    	if (editor != null) {
		    		// recalculate to meters
		    		editor.putFloat("PREF_TRACKS_CLEAN_DISTANCE", (float) (cleanDistance / distanceFactor));
		    		editor.commit();
		    	}
		    }
			updateCleanDistanceTitle();			
		} else if (key.contentEquals("PREF_TRACKS_CLEAN_KEEP_NAME")) {
			// The new value is converted through its string form. "true" in any case gives true,
			// and any other text gives false.
			cleanKeepName = Boolean.valueOf(newValue.toString());
		    SharedPreferences prefs = AppPreferences.getAppPreferences(this);
		    if (prefs != null) {
		    	SharedPreferences.Editor editor = prefs.edit();
		    	if (editor != null) {
		    		editor.putBoolean("PREF_TRACKS_CLEAN_KEEP_NAME", cleanKeepName);
		    		editor.commit();
		    	}
		    }
		} else if (key.contentEquals("PREF_TRACKS_CLEANING")) {
			cleaningEnabled = Boolean.valueOf(newValue.toString());
		    SharedPreferences prefs = AppPreferences.getAppPreferences(this);
		    if (prefs != null) {
		    	SharedPreferences.Editor editor = prefs.edit();
		    	if (editor != null) {
		    		editor.putBoolean("PREF_TRACKS_CLEANING", cleaningEnabled);
		    		editor.commit();
		    	}
		    }			
		    // Only the master switch changes enabled states. The keep-name checkbox has no title
		    // to refresh.
		    updateEnabledStates();
		}
		
		// Reached only after a successful parse, so invalid numbers leave both the field and the
		// stored value unchanged.
		return true;
	}
}
