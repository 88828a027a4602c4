/*
 * Preference screen that edits the sound and repeat count of one alarm tone inside an
 * AlertSettings record. onCreate reads limit_id and limit_alarm from the intent, loads the record
 * from the selected profile, shows the tone in soundPref and the repeat list, and listens for
 * changes to both. Repeat counts are 0 for none, 1 to 3 for a count and -1 for loop, which the
 * list shows at index 4. onPause copies the chosen sound into the tone and saves the whole record.
 */
package com.valnozo.core.preferences;

import com.valnozo.core.R;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.valnozo.core.data.AlertSettings;

public class AlarmPreference extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
	
	AlarmSoundPreference soundPref = null;
	private String limitAlarm;
	private String limitId;
	private AlertSettings limitSettings = new AlertSettings(10);
	
	private String noneLabel = "none"; 
	private String onceLabel = "once";
	private String twiceLabel = "twice";
	private String tripleLabel = "triple";
	private String loopLabel = "in loop";
	
	/**
	 * Current repeat choice; when it is 0, picking a sound raises it to once.
	 */
	private int repeatIndex = 0;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Resources resources = getResources();
        
        addPreferencesFromResource(R.xml.alarm_preference);
        
        noneLabel = resources.getString(R.string.repeat_none);
        onceLabel = resources.getString(R.string.repeat_once);
        twiceLabel = resources.getString(R.string.repeat_twice);
        tripleLabel = resources.getString(R.string.repeat_triple);
        loopLabel = resources.getString(R.string.repeat_loop);
        
        
        // limit_id selects which stored record is loaded and later saved; limit_alarm selects
        // which of its four tones this screen edits.
        Intent intent = getIntent();
        if (intent != null) {
        	Bundle bundle = intent.getExtras();
        	if (bundle != null) {
	   			limitId = bundle.getString("limit_id");
	   			limitAlarm = bundle.getString("limit_alarm");
	   			if (limitId != null) {
	   				SharedPreferences prefs = ProfileManager.getSelectedPrefs(this);
	   				if (prefs != null)
	   					limitSettings.load(prefs, limitId);
	   			}
        	}
        }
        
        soundPref = (AlarmSoundPreference)findPreference("PREF_ALARM_SOUND");
        // soundPref is looked up first because loadSoundSettings writes the selected tone's URI
        // into it.
        loadSoundSettings();
        
    	Preference repPreference = findPreference("PREF_ALARM_REPEAT");
    	if (repPreference != null) {
    		repPreference.setOnPreferenceChangeListener(this);
    	}

     	
    	Preference selPreference = findPreference("PREF_ALARM_SOUND");
    	if (selPreference != null) {
    		selPreference.setOnPreferenceChangeListener(this);
    	}
    		
    }
    
    
    /**
     * Load sound setting
     */
    private void loadSoundSettings() {
        int repeat = 0;
        
        // Only the tone whose key equals limitAlarm is read; an unknown key or missing extras
        // leave repeat 0 and the sound unset.
        if (limitAlarm != null && soundPref != null) {
            if (limitAlarm.equals("PREF_SOUND_SPEEDUP")) {
                soundPref.setSoundUri(limitSettings.toneM.uri);
                repeat = limitSettings.toneM.mode;
            }
            
            if (limitAlarm.equals("PREF_SOUND_EDGE")) {
                soundPref.setSoundUri(limitSettings.toneE.uri);
                repeat = limitSettings.toneE.mode;
            }

            if (limitAlarm.equals("PREF_SOUND_OVER")) {
                soundPref.setSoundUri(limitSettings.toneO.uri);
                repeat = limitSettings.toneO.mode;				
            }

            if (limitAlarm.equals("PREF_SOUND_BELOW")) {
                soundPref.setSoundUri(limitSettings.toneB.uri);
                repeat = limitSettings.toneB.mode;				
            }
        }
        
		repeatIndex = repeat;
		ListPreference preference = (ListPreference) findPreference("PREF_ALARM_REPEAT");
		if (preference != null) {
			preference.setSummary(repeatLabel(repeat));
			// A stored -1 (loop) is shown at list index 4; counts 0 to 3 map directly to indices 0
			// to 3.
			preference.setValueIndex(repeat < 0 ? 4 : repeat);			
		}
    }
 


    /**
     * Set new sound repeat
     */
    private void setRepeat(int count) {

        // The tone changes only when an alarm key and sound preference exist; the summary below is
        // updated either way.
        if (limitAlarm != null && soundPref != null) {
           
            if (limitAlarm.equals("PREF_SOUND_SPEEDUP")) {
                limitSettings.toneM.mode = count;
            }
            
            if (limitAlarm.equals("PREF_SOUND_EDGE")) {
                limitSettings.toneE.mode = count;
            }

            if (limitAlarm.equals("PREF_SOUND_OVER")) {
                limitSettings.toneO.mode = count;
            }

            if (limitAlarm.equals("PREF_SOUND_BELOW")) {
                limitSettings.toneB.mode = count;
            }
            
            repeatIndex = count;

        }

        // set settings summaries
        Preference preference = findPreference("PREF_ALARM_REPEAT");
            
        if (preference != null) {
            preference.setSummary(repeatLabel(count));			
        }
    }
 


	@Override
	protected void onPause() {
		// The chosen URI is copied into the edited tone before saving; with no sound chosen the
		// repeat is forced to 0, so such a tone is saved with repeat 0.
		if (limitAlarm != null && soundPref != null) {
		
			if (limitAlarm.equals("PREF_SOUND_SPEEDUP"))
				limitSettings.toneM.uri = soundPref.getSoundUri();
			
			if (limitAlarm.equals("PREF_SOUND_EDGE"))
				limitSettings.toneE.uri = soundPref.getSoundUri();
			
			if (limitAlarm.equals("PREF_SOUND_OVER"))
				limitSettings.toneO.uri = soundPref.getSoundUri();
		
			if (limitAlarm.equals("PREF_SOUND_BELOW")) 
				limitSettings.toneB.uri = soundPref.getSoundUri();
	
			if (soundPref.getSoundUri() == null) {
                repeatIndex = 0; 
                setRepeat(0);
			}
		}
			
		// The whole record is written under limitId to the selected profile with a synchronous
		// commit before super.onPause.
		SharedPreferences prefs = ProfileManager.getSelectedPrefs(this);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				limitSettings.save(editor, limitId);
				editor.commit();
			}
		}
		super.onPause();
	}
	
	
	private String repeatLabel(int count) {
		// Counts without a label, including 0, fall back to the none label; e.g. 2 gives twice, -1
		// loop and 7 none.
		String res = noneLabel;
		
		switch (count) {
			case 1: 
				res = onceLabel;
				break;
			case 2:	
				res = twiceLabel;
				break;
			case 3:	
				res = tripleLabel;
				break;
			case -1: 
				res = loopLabel;
				break;
		}
		return res;
	}
	

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if (preference.getKey().equals("PREF_ALARM_REPEAT")) {
			String val = newValue.toString();
			int idx = ((ListPreference)preference).findIndexOfValue(val);
			// Index 4 and above become -1 (loop), matching the index used in loadSoundSettings.
			if (idx >= 4) idx = -1; 
			repeatIndex = idx;
			setRepeat(idx);
		}
		
        if (preference.getKey().equals("PREF_ALARM_SOUND")) {
            // Picking a sound while repeat is 0 sets it to once, so a newly picked sound is not
            // saved with repeat 0; returning true lets the sound preference keep its new value.
            if (repeatIndex == 0) setRepeat(1);
            return true;
        }

		// A repeat change returns false, so the list does not persist the value itself; the count
		// lives in limitSettings and is saved in onPause.
		return false;
	}
}
