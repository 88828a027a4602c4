/*
 * Preference screen for one battery sound, stored in the selected profile as a repeat count under
 * PREF_BATT_CLING_SOUND_rp and as a URI string or "silent" under PREF_BATT_CLING_SOUND_sound. It
 * reuses the alarm preference layout, swaps in battery repeat entries, and keeps the values in a
 * SoundSettings object between onCreate and onPause. Choosing a sound while the repeat is 0 raises
 * it to once. Leaving with no sound forces repeat 0 before writing.
 */
package com.valnozo.core.preferences;

import com.valnozo.core.R;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;


public class BattSoundPreference extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
	

	/**
	 * One sound's URI and repeat count while the screen is open; a null URI is written back as
	 * "silent".
	 */
	public class SoundSettings {
		public Uri uri = null;
		public int repeat = 0;
	}
	
	private SoundSettings settings;
	private Uri soundUri = null;
	
	AlarmSoundPreference soundPref = null;
	
	private String noneLabel = "none"; 
	private String onceLabel = "once";
	private String twiceLabel = "twice";
	private String tripleLabel = "triple";
	
	private int repeatCount = 0;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Resources resources = getResources();

        addPreferencesFromResource(R.xml.alarm_preference);

        noneLabel = resources.getString(R.string.repeat_none);
        onceLabel = resources.getString(R.string.repeat_once);
        twiceLabel = resources.getString(R.string.repeat_twice);
        tripleLabel = resources.getString(R.string.repeat_triple);
        
        settings = new SoundSettings();
        
   		SharedPreferences prefs = ProfileManager.getSelectedPrefs(this);
   		if (prefs != null) {
			// Settings are read before updateRepeat pushes them into soundPref; without a profile
			// they keep repeat 0 and a null URI.
			readSettings("PREF_BATT_CLING_SOUND", prefs, settings);
			repeatCount = settings.repeat;
		}
        	        
        soundPref = (AlarmSoundPreference)findPreference("PREF_ALARM_SOUND");
        
        updateRepeat();

    	Preference repPreference = findPreference("PREF_ALARM_REPEAT");
    	if (repPreference != null) {
    		repPreference.setOnPreferenceChangeListener(this);
    	}
    	
    	ListPreference preference = (ListPreference) repPreference;
        // The shared layout's repeat list gets battery-specific entries and values.
        preference.setEntries(R.array.batt_repeat_names);
        preference.setEntryValues(R.array.batt_repeat_values);

     	
    	Preference selPreference = findPreference("PREF_ALARM_SOUND");
    	if (selPreference != null) {
    		selPreference.setOnPreferenceChangeListener(this);
    	}
    		
    }
    
    
    private void readSettings(String key, SharedPreferences prefs, SoundSettings st) {
    	st.repeat = prefs.getInt(key + "_rp", st.repeat);
    	
    	// The string is parsed only when it is not "silent" and the repeat is nonzero; e.g. _rp 2
    	// with _sound "silent" leaves the URI null.
    	String str = prefs.getString(key + "_sound", "silent");
        // the uri stays unset when silent
        if(!"silent".equals(str) && st.repeat != 0){
        	st.uri = Uri.parse(str);
        	if (st.uri == null) st.uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        }
    }

    /**
     * Load sound setting
     */
    private void updateRepeat() {

        int repeat = 0;
        if (settings != null) {
             soundPref.setSoundUri(settings.uri);
             repeat = settings.repeat;
        }
        
		ListPreference preference = (ListPreference) findPreference("PREF_ALARM_REPEAT");
		if (preference != null) {
			preference.setSummary(repeatLabel(repeat));
			// Negative repeat values are shown at list index 1; 0 to 3 map directly.
			preference.setValueIndex(repeat < 0 ? 1 : repeat);			
		}
    }
 


    /**
     * Set new sound repeat
     */
    private void setRepeat(int count) {

        if (settings != null) {
            settings.repeat = count;
            repeatCount = count;
        }

        // set settings summaries
        ListPreference preference = (ListPreference) findPreference("PREF_ALARM_REPEAT");
            
        if (preference != null) {
            preference.setSummary(repeatLabel(count)); 
            preference.setValueIndex(count < 0 ? 1 : count);
        }
    }
 


	@Override
	protected void onPause() {
		if (settings != null) {
		
			// The current sound choice replaces settings.uri, and a null URI forces repeat 0
			// before writing.
			settings.uri = soundPref.getSoundUri();
			
			if (soundPref.getSoundUri() == null) {
                repeatCount = 0; 
                setRepeat(0);
			}
		}
			
		SharedPreferences prefs = ProfileManager.getSelectedPrefs(this);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				writeSettings("PREF_BATT_CLING_SOUND", editor, settings);
				editor.commit();
			}
		}
		super.onPause();
	}
	
	
	private void writeSettings(String key, SharedPreferences.Editor editor, SoundSettings st) {

		// "silent" is stored when the repeat is 0 or no URI is set, mirroring readSettings, so a
		// silent sound reads back with a null URI.
		editor.putInt(key + "_rp", st.repeat);
        if(st.repeat != 0 && st.uri != null){
			editor.putString(key + "_sound", st.uri.toString());
        } else {
			editor.putString(key + "_sound", "silent");
        }
	}

	private String repeatLabel(int count) {
		// Only 1, 2 and 3 have labels here; every other count, including 0 and -1, shows the none
		// label.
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
		}
		return res;
	}
	

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if (preference.getKey().equals("PREF_ALARM_REPEAT")) {
			String val = newValue.toString();
			int idx = ((ListPreference)preference).findIndexOfValue(val);
			// Index 4 and above become -1 before setRepeat.
			if (idx >= 4) idx = -1; 
			repeatCount = idx;
			setRepeat(idx);
		}
		
        if (preference.getKey().equals("PREF_ALARM_SOUND")) {
            // Picking a sound while the repeat is 0 sets it to once; only sound changes are
            // accepted by returning true.
            if (repeatCount == 0) setRepeat(1);
            return true;
        }

		return false;
	}
}
