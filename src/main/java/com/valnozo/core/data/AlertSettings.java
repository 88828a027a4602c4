/*
 * Holds one alert configuration: a measurement index, a low and high limit, an edge value, a
 * speech flag and four ringtone settings. It travels through Parcel, where the private constructor
 * must read fields in exactly the order writeToParcel writes them. For storage it writes one
 * semicolon-separated string under the preference name. load also accepts a layout spread over
 * separate suffixed keys, reads it once and rewrites it as the single string.
 */
package com.valnozo.core.data;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.valnozo.util.AppUtils;

public class AlertSettings implements Parcelable {

	public final int VERSION = 2;

	// measurement index
	public   int unit   = 0;
	// low limit
	public   int min    = 0;
	// high limit
	public   int max    = 0;
	// alert edge
	public   int edge   = 0;
	// use speech
	public   boolean voice   = false;

	public	 RingtoneSetting toneM   = new RingtoneSetting();
	public	 RingtoneSetting toneE  = new RingtoneSetting();
	public	 RingtoneSetting toneO = new RingtoneSetting();
	public	 RingtoneSetting toneB  = new RingtoneSetting();


	/**
	 * Mode 0 stands for silent, and appendTone then writes the word silent in place of the Uri.
	 */
	public class RingtoneSetting {
		public Uri    uri  = null;
		public int    mode = 0;   // 0 means silent

		public RingtoneSetting() {

		}
	}

	public AlertSettings(int unt) {
		unit = unt;
		min  = max = edge = 0;
	}

	public AlertSettings(int unt, int eg) {
		unit = unt;
		// Centres a window of six on the edge, so eg 10 gives min 7 and max 13.
		min  = eg - 3;
		max  = eg + 3;
		edge = eg;
	}
	
	public AlertSettings(int unt, int eg, int mn, int mx) {
		unit = unt;
		min  = mn;
		max  = mx;
		edge = eg;
	}
	
	private AlertSettings(Parcel in) {
		// The order must match writeToParcel: version, unit, min, max, edge, voice byte, then mode
		// and Uri for toneM, toneE, toneO and toneB.
		int ver = in.readInt();
		unit = in.readInt();
		min = in.readInt();
		max = in.readInt();
		edge = in.readInt();
		voice = in.readByte() == 0 ? false : true;
		
		readTone(in, ver, toneM);
		readTone(in, ver, toneE);
		readTone(in, ver, toneO);
		readTone(in, ver, toneB);
		
		
	}

	public boolean isInRange(int minval, int maxval) {
		// Accepts the bounds in either order and includes both ends. For (20, 5) with edge 10 it
		// checks 5..20 and returns true; equal bounds need edge to equal them.
		return minval < maxval ? (edge>=minval && edge<=maxval) : (edge>=maxval && edge<=minval);
	}

	public boolean isWithinMax(int value) {
		return (value>=min && value<=max);
	}

	public boolean isWithinEdge(int value) {
		// Inclusive at both ends, but the upper bound is edge rather than max. With min 7, edge 10
		// and max 13, a value of 12 passes isWithinMax but fails here.
		return (value>=min && value<=edge);
	}

	public boolean isAboveEdge(int value) {
		return (value>edge);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(VERSION);
		
		dest.writeInt(unit);
		dest.writeInt(min);
		dest.writeInt(max);
		dest.writeInt(edge);
		dest.writeByte((byte)(voice ? 1 : 0));

		writeTone(toneM, dest, flags);
		writeTone(toneE, dest, flags);
		writeTone(toneO, dest, flags);
		writeTone(toneB, dest, flags);
	}
	
	private void writeTone(RingtoneSetting tone, Parcel dest, int flags) {
		dest.writeInt(tone.mode);
		dest.writeParcelable(tone.uri, flags);
	}

	public static final Parcelable.Creator<AlertSettings> CREATOR = new Creator<AlertSettings>() {
		@Override
		public AlertSettings[] newArray(int size) {
			return new AlertSettings[size];
		}

		@Override
		public AlertSettings createFromParcel(Parcel in) {
			return new AlertSettings(in);
		}
	};

	private void readTone(Parcel in, int version, RingtoneSetting tone) {
		tone.mode = in.readInt();
		tone.uri = in.readParcelable(null);
	}
	
	public void save(Editor edit, String pref) {
		if (edit != null) {
			StringBuilder outs = new StringBuilder();
			// The layout has 14 fields: version;unit;min;max;edge;voice as 1 or 0, then mode;uri
			// for toneM, toneE, toneO and toneB, each ending in ';'. parseLegacy reads it back by
			// position, so this order must match its switch.
			outs.append(VERSION).append(";").append(unit).append(";").append(min);
			outs.append(";").append(max).append(";").append(edge).append(";");
			// add voice option
			outs.append(voice ? 1 : 0).append(";");
			// save some ring tone data
			appendTone(outs, toneM);
			appendTone(outs, toneE);
			appendTone(outs, toneO);
			appendTone(outs, toneB);
			
			edit.putString(pref, outs.toString());
		}
	}

	public static void clearPrefs(Editor edit, String pref) {
		if (edit != null) {
			// Removes only the single-string key; per-key entries are left alone.
			edit.remove(pref);
		}
	}
	
	private static void removeAll(Editor edit, String pref) {
		// These key names must match the ones readPrefs and loadTone read, or stale per-key data
		// would survive and keep load on that path.
		edit.remove(pref+"_ver");
		edit.remove(pref+"_unit");
		edit.remove(pref+"_min");
		edit.remove(pref+"_max");
		edit.remove(pref+"_edge");
		edit.remove(pref+"_voice");

		removeTone(pref+"_su2m", edit);
		removeTone(pref+"_se", edit);
		removeTone(pref+"_so", edit);
		removeTone(pref+"_sb", edit);
	}
	
	private static void removeTone(final String fullname, Editor edit) {
		edit.remove(fullname+"_rp");
		edit.remove(fullname+"_sound");
	
	}

	private void appendTone(StringBuilder outs, RingtoneSetting tone) {
		// prepend mode sign
		outs.append(tone.mode).append(";");
		// append tone uri
		if (tone.mode == 0 || tone.uri == null)
			outs.append("silent");
		else
			outs.append(tone.uri.toString());
		
		outs.append(";");
	}
	
	private void loadTone(final String fullname, SharedPreferences pref, RingtoneSetting tone) {
		// The mode falls back to the value already held. A missing or silent sound, or mode 0,
		// leaves the Uri as it was.
		tone.mode = pref.getInt(fullname+"_rp", tone.mode);
		String uristr = pref.getString(fullname+"_sound", "silent");
		if ("silent".equals(uristr) || tone.mode == 0)
			return;
		tone.uri = Uri.parse(uristr);
		if (tone.uri == null)
			tone.uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
	}
	
	private void setTone(int m, String uristr, RingtoneSetting tone) {
		// This follows the same rule as loadTone but takes its input from the split string, and
		// the mode is set even when the Uri part is silent.
		tone.mode = m;
		if ("silent".equals(uristr) || tone.mode == 0)
			return;
		tone.uri = Uri.parse(uristr);
		if (tone.uri == null)
			tone.uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
	}
	
	/**
	 * Reads the per-key format, then replaces those keys with the single string, so later loads
	 * use it.
	 */
	private void loadAll(SharedPreferences pref, String prefname) {
		// Values are read before the editor is used, and save writes them back from the fields
		// just filled, so the rewritten string carries the same settings.
		readPrefs(pref, prefname);
		// clear all settings
		Editor edit = pref.edit();
		if (edit != null) {
			removeAll(edit, prefname);
			save(edit, prefname);
			// commit applies the removals and the new string together, so the next load finds no
			// _ver key and parses the string instead.
			edit.commit();
		}
	}
	
	// Load settings from preferences.
	// returns:
	//	true - if prefs were found, false - if no prefs for the given name
	public boolean load(SharedPreferences pref, String prefname) {
		// The per-key layout is recognised by its _ver key and wins over the string when both
		// exist.
		if (pref.contains(prefname+"_ver")) {
			loadAll(pref, prefname);
			return true;
		}
		else
		if (pref.contains(prefname))
			return parseLegacy(pref, prefname);
		return false;
	}
	
	// Parse legacy and load all values.
	private boolean parseLegacy(SharedPreferences pref, String prefname) {
		String data = pref.getString(prefname, "");
		
		if (data.length() < 1)
			return false;

		// Turns each literal sequence "[;]" into a plain separator before splitting.
		data = data.replace("[;]", ";");

		int mode = 0;

		// get settings from the preferences (only string value could be received!)
		String[] array = data.split("[;]");

		// i counts the fields consumed. Each even case from 6 on keeps a tone's mode in the local
		// mode until the next field, its Uri, applies both through setTone.
		int i = 0;
		try {
			for (String item: array) {
				switch (i) {
				case 0:
					// version
					AppUtils.parseIntOrDefault(item, 2);
					break;
				case 1:
					unit = AppUtils.parseIntOrDefault(item, unit);
					break;
				case 2:
					min = AppUtils.parseIntOrDefault(item, min);
					break;
				case 3:
					max = AppUtils.parseIntOrDefault(item, max);
					break;
				case 4:
					edge = AppUtils.parseIntOrDefault(item, edge);
					break;
				case 5:
					voice = AppUtils.parseLongOrDefault(item, 0) != 0;
					break;
				case 6:
					mode = AppUtils.parseIntOrDefault(item, 0);
					break;
				case 7:
					setTone(mode, item, toneM);
					break;
				case 8:
					mode = AppUtils.parseIntOrDefault(item, 0);
					break;
				case 9:
					setTone(mode, item, toneE);
					break;
				case 10:
					mode = AppUtils.parseIntOrDefault(item, 0);
					break;
				case 11:
					setTone(mode, item, toneO);
					break;
				case 12:
					mode = AppUtils.parseIntOrDefault(item, 0);
					break;
				case 13:
					setTone(mode, item, toneB);
					// A full string returns true here. Shorter input needs at least six fields to
					// return true: "2;0;10;20;15" sets the limits but returns false, while
					// "2;0;10;20;15;1" returns true.
					return true;
				}
				
				i++;
			}
		}
		catch (ArrayIndexOutOfBoundsException e) {
		}
		
		// valid only when the voice option was reached
		return i > 5;
	}
	
	private void readPrefs(SharedPreferences pref, String prefname) {
		pref.getInt(prefname+"_ver", VERSION);
		unit = pref.getInt(prefname+"_unit", unit);
		min = pref.getInt(prefname+"_min", min);
		max = pref.getInt(prefname+"_max", max);
		edge = pref.getInt(prefname+"_edge", edge);
		voice = pref.getBoolean(prefname+"_voice", voice);
		
		loadTone(prefname+"_su2m", pref, toneM);
		loadTone(prefname+"_se", pref, toneE);
		loadTone(prefname+"_so", pref, toneO);
		loadTone(prefname+"_sb", pref, toneB);
	}
}
