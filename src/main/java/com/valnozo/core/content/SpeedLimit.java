/*
 * Describes one speed alarm band in a chosen speed unit: a lower bound min, an upper bound max, an
 * edge value between them, a voice flag and four sounds, each a Uri with a repeat count. The
 * isHit, isBelow and isAbove checks test a single speed, or a change from one speed to another,
 * against these bounds. The same fields are stored in three ways: to a Parcel, to an
 * ObjectOutputStream and to SharedPreferences under a key prefix. Each reader must consume values
 * in exactly the order its writer produced them, starting with a version int.
 */
package com.valnozo.core.content;

import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SpeedLimit implements Parcelable {

	public static final int MAX_LIMITS = 10;
	public static final String LIMITS_LIST = "limits_list";
	public static final String LIMIT_ID = "limit_id";
	public static final String LIMIT_ALARM = "limit_alarm";

	/**
	 * Both constants hold the same text; ALARM_ALERT_SILENT is the one the preference code writes
	 * and compares against as the no-sound marker.
	 */
	public static final String SILENT_ALARM = "silent";
	public static final String ALARM_ALERT_SILENT = "silent";

	public int min = 0;
	public int max = 0;
	public int edge = 0;
	/**
	 * Every writer puts this first; every reader reads it back into ver before any field and
	 * passes it to readSound.
	 */
	public final int VERSION = 1;
	public boolean voice = false;
	public int speedUnit = 0;

	/**
	 * In preferences, a sound of null or a repeat of 0 is stored as the silent marker instead of a
	 * Uri.
	 */
	public class SoundDef {
		public Uri sound = null;
		public int repeat = 0;
	}

	;

	public SoundDef soundSpeedUp = new SoundDef();
	public SoundDef soundEdge = new SoundDef();
	public SoundDef soundOver = new SoundDef();
	public SoundDef soundBack = new SoundDef();

	public SpeedLimit(int units) {
		speedUnit = units;
		edge = 0;
		max = 0;
    	min = 0;
	}

	/**
	 * Builds a band three units either side of center, e.g. center 50 gives min 47, edge 50 and
	 * max 53.
	 */
	public SpeedLimit(int units, int center) {
		speedUnit = units;
		min = center - 3;
		max = center + 3;
		edge = center;
	}

	public SpeedLimit(int units, int center, int minVal, int maxVal) {
		speedUnit = units;
		min = minVal;
		max = maxVal;
		edge = center;
	}

    /**
     * True when edge lies between the two speeds inclusive, in either order; e.g. edge 50 is hit
     * going from 48 to 52, from 52 to 48, or when either speed equals 50.
     */
    public boolean isHit(int fromSpeed, int toSpeed) {
		return fromSpeed < toSpeed ? edge >= fromSpeed && edge <= toSpeed : edge >= toSpeed && edge <= fromSpeed;
    }

	/**
	 * Unlike the two-speed overload, tests one speed against the whole band min..max inclusive
	 * rather than against edge.
	 */
	public boolean isHit(int speedVal) {
		return speedVal >= min && speedVal <= max;
	}

	/**
	 * The lower half of the band, edge included; isAbove has no upper limit, so a speed beyond max
	 * still counts as above.
	 */
	public boolean isBelow(int speedVal) {
		return speedVal >= min && speedVal <= edge;
	}

	public boolean isAbove(int speedVal) {
		return speedVal > edge;
	}

	/**
	 * Reached through CREATOR; reads fields in the order writeToParcel writes them, so changing
	 * one side requires the same change on the other.
	 */
	private SpeedLimit(Parcel source) {
		int ver = source.readInt();

		speedUnit = source.readInt();
		min = source.readInt();
		max = source.readInt();
		edge = source.readInt();
		voice = source.readByte() == 0 ? false : true;
		readSound(source, ver, soundSpeedUp);
		readSound(source, ver, soundEdge);
		readSound(source, ver, soundOver);
		readSound(source, ver, soundBack);
	}

	/**
	 * Counterpart of writeToStream; each sound's Uri is rebuilt from the String or null that
	 * writeSound2Stream wrote.
	 */
	public SpeedLimit(ObjectInputStream istream) throws IOException, ClassNotFoundException {
		int ver = istream.readInt();

		speedUnit = istream.readInt();
		min = istream.readInt();
		max = istream.readInt();
		edge = istream.readInt();
		voice = istream.readByte() == 0 ? false : true;
		readSound(istream, ver, soundSpeedUp);
		readSound(istream, ver, soundEdge);
		readSound(istream, ver, soundOver);
		readSound(istream, ver, soundBack);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	private void writeSound(SoundDef sound, Parcel dest, int flags) {
		dest.writeInt(sound.repeat);
		dest.writeParcelable(sound.sound, flags);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// write current version
		dest.writeInt(VERSION);
		// write properties in order
		dest.writeInt(speedUnit);
		dest.writeInt(min);
		dest.writeInt(max);
		dest.writeInt(edge);
		dest.writeByte((byte) (voice ? 1 : 0));
		writeSound(soundSpeedUp, dest, flags);
		writeSound(soundEdge, dest, flags);
		writeSound(soundOver, dest, flags);
		writeSound(soundBack, dest, flags);
	}

	private void writeSound2Stream(SoundDef sound, ObjectOutputStream dest) throws IOException {
		dest.writeInt(sound.repeat);
		// Uri is not Serializable, so its string form is written instead; a null Uri stays null.
		dest.writeObject(sound.sound == null ? null : sound.sound.toString());
	}

	public void writeToStream(ObjectOutputStream dest) throws IOException {
		// write current version
		dest.writeInt(VERSION);
		// write properties in order
		dest.writeInt(speedUnit);
		dest.writeInt(min);
		dest.writeInt(max);
		dest.writeInt(edge);
		dest.writeByte((byte) (voice ? 1 : 0));
		writeSound2Stream(soundSpeedUp, dest);
		writeSound2Stream(soundEdge, dest);
		writeSound2Stream(soundOver, dest);
		writeSound2Stream(soundBack, dest);
	}


	private void readSound(Parcel src, int ver, SoundDef sound) {
		sound.repeat = src.readInt();
		sound.sound = src.readParcelable(null);
	}

	// Save entire instance to SharedPreferences
	public void saveAsPref(SharedPreferences.Editor settings, final String prefix) {
		// A null editor is ignored; nothing here commits or applies the edits, so that is left to
		// the caller.
		if (settings != null) {
			// write current version
			settings.putInt(prefix + "_ver", VERSION);
			// write properties in order
			settings.putInt(prefix + "_unit", speedUnit);
			settings.putInt(prefix + "_min", min);
			settings.putInt(prefix + "_max", max);
			settings.putInt(prefix + "_edge", edge);
			settings.putBoolean(prefix + "_voice", voice);
			// Sound keys take a second suffix; e.g. prefix p gives p_su2m_rp and p_su2m_sound for
			// the speed-up sound.
			saveSoundAsPref(prefix + "_su2m", settings, soundSpeedUp);
			saveSoundAsPref(prefix + "_se", settings, soundEdge);
			saveSoundAsPref(prefix + "_so", settings, soundOver);
			saveSoundAsPref(prefix + "_sb", settings, soundBack);
		}
	}
	
	
	/**
	 * Removes exactly the keys saveAsPref writes, so a key added there must also be added here or
	 * it stays behind.
	 */
	public static void clearPref(SharedPreferences.Editor settings, final String prefix) {
		if (settings != null) {
			// remove current version
			settings.remove(prefix + "_ver");
			// remove properties
			settings.remove(prefix + "_unit");
			settings.remove(prefix + "_min");
			settings.remove(prefix + "_max");
			settings.remove(prefix + "_edge");
			settings.remove(prefix + "_voice");
			clearSoundAsPref(prefix + "_su2m", settings);
			clearSoundAsPref(prefix + "_se", settings);
			clearSoundAsPref(prefix + "_so", settings);
			clearSoundAsPref(prefix + "_sb", settings);
		}
	}

	
	private static void clearSoundAsPref(final String prefix, SharedPreferences.Editor settings) {
		settings.remove(prefix + "_rp");
		settings.remove(prefix + "_sound");
	}
	
	private void saveSoundAsPref(final String prefix, SharedPreferences.Editor settings, SoundDef sound) {
		settings.putInt(prefix + "_rp", sound.repeat);
		// Any sound with nothing to play is saved as the silent marker, so a zero repeat reads
		// back as silent even if a Uri was set.
		if (sound.repeat != 0 && sound.sound != null)
			settings.putString(prefix + "_sound", sound.sound.toString());
		else 
			settings.putString(prefix + "_sound", ALARM_ALERT_SILENT);
	}

	private void restoreSoundFromPref(final String prefix,
			SharedPreferences pref, SoundDef sound) {
		// Missing keys fall back to the values already held, so restoring onto a fresh instance
		// yields the constructor defaults.
		sound.repeat = pref.getInt(prefix + "_rp", sound.repeat);
		String soundStr = pref.getString(prefix + "_sound",
				ALARM_ALERT_SILENT);
		// When the stored string is the silent marker or repeat is 0, sound keeps whatever value
		// it had before this call.
		if (!ALARM_ALERT_SILENT.equals(soundStr)
				&& sound.repeat != 0) {
			sound.sound = Uri.parse(soundStr);
			// If parsing gives no Uri, the system default alarm sound is used instead.
			if (sound.sound == null) {
				sound.sound = RingtoneManager
						.getDefaultUri(RingtoneManager.TYPE_ALARM);
			}
		}
	}

	public boolean restoreFromPref(SharedPreferences pref, final String prefix) {
		// Without the version key nothing is read and every field stays as it was; the false
		// result marks a prefix that was never saved.
		if (!pref.contains(prefix + "_ver"))
			return false;
		
		// read current version
		int ver = pref.getInt(prefix + "_ver", 1);
		// read properties in order
		speedUnit = pref.getInt(prefix + "_unit", speedUnit);
		min = pref.getInt(prefix + "_min", min);
		max = pref.getInt(prefix + "_max", max);
		edge = pref.getInt(prefix + "_edge", edge);
		voice = pref.getBoolean(prefix + "_voice", voice);
		restoreSoundFromPref(prefix + "_su2m", pref, soundSpeedUp);
		restoreSoundFromPref(prefix + "_se", pref, soundEdge);
		restoreSoundFromPref(prefix + "_so", pref, soundOver);
		restoreSoundFromPref(prefix + "_sb", pref, soundBack);
		
		return true;
	}	
	
	/**
	 * Unit 1 maps to "limit_ml_", 2 to "limit_kn_", and any other value, including 0, to
	 * "limit_km_".
	 */
	public static String getPrefKey(int speedUnits) {
		String res = null;
		switch (speedUnits) {
		case 1:
			res = "limit_ml_";
			break;
		case 2:
			res = "limit_kn_";
			break;
		default:
			res = "limit_km_";
			break;
		}
		return res; 
	}
	
	
	private void readSound(ObjectInputStream istream, int ver, SoundDef sound) throws IOException, ClassNotFoundException {
		sound.repeat = istream.readInt();
		Object soundObj = istream.readObject();
		// The object is cast to String, as writeSound2Stream writes it; any other type throws
		// ClassCastException.
		sound.sound = soundObj == null ? null : Uri.parse((String) soundObj);
	}

	public static final String PREF_MIN_SPEED = "PREF_MIN_SPEED";
	public static final String PREF_MAX_SPEED = "PREF_MAX_SPEED";
	public static final String PREF_EDGE_SPEED = "PREF_EDGE_SPEED";
	public static final String PREF_VOICE_ANNOUNCE = "PREF_VOICE_ANNOUNCE";

	public static final String PREF_ALARM_SOUND = "PREF_ALARM_SOUND";
	public static final String PREF_ALARM_REPEAT = "PREF_ALARM_REPEAT";

	public static final String PREF_SOUND_BACK = "PREF_SOUND_BELOW";
	public static final String PREF_SOUND_EDGE = "PREF_SOUND_EDGE";
	public static final String PREF_SOUND_OVER = "PREF_SOUND_OVER";
	public static final String PREF_SOUND_SPEEDUP = "PREF_SOUND_SPEEDUP";

	/**
	 * Lets Android rebuild instances from a Parcel through the private constructor.
	 */
	public static final Parcelable.Creator<SpeedLimit> CREATOR = new Parcelable.Creator<SpeedLimit>() {
		public SpeedLimit createFromParcel(Parcel source) {
			return new SpeedLimit(source);
		}

		public SpeedLimit[] newArray(int size) {
			return new SpeedLimit[size];
		}
	};

}
