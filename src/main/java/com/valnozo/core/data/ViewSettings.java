/*
 * Holds one channel's display and alarm switches, its vertical scale and its value bounds, carried
 * between components as a Parcelable that starts with a version number.
 */
package com.valnozo.core.data;

import android.os.Parcel;
import android.os.Parcelable;

public class ViewSettings implements Parcelable {

	public final int VERSION = 1;

	// channel is active
	public   boolean active   = false;
	// alarms are muted
	public   boolean muted    = false;
	// use vibration
	public   boolean vibrate   = true;
	// use sound
	public   boolean sound   = true;
	// vertical scale
	public float scale;
	// minimum value
	public int minValue = 0;
	// maximum value
	public int maxValue = 0;

	public ViewSettings() {

	}

	private ViewSettings(Parcel in) {
		// version
		in.readInt();
		active = (in.readByte() == 1);
		muted = (in.readByte() == 1);
		vibrate = (in.readByte() == 1);
		sound = (in.readByte() == 1);

		scale = in.readFloat();
		minValue = in.readInt();
		maxValue = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(VERSION);
		dest.writeByte((byte) (active ? 1 : 0));
		dest.writeByte((byte) (muted ? 1 : 0));
		dest.writeByte((byte) (vibrate ? 1 : 0));
		dest.writeByte((byte) (sound ? 1 : 0));
		dest.writeFloat(scale);
		dest.writeInt(minValue);
		dest.writeInt(maxValue);
	}

	public static final Parcelable.Creator<ViewSettings> CREATOR = new Creator<ViewSettings>() {
		@Override
		public ViewSettings[] newArray(int size) {
			return new ViewSettings[size];
		}

		@Override
		public ViewSettings createFromParcel(Parcel in) {
			return new ViewSettings(in);
		}
	};
}
