package com.valnozo.core.preferences;

import com.valnozo.core.R;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valnozo.core.preferences.db.DbTimestamp;
import com.valnozo.core.preferences.db.PreferencesDbHelper;
import com.valnozo.util.AppUtils;
import com.valnozo.util.storage.FileStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ProfileManager implements SharedPreferences.OnSharedPreferenceChangeListener {

	private final static ProfileManager instance = new ProfileManager();
	
	private static int maxProfiles = 20;	// Limit total number of profiles
	
	private static String packageName = null;
	private static String appSignature = null;
	private static String appVersion = null;
	private static PreferencesDbHelper profileStore = null;
	
	private static Context appContext = null;
	private static List<DbTimestamp> profileEntries = null;
	private static final List<AppPreferences> profiles = new ArrayList<AppPreferences>();
	private static AppPreferences currentProfile = null;			// current settings in form of SharedPreferences

	private static String defaultProfileName = "Default";
	
	private static int currentIndex = 1;				// number of current active profile
	private static long currentProfileId = 1;				// id of current active profile
	private static String currentProfileName = null;
	
	private static boolean initialized = false;					// guard flag in case of double initialization

	public final static int sdkVersion = Integer.parseInt(Build.VERSION.SDK);

	// index of the profile selected for save/load/apply operations
	private static int selectedIndex = 1;

	private static final String GLOBALPROFILE_VERSION = "161";
	    
    private boolean unitsSwitched = false;
    
	private ProfileManager() { }
	
	/**
	 * Synchronized so that concurrent first calls cannot both pass the initialized check.
	 */
	public static synchronized void init(Context context, boolean resetProfiles) {
		appContext = context;
		loadProfiles(resetProfiles);
	}

	private static void loadProfiles(boolean resetProfiles) {
		// A second init call returns here without work; only reset() clears the flag and reloads.
		if(initialized) return;	// initialize only once
		initialized = true;
		
		packageName = appContext.getPackageName();
		appSignature = FileStorage.getPrefsPath(appContext);
		defaultProfileName = appContext.getResources().getString(R.string.profiles_default_name);
		appVersion = FileStorage.getDatabasesPath(appContext);
		
		// Create database helper
		profileStore = PreferencesDbHelper.getInstance(appContext);
		
		// clear database tables if needed
		if(resetProfiles) profileStore.resetTables();
		
		profileEntries = profileStore.getProfiles();
		
		int tmpIndex = 0;
		
		// if we have existing profiles, reload them
		if(!profileEntries.isEmpty() && profileEntries.size() >= 2) {
			// -1 means no temporary (global) entry has been seen yet; the loop below replaces it
			// with that entry's position.
			final int startTmpInd = -1; 
			tmpIndex = startTmpInd;
			int ind = 0;
			
			for(DbTimestamp ts : profileEntries) {
				// profiles and profileEntries are kept parallel: the profile at index i always
				// belongs to the entry at index i, and every later lookup by index relies on this.
				final AppPreferences p = new AppPreferences(profileStore, (int)ts.getId());
				if(ts.isTemporary()) {
					tmpIndex = ind;
				}
				profiles.add(p);

				ind++;
			}
			
			// No temporary entry was stored, so a global profile is created and appended to both
			// lists, which puts it at the last index.
			if(tmpIndex < 0) { 
				// does not have default profile
				createGlobalProfile();
				tmpIndex = profiles.size() - 1;
			}
			
			// set proper parents
			ind = 0;
			// Every real profile inherits from the global profile; the global profile itself gets
			// no parent.
			for(AppPreferences p : profiles) {
				if(ind != tmpIndex) {
					p.setParent(profiles.get(tmpIndex));
				}
				
				ind++;
			}
			
		} else {
			// the database is configured wrong or not configured at all. 
			// Reconfigure everything - create global and default profiles
			// copy old default settings to this profile
			createDefaultProfiles();
		}

		// In the else branch tmpIndex stays 0. profiles is empty when createDefaultProfiles runs,
		// so the global profile it adds first lands at index 0.
		currentProfile = profiles.get(tmpIndex);
		
		loadGlobalPrefs(appContext);
		
		// CURR_PREF holds the list index of the active profile, not its database id. A stale index
		// falls back to 1, the first real profile; with 3 entries, a stored 5 becomes 1.
		currentIndex = currentProfile.getInt("CURR_PREF", 1);
		if(currentIndex >= profileEntries.size()) {
			currentIndex = 1;
		}
		currentProfileId = profileEntries.get(currentIndex).getId();
		currentProfileName = profileEntries.get(currentIndex).getName();
		
		Log.d("ProfileManager", "init OK");
	}

	// Writes the global settings of the current profile into the global preferences file
	private static void loadGlobalPrefs(Context context) {
		// The version suffix in the file name gives each global settings format its own file.
		final SharedPreferences gp = context.getSharedPreferences("globalProfile" + GLOBALPROFILE_VERSION, Context.MODE_PRIVATE);
		
		if(gp != null) { 
			// Copies the global keys out of the global profile into the shared file, overwriting
			// whatever the file held.
			copySettings(gp, currentProfile);
			
		}
	}
	
	public static void init(Context context) {
		init(context, false);
	}
	
	/**
	 * Empties both parallel lists before reloading, so loadProfiles rebuilds them from the
	 * database without duplicates.
	 */
	public static void reset() {
		currentProfile = null;
		currentProfileName = null;
		currentProfileId = 0;
		profiles.clear();
		profileEntries.clear();
		initialized = false;
		loadProfiles(false);
	}

	/**
	 * Creates default set of profiles when profile database is empty
	 * Local preferences of the default profile are filled with values
	 * from the default preferences file. The global profile keeps 
	 * its default values - we can change them afterwards
	 */
	private static void createDefaultProfiles() {

		// clear any previous records from memory and database
		profileEntries.clear();
		// Wipes the stored rows too, so the new global and default records are the only ones left.
		profileStore.resetTables();
		
		// the global profile is added to the profile list by createGlobalProfile()
		final AppPreferences globalProfile = createGlobalProfile();
		
		// The default profile goes in right after the global one, which makes it index 1, the
		// fallback used by CURR_PREF, removeProfile and selectedIndex.
		DbTimestamp ts = createProfile(defaultProfileName);
		final AppPreferences defProf = new AppPreferences(profileStore, ts.getId());
		defProf.setParent(globalProfile);
		// Here we can populate our profile with data from preferences file, which first gets the
		// settings screen's defaults (the screen itself would store false for an unset check box)
		PreferenceManager.setDefaultValues(appContext, R.xml.userpreferences, false);
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);
		if(sp != null) {
			// Seeds the default profile with the values from the ordinary preferences file.
			defProf.importFrom(sp, true);
		}
		profiles.add(defProf);
	}

	private static AppPreferences createGlobalProfile() {
		// create fake timestamp object for correct preferences working.
		final DbTimestamp ts = new DbTimestamp(0, "Global", true); // create temp profile
		profileStore.saveProfile(ts);	// store it in database, so its values are kept under its id
		// this profile is used as a base for all operations on actual profiles 
		final AppPreferences globalProfile = new AppPreferences(profileStore, ts.getId());
		// Fill in this defaults here to keep all operations in the same place
		globalProfile.setDefaults();
					
		// The global entry must come before any real profile so that the lists stay parallel and
		// index 1 is the first real profile.
		profileEntries.add(ts);			// we need to add it to make it the first
		
		profiles.add(globalProfile);
		return globalProfile;
	}
	
	// Function to read global preferences from the "old" profileGlobal file. 
	// It is used in "import" function only.
	private static void importLegacyGlobal(Context context) {
        final SharedPreferences gp = context.getSharedPreferences("profileGlobal", Context.MODE_PRIVATE);
        
		if(gp != null) { 
			// Source and target are the same file here, so each key is written back with its own
			// value, or with the default below when it is missing.
			copySettings(gp, gp);
			
		}
	}
		
	// Copies all global settings from source into gp
	private static void copySettings(SharedPreferences gp, SharedPreferences source) {
        final SharedPreferences.Editor edit = gp.edit();
		
    	edit.putBoolean("FirstRun", source.getBoolean("FirstRun", false));
        
    	edit.putBoolean("PREF_HANDLE_CARDOCK", source.getBoolean("PREF_HANDLE_CARDOCK", true));
    	edit.putBoolean("PREF_START_POWER_ON", source.getBoolean("PREF_START_POWER_ON", false));
    	edit.putBoolean("PREF_START_ON_BOOT", source.getBoolean("PREF_START_ON_BOOT", false));
    	edit.putBoolean("PREF_START_ON_DOCK", source.getBoolean("PREF_START_ON_DOCK", false));
    	edit.putBoolean("PREF_BT_ACTIVATE", source.getBoolean("PREF_BT_ACTIVATE", false));
    	edit.putBoolean("PREF_UNDOCK_EXIT", source.getBoolean("PREF_UNDOCK_EXIT", true));
    	edit.putBoolean("PREF_STOP_POWER_OFF", source.getBoolean("PREF_STOP_POWER_OFF", false));
    	edit.putBoolean("PREF_BIKERS_MENU", source.getBoolean("PREF_BIKERS_MENU", false));
    	edit.putBoolean("PREF_BT_DEACTIVATE", source.getBoolean("PREF_BT_DEACTIVATE", false));
    	edit.putBoolean("EULA_OK", source.getBoolean("EULA_OK", false));
    	edit.putBoolean("BURNIN_OK", source.getBoolean("BURNIN_OK", false));
    	edit.putBoolean("PREF_KEEP_MAX_SPEED", source.getBoolean("PREF_KEEP_MAX_SPEED", true));
    	edit.putBoolean("PREF_ALLOW_BACKGROUND", source.getBoolean("PREF_ALLOW_BACKGROUND", true));
    	edit.putBoolean("PREF_SHOW_STATUS_SPEED", source.getBoolean("PREF_SHOW_STATUS_SPEED", true));
    	// The status bar colour flag defaults to on only below SDK 9.
    	edit.putBoolean("PREF_STATBAR_COLOR", source.getBoolean("PREF_STATBAR_COLOR", sdkVersion < 9));

    	edit.putBoolean("PREF_SHOW_SPEED_OVERLAY", source.getBoolean("PREF_SHOW_SPEED_OVERLAY", false));
    	edit.putBoolean("PREF_NONUNI_DIGITS", source.getBoolean("PREF_NONUNI_DIGITS", true));
    	edit.putBoolean("PREF_MIN_HUD_MODE", source.getBoolean("PREF_MIN_HUD_MODE", true));
    	edit.putBoolean("PREF_FULL_SCREEN", source.getBoolean("PREF_FULL_SCREEN", true));
    	edit.putBoolean("PREF_AUTO_NIGHT", source.getBoolean("PREF_AUTO_NIGHT", true));
    	edit.putBoolean("PREF_HAPTIC_FEEDBACK", source.getBoolean("PREF_HAPTIC_FEEDBACK", true));
    	edit.putBoolean("PREF_STOP_POWER_OFF_TIMEOUT", source.getBoolean("PREF_STOP_POWER_OFF_TIMEOUT", false));
    	edit.putBoolean("PREF_MAXSPEED_SHOT", source.getBoolean("PREF_MAXSPEED_SHOT", false));
    	edit.putBoolean("PREF_MAXSPEED_SHOT_ENABLED", source.getBoolean("PREF_MAXSPEED_SHOT_ENABLED", false));
    	// Always written as false, whatever the source holds.
    	edit.putBoolean("PREF_DUMMY", false);
    	
    	edit.putInt("CURR_PREF", source.getInt("CURR_PREF", 1));
    	
        // Do not forget to put addresses of permanent devices
        Set<String> devices = source.getStringSet("PREF_STARTUP_BT_DEVICES", null);
        if(devices != null) {
        	edit.putStringSet("PREF_STARTUP_BT_DEVICES", devices);
        }
        
        edit.commit();
	}
	
	/**
	 * Returns number of read profile files.
	 */
	public static int importLegacyProfiles(Activity activity) {
		SharedPreferences sp = getActivePrefs(activity);
		// The PREF_IMPORTED_2DB flag makes the import run only once; when it is set this returns
		// 0.
		if(sp == null || !sp.getBoolean("PREF_IMPORTED_2DB", false)) {
			// get global settings
			importLegacyGlobal(activity);
			
			final File[] files = FileStorage.listPrefsFiles(activity);
			final String baseFilename = packageName + "_preferences";

			String mainName = baseFilename + ".xml";
			final String mainROM = baseFilename + "_0" + ".xml";
			
			int fileIndex = 0;
			
			if(files != null) {
				for(File file : files) {
					String name = file.getName();
					// The main preferences file and its _0 copy are skipped; every other
					// preferences file is treated as one legacy profile.
					if(!name.contentEquals(mainName) && !name.contentEquals(mainROM)) {
						name = stripXmlSuffix(name);
						final SharedPreferences p = activity.getSharedPreferences(name, Context.MODE_PRIVATE);
						if(p != null) {
							DbTimestamp ts = createProfile(p.getString("PREF_PROFILE_NAME", "_$empty$"));
							
							if(ts != null) {
								// The new profile starts from a copy of profiles.get(1), the
								// default profile.
								AppPreferences pre = new AppPreferences(profileStore, (int)ts.getId(), profiles.get(1));
								// import old settings into new profile
								pre.importFrom(p, false);
								pre.setParent(currentProfile);
								
								profiles.add(pre);
							}
						}
						
						// Counts every file that was tried, including ones whose profile could not
						// be created.
						fileIndex++;
					}
				}
			}
			
			if(sp != null) {
				SharedPreferences.Editor edit = sp.edit();
				if(edit != null) {
					edit.putBoolean("PREF_IMPORTED_2DB", true);
					edit.commit();
				}
			}
			
			return fileIndex;
		} // else we already imported everything
		return 0;
	}
	
	private static String stripXmlSuffix(String name) {
		// The name must contain ".xml"; without it lastIndexOf returns -1 and substring throws.
		final int idx = name.lastIndexOf(".xml");
		return name.substring(0, idx);
	}
	
	/**
	 *  Create new profile.
	 *  
	 * @param name
	 * @param copyCurrent - if true copy preferences from current profile
	 * @return true if the profile was created
	 */
	public static boolean addProfile(Context context, String name, boolean copyCurrent) {
		boolean result = true;
		
		DbTimestamp ts = createProfile(name);
		
		if(ts == null) {
			result = false;
		} else {
			AppPreferences p;
			if(copyCurrent) {
				// The copy is taken from the active profile at currentIndex.
				p = new AppPreferences(profileStore, ts.getId(), profiles.get(currentIndex));
			} else {
				p = new AppPreferences(profileStore, ts.getId());
			}
			profiles.add(p);
		}
		
		return result;
	}
	
	private static DbTimestamp createProfile(String name) {
		// create database record
		DbTimestamp ts = new DbTimestamp(name, false);
		profileStore.saveProfile(ts);
		// An id of zero or less after saving means no database row was written, so null is
		// returned and nothing is added to the list.
		if(ts.getId() <= 0) {
			ts = null;
			Log.e("ProfileManager", "error creating profile <" + name + ">");
		} else {
			profileEntries.add(ts);
		}
		
		return ts;
	}

	public static boolean selectProfile(String name, Context context) {
		boolean result = false;

		int idx = 0;
		for(DbTimestamp ts : profileEntries) {
			// Zero ID indicates a temp profile, like Global
			if(!ts.isTemporary() && ts.getName().equalsIgnoreCase(name)) {
				currentIndex = idx;
				currentProfileId = ts.getId();
				currentProfileName = ts.getName();
				SharedPreferences.Editor edit = currentProfile.edit();
				if(edit != null) {
					// The index is stored in the global profile, which loadProfiles reads back on
					// the next start.
					edit.putInt("CURR_PREF", idx);
					edit.commit();
				}
				result = true;
				break;
			}
			idx++;
		}
		
		return result;
	}

	public static boolean setCurrentProfile(String name, Context context) {
		return selectProfile(name, context);
	}

	public static boolean renameProfile(String name, String newName, Context context) {
		boolean result = false;

		for(DbTimestamp ts : profileEntries) {
			if(ts.getName().equalsIgnoreCase(name)) {
				// record found, rename locally, and replace in database
				ts.setName(newName);
				profileStore.replaceProfile(ts);
				result = true;;
				break;
			}
		}
		
		return result;
	}
	
	public static void setSelectedProfile(String p) {
		int idx = 0;
		for(DbTimestamp ts : profileEntries) {
			// Zero ID indicates a temp profile, like Global
			if(!ts.isTemporary() && ts.getName().equalsIgnoreCase(p)) {
				// There is no break here, so if several names match, the last one wins; when
				// nothing matches, selectedIndex keeps its old value.
				selectedIndex = idx;
			}
			idx++;
		}
	}
	
	public static SharedPreferences getSelectedPrefs(Context context) {
		// Returns null rather than throwing when the selected index is past the end of the list.
		return profiles.size() > selectedIndex ? profiles.get(selectedIndex) : null;
	}

	public static String getSelectedName() {
		return profileEntries.size() > selectedIndex ? profileEntries.get(selectedIndex).getName() : null;
	}
	
	public static SharedPreferences getCurrentPrefs(Context context) {
		return profiles.get(currentIndex);
	}
	
	public static SharedPreferences getCurrentSharedPreferences(Context context) {
		return getCurrentPrefs(context);
	}

	public static long getCurrentProfileId() {
		return currentProfileId;
	}

	public static SharedPreferences getActivePrefs(Context context) {
		return appContext != null ? currentProfile : null;
	}

	public static SharedPreferences getGlobalPrefs(Context context) {
		return appContext != null ? 
				appContext.getSharedPreferences("globalProfile" + GLOBALPROFILE_VERSION, Context.MODE_PRIVATE) : null;
	}
	
	public static SharedPreferences getGlobalSharedPreferences(Context context) {
		return getGlobalPrefs(context);
	}

	// returns array of profile names excluding temporary profiles
	public static String[] getProfileNames(Context context) {
		// The array size assumes exactly one temporary entry. A null name leaves its slot null at
		// the end of the array.
		String[] names = new String[profileEntries.size() - 1];
	
		int idx = 0;
		for(int i = 0; i < profileEntries.size(); i++) {
			if(!profileEntries.get(i).isTemporary()) {
				String n = profileEntries.get(i).getName();
				if(n != null) {
					names[idx++] = n;
				}
			}
		}

		return names;
	}
	
	public static String[] getPreferencesFiles(Context context) {
		String[] files = new String[1];
		files[0] = context.getPackageName() + "_preferences";
		return files;
	}
	public static String[] getDatabasePaths(Context context) {
		String[] files = new String[1];
		files[0] = "../databases/" + PreferencesDbHelper.getDbName();
		return files;
	}
	
	public static boolean removeProfile(String name, Context context) {
		boolean found = false;
		
		int idx = 0;
		for(DbTimestamp ts : profileEntries) {
			// no way of deleting default profiles
			if(ts.getName().equalsIgnoreCase(name) && idx > 1) {
				if(idx == currentIndex) {
					// When the active or selected profile is removed, it falls back to the default
					// profile at index 1.
					currentIndex = 1;
					DbTimestamp defaultTs = profileEntries.get(currentIndex);
					currentProfileId = defaultTs.getId();
					currentProfileName = defaultTs.getName();
				} else if(idx < currentIndex) {
					currentIndex--;
					currentProfile.edit().putInt("CURR_PREF", currentIndex).commit();
				}
				if(idx == selectedIndex) selectedIndex = 1;
				else if(idx < selectedIndex) selectedIndex--;
				
				// execute deletion
				// preferences
				profiles.get(idx).clearKeepingBody();
				// database records
				profileStore.deleteProfile(ts);
				// cleanup memory
				profiles.remove(idx);
				// Both lists drop the same index so that they stay parallel. The loop exits right
				// away because the list it iterates over has just changed.
				profileEntries.remove(idx);
				found = true;
				
				break;
			}
			idx++;
		}
		
		return found;
	}
	
	public static String getCurrentProfileName() {
		return currentProfileName;
	}
	
	public static int getMaxProfiles(Context context) {
		return AppUtils.isInProcess(context, AppUtils.packageName) ? maxProfiles : 2;
	}
	
	//TODO: implement function
	public static void resetProfile(String profileName, Context context) {
	}
	
	public static void saveProfile(String profileName, Context context) {
		int idx = 0;
		for(DbTimestamp ts : profileEntries) {
			if(ts.getName().equalsIgnoreCase(profileName)) {
				// Clears every value stored for the first profile whose name matches, ignoring
				// case.
				profiles.get(idx).clearAll();
				break;
			}
			idx++;
		}
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Units are stored as a string; a value that is not numeric makes parseInt throw.
		int unitsCode = Integer.parseInt(sharedPreferences.getString("PREF_SPEED_UNITS", "1"));
		// This logs only after the units have been set to 0 once and then come back to 1.
		if(unitsSwitched && unitsCode == 1) {
			Log.d("ProfileManager", "trigger");
		}
		
		if(unitsCode == 0) {
			unitsSwitched = true;
		}
	}	
}
