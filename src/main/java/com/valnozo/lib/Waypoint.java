/*
 * Holds one user waypoint: a named, categorized point with a location, a second "sight" location
 * and angle, times, a radius, a link, a trackpoint id and an active flag. Each Waypoint can be
 * copied through three pairs of paths that must agree on keys, types and order: Intent extras
 * (addToIntent and the Intent constructor), SharedPreferences under a key prefix
 * (saveAsPreference, the SharedPreferences constructors and removePreference), and a Parcel
 * (writeToParcel and Creator). Until a location is set, instances built by the default constructor
 * share one static placeholder Location, and setLocation relies on recognizing that placeholder by
 * reference.
 */
package com.valnozo.lib;

import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;

public class Waypoint implements Parcelable {

	/**
	 * Written as the first int of every parcel; createFromParcel reads it back and discards it, so
	 * the value changes nothing on read.
	 */
	public static final int WAYPOINT_VERSION = 1;

	/**
	 * Category strings; only WP_MARKER is used in this class, as the category the default
	 * constructor assigns.
	 */
	public static final String WP_BEARING = "BEARING";
	public static final String WP_MARKER = "WAYPOINT";
	public static final String WP_CAMPING = "CAMPING";
	public static final String WP_PARKING = "PARKING";
	public static final String WP_CAMERA = "CAMERA";
	public static final String WP_BIVOUAC = "BIVOUAC";
	public static final String WP_WELL = "WELL";
	public static final String WP_MEAL = "MEAL";
	public static final String WP_TEAM_JOIN = "TEAM_JOIN";
	public static final String WP_TEAM_SPLIT = "TEAM_SPLIT";
	public static final String WP_RENDEZVOUSE = "RENDEZVOUSE";
	public static final String WP_OVERNIGHT_STAY = "OVERNIGHT_STAY";
	public static final String WP_VIEWPOINT = "VIEWPOINT";
	public static final String WP_GOAL = "GOAL";
	public static final String WP_HOME = "HOME";
	public static final String WP_START = "START";

	// default values for Location
	public static final String DEF_PROVIDER = "user";
	public static final String EMPTY_LOC = "EMPTY_LOC";
	/**
	 * One placeholder shared by all instances from the default constructor, so mutating the
	 * Location returned by getLocation or getSight on such an instance would change it for every
	 * other such instance.
	 */
	private static final Location statLoc = new Location(EMPTY_LOC);

	private long id;
	private long creationTime;
	private String name = "";
	private String description = "";
	private String category = "";
	private String icon = "";
	private long duration = 0;
	// start time
	private long starttime = 0;
	private float radius = 0;
	private String link = "";
	/**
	 * Starts as the shared placeholder; setLocation tests for it by reference to decide whether to
	 * allocate a private copy.
	 */
	private Location location = statLoc;
	private Location sight = statLoc;
	// /// The direction of waypoints sight
	private float sight_ang = 0;
	private long trackpoint_id = 0;

	/**
	 * Public and not stored in intents, preferences or parcels; every reading path ends with it
	 * true, either set explicitly or left at this initializer.
	 */
	public boolean active = true;

	public Waypoint() {
		super();
		creationTime = System.currentTimeMillis();
		category = WP_MARKER;
	}

	/**
	 * Extras that are absent fall back to 0; text fields become null rather than empty when
	 * neither a String nor a char array extra exists under their key.
	 */
	public Waypoint(Intent _intent) {
		super();

		id = _intent.getLongExtra("_id", 0);
		creationTime = _intent.getLongExtra("creationtime", 0);
		name = getTextExtra(_intent, "name");
		description = getTextExtra(_intent, "description");
		category = getTextExtra(_intent, "category");
		icon = getTextExtra(_intent, "icon");
		duration = _intent.getLongExtra("duration", 0);
		starttime = _intent.getLongExtra("starttime", 0);
		radius = _intent.getFloatExtra("radius", 0);
		link = getTextExtra(_intent, "uri");

		location = new Location(DEF_PROVIDER);
		location.setLongitude(_intent.getDoubleExtra("longitude", 0));
		location.setLatitude(_intent.getDoubleExtra("latitude", 0));
		// Elevation is read as a float because addToIntent writes it as a float; each getter here
		// must use the same type its put call used.
		location.setAltitude(_intent.getFloatExtra("elevation", 0));
		location.setBearing(_intent.getFloatExtra("bearing", 0));
		location.setTime(_intent.getLongExtra("time", 0));
		location.setAccuracy(_intent.getFloatExtra("accuracy", 0));
		location.setSpeed(_intent.getFloatExtra("speed", 0));
		location.setProvider(getTextExtra(_intent, "provider"));

		sight = new Location(DEF_PROVIDER);
		sight.setLongitude(_intent.getDoubleExtra("look_lon", 0));
		sight.setLatitude(_intent.getDoubleExtra("look_lat", 0));
		sight.setAltitude(_intent.getFloatExtra("look_alt", 0));
		sight_ang = _intent.getFloatExtra("look_ang", 0);

		trackpoint_id = _intent.getLongExtra("trackpoint", 0);
		active = true;
	}

	/**
	 * Accepts text sent either as a String or as a char array, preferring the String; returns null
	 * when the key holds neither.
	 */
	private static String getTextExtra(Intent _intent, String key) {
		String text = _intent.getStringExtra(key);
		if (text == null) {
			char[] chars = _intent.getCharArrayExtra(key);
			if (chars != null)
				text = String.copyValueOf(chars);
		}
		return text;
	}

	// /// copy Waypoint (locations are shared, not cloned)
	public Waypoint(Waypoint src) {
		super();
		// Strings and both Locations are copied by reference, so once the source has its own
		// location, setLocation on the copy writes into the same object the source holds.
		id = src.getId();
		creationTime = src.getCreationTime();
		name = src.getName();
		description = src.getDescription();
		category = src.getCategory();
		icon = src.getIcon();
		duration = src.getDuration();
		starttime = src.getTime();
		radius = src.getRadius();
		link = src.getLink();
		location = src.getLocation();
		sight = src.getSight();
		sight_ang = src.getSightAngle();
		trackpoint_id = src.trackpoint_id;
		active = src.isActive();
	}

	// /////////////////////////////
	// Getters
	public long getCreationTime() {
		return creationTime;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getCategory() {
		return category;
	}

	public String getIcon() {
		return icon;
	}

	public long getDuration() {
		return duration;
	}

	/**
	 * Returns the waypoint's start time, not the time stored inside its Location.
	 */
	public long getTime() {
		return starttime;
	}

	public float getRadius() {
		return radius;
	}

	public String getLink() {
		return link;
	}

	public Location getLocation() {
		return location;
	}

	public Location getSight() {
		return sight;
	}

	public float getSightAngle() {
		return sight_ang;
	}

	public long getTrackpoint() {
		return trackpoint_id;
	}

	public boolean isActive() {
		return active;
	}

	// //////////////////////////////
	// Setters
	public void setId(long value) {
		id = value;
	}

	public void setCreationTime(long value) {
		creationTime = value;
	}

	public void setName(String value) {
		name = value;
	}

	public void setDescription(String value) {
		description = value;
	}

	public void setCategory(String value) {
		category = value;
	}

	public void setIcon(String value) {
		icon = value;
	}

	public void setDuration(long value) {
		duration = value;
	}

	public void setTime(long value) {
		starttime = value;
	}

	public void setRadius(long value) {
		radius = value;
	}

	public void setLink(String value) {
		link = value;
	}

	/**
	 * Copies the values of the given Location into the object already held, or into a fresh one
	 * while the shared placeholder is held, rather than storing the reference. Every holder of
	 * that object sees the change.
	 */
	public void setLocation(Location value) {
		if (location == statLoc)
			location = new Location(value);
		else
			location.set(value);
	}

	public void setSight(Location value) {
		// Stores the reference itself, unlike setLocation, so later changes to the caller's
		// Location show through this waypoint.
		sight = value;
	}

	public void setSightAngle(float value) {
		sight_ang = value;
	}

	public void setTrackpoint(long value) {
		trackpoint_id = value;
	}

	public void setActive(boolean value) {
		active = value;
	}

	// /// Recreates Waypoint from SharedPreferences without prefix
	public Waypoint(SharedPreferences _pref) {
		this(_pref, "");
	}

	// /// Constructor that recreates Waypoint from SharedPreferences
	public Waypoint(SharedPreferences _pref, String pref) {
		// The prefix is prepended with no separator, so prefix "wp" gives keys "wp_id", "wpname",
		// "wplongitude" and so on; an empty prefix gives the bare key names.
		id = _pref.getLong(pref + "_id", 0);
		// Missing creation time defaults to the current time here, whereas the Intent path
		// defaults it to 0.
		creationTime = _pref.getLong(pref + "creationtime",
				System.currentTimeMillis());
		name = _pref.getString(pref + "name", "");
		description = _pref.getString(pref + "description", "");
		category = _pref.getString(pref + "category", "");
		icon = _pref.getString(pref + "icon", "");
		duration = _pref.getLong(pref + "duration", 0);
		starttime = _pref.getLong(pref + "starttime", 0);
		radius = _pref.getFloat(pref + "radius", 0);
		link = _pref.getString(pref + "uri", "");

		location = new Location(DEF_PROVIDER);
		// Coordinates are stored as longs in millionths of a degree; 13404954 read back becomes
		// 13.404954.
		location.setLongitude((double) _pref.getLong(pref + "longitude", 0)
				/ 1000000.0);
		location.setLatitude((double) _pref.getLong(pref + "latitude", 0)
				/ 1000000.0);
		location.setAltitude(_pref.getFloat(pref + "elevation", 0));
		location.setBearing(_pref.getFloat(pref + "bearing", 0));
		location.setTime(_pref.getLong(pref + "time", System
				.currentTimeMillis()));
		location.setAccuracy(_pref.getFloat(pref + "accuracy", 0));
		location.setSpeed(_pref.getFloat(pref + "speed", 0));
		// A missing provider falls back to DEF_PROVIDER instead of null.
		location.setProvider(_pref.getString(pref + "provider", DEF_PROVIDER));

		sight = new Location(DEF_PROVIDER);
		sight.setLongitude((double) _pref.getLong(pref + "look_lon", 0)
				/ 1000000.0);
		sight.setLatitude((double) _pref.getLong(pref + "look_lat", 0)
				/ 1000000.0);
		sight.setAltitude(_pref.getFloat(pref + "look_alt", 0));
		sight_ang = _pref.getFloat(pref + "look_ang", 0);
		trackpoint_id = _pref.getLong(pref + "trackpoint", 0);
		active = true;
	}

	/**
	 * Saves under the bare key names, matching the one-argument constructor and removePreference.
	 */
	public boolean saveAsPreference(SharedPreferences _pref) {
		return saveAsPreference(_pref, "");
	}

	// /// Saves Waypoint into SharedPreferences from editor using pref prefix
	public boolean saveAsPreference(SharedPreferences _pref, String pref) {
		// Get the editor
		SharedPreferences.Editor editor = _pref.edit();
		// Returns false only when no editor is obtained; the result of commit is not passed on, so
		// true means only that the editor was obtained.
		if (null == editor)
			return false;

		editor.putLong(pref + "_id", id);
		editor.putLong(pref + "creationtime", creationTime);
		editor.putString(pref + "name", name);
		editor.putString(pref + "description", description);
		editor.putString(pref + "category", category);
		editor.putString(pref + "icon", icon);
		editor.putLong(pref + "duration", duration);
		editor.putLong(pref + "starttime", starttime);
		editor.putFloat(pref + "radius", radius);
		editor.putString(pref + "uri", link);

		// Scaling by 1000000 and casting truncates toward zero: 13.4049549 becomes 13404954 and
		// -0.1234567 becomes -123456, so digits past the sixth decimal are lost.
		editor.putLong(pref + "longitude",
				(long) (location.getLongitude() * 1000000));
		editor.putLong(pref + "latitude",
				(long) (location.getLatitude() * 1000000));
		editor.putFloat(pref + "elevation", (float) location.getAltitude());
		editor.putFloat(pref + "bearing", location.getBearing());
		editor.putLong(pref + "time", location.getTime());
		editor.putFloat(pref + "accuracy", location.getAccuracy());
		editor.putFloat(pref + "speed", location.getSpeed());
		editor.putString(pref + "provider", location.getProvider());

		editor.putLong(pref + "look_lon",
				(long) (sight.getLongitude() * 1000000));
		editor.putLong(pref + "look_lat",
				(long) (sight.getLatitude() * 1000000));
		editor.putFloat(pref + "look_alt", (float) sight.getAltitude());
		editor.putFloat(pref + "look_ang", sight_ang);
		editor.putLong(pref + "trackpoint", trackpoint_id);

		// commit writes synchronously, so the values are persisted before this method returns.
		editor.commit();
		return true;
	}

	public boolean removePreference(SharedPreferences _pref) {
		return removePreference(_pref, "");
	}

	// /// Removes Waypoint from SharedPreferences from editor using pref prefix
	public boolean removePreference(SharedPreferences _pref, String pref) {
		// Get the editor
		SharedPreferences.Editor editor = _pref.edit();
		if (null == editor)
			return false;

		// Removes exactly the key set that saveAsPreference writes; a key added to one of the
		// three preference methods has to be added to the others too.
		editor.remove(pref + "_id");
		editor.remove(pref + "creationtime");
		editor.remove(pref + "name");
		editor.remove(pref + "description");
		editor.remove(pref + "category");
		editor.remove(pref + "icon");
		editor.remove(pref + "duration");
		editor.remove(pref + "starttime");
		editor.remove(pref + "radius");
		editor.remove(pref + "uri");

		editor.remove(pref + "longitude");
		editor.remove(pref + "latitude");
		editor.remove(pref + "elevation");
		editor.remove(pref + "bearing");
		editor.remove(pref + "time");
		editor.remove(pref + "accuracy");
		editor.remove(pref + "speed");
		editor.remove(pref + "provider");

		editor.remove(pref + "look_lon");
		editor.remove(pref + "look_lat");
		editor.remove(pref + "look_alt");
		editor.remove(pref + "look_ang");
		editor.remove(pref + "trackpoint");

		editor.commit();
		return true;
	}

	public String toString() {
		SimpleDateFormat sdf = new SimpleDateFormat("HH.mm");
		// The duration in milliseconds is formatted as if it were an epoch time, in the default
		// time zone, so the hours shown depend on that zone's offset.
		String dateString = sdf.format(duration);
		return category + ": " + dateString + ": "
				+ location.toString() + " " + name;
	}

	/**
	 * Coordinates go out as unscaled doubles, unlike the preference path, and elevation is
	 * narrowed to float to match the Intent constructor.
	 */
	public void addToIntent(Intent _intent) {
		_intent.putExtra("_id", id);
		_intent.putExtra("creationtime", creationTime);
		_intent.putExtra("name", name);
		_intent.putExtra("description", description);
		_intent.putExtra("category", category);
		_intent.putExtra("icon", icon);
		_intent.putExtra("duration", duration);
		_intent.putExtra("starttime", starttime);
		_intent.putExtra("radius", radius);
		_intent.putExtra("uri", link);

		_intent.putExtra("longitude", location.getLongitude());
		_intent.putExtra("latitude", location.getLatitude());
		_intent.putExtra("elevation", (float) location.getAltitude());
		_intent.putExtra("bearing", location.getBearing());
		_intent.putExtra("time", location.getTime());
		_intent.putExtra("accuracy", location.getAccuracy());
		_intent.putExtra("speed", location.getSpeed());
		_intent.putExtra("provider", location.getProvider());

		_intent.putExtra("look_lon", sight.getLongitude());
		_intent.putExtra("look_lat", sight.getLatitude());
		_intent.putExtra("look_alt", (float) sight.getAltitude());
		_intent.putExtra("look_ang", sight_ang);
		_intent.putExtra("trackpoint", trackpoint_id);
	}

	// ///////////////////////////////////////////////////
	// Read-Write interface
	public int describeContents() {
		return 0;
	}

	/**
	 * Field order here must match the read order in createFromParcel exactly, since a Parcel
	 * carries no field names.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(WAYPOINT_VERSION);
		dest.writeLong(id);
		dest.writeLong(creationTime);
		dest.writeString(name);
		dest.writeString(description);
		dest.writeString(category);
		dest.writeString(icon);
		dest.writeLong(duration);
		dest.writeLong(starttime);
		dest.writeFloat(radius);
		dest.writeString(link);
		// Both Locations are written as nested Parcelables, so a sight shared with location is
		// written twice and comes back as two separate objects.
		dest.writeParcelable(location, 0);
		dest.writeParcelable(sight, 0);
		dest.writeFloat(sight_ang);
		dest.writeLong(trackpoint_id);
	}

	/**
	 * Android looks up a static field named CREATOR to rebuild Parcelable objects, so this field's
	 * name cannot change.
	 */
	public static final Creator CREATOR = new Creator();

	public static class Creator implements Parcelable.Creator<Waypoint> {
		public Waypoint createFromParcel(Parcel source) {
			// The Creator's own class loader is passed to readParcelable for the nested Location
			// objects.
			final ClassLoader classLoader = this.getClass().getClassLoader();

			// version, not used
			source.readInt();

			// Built with the default constructor, so active stays true, while creationTime and
			// category from that constructor are overwritten by the parcel values.
			Waypoint point = new Waypoint();
			point.id = source.readLong();
			point.creationTime = source.readLong();
			point.name = source.readString();
			point.description = source.readString();
			point.category = source.readString();
			point.icon = source.readString();
			point.duration = source.readLong();
			point.starttime = source.readLong();
			point.radius = source.readFloat();
			point.link = source.readString();
			point.location = (Location) source.readParcelable(classLoader);
			point.sight = (Location) source.readParcelable(classLoader);
			point.sight_ang = source.readFloat();
			point.trackpoint_id = source.readLong();
			return point;
		}

		/**
		 * Used by the Parcel framework to allocate typed arrays; entries start as null.
		 */
		public Waypoint[] newArray(int size) {
			return new Waypoint[size];
		}

	}
}
