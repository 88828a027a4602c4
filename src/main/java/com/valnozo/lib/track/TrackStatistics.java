package com.valnozo.lib.track;

import android.os.Parcel;
import android.os.Parcelable;

import com.valnozo.track.TrackInfo;

/**
 * Statistics of a lib Track, kept as the newer TrackInfo keeps them.
 */
public class TrackStatistics extends TrackInfo {

	public static final Parcelable.Creator<TrackStatistics> CREATOR = new Parcelable.Creator<TrackStatistics>() {
		public TrackStatistics createFromParcel(Parcel in) {
			TrackStatistics result = new TrackStatistics();
			TrackInfo info = TrackInfo.CREATOR.createFromParcel(in);
			result.copyFrom(info);
			result.setMaxSpeed(info.getMaxSpeed());
			return result;
		}

		public TrackStatistics[] newArray(int size) {
			return new TrackStatistics[size];
		}
	};
}
