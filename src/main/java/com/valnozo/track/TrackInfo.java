package com.valnozo.track;

import android.os.Parcel;
import android.os.Parcelable;

import com.valnozo.lib.track.TrackParams;

/**
 * Statistics of a Track: the TrackParams summary, kept up to date point by point, plus the top
 * speed seen.
 */
public class TrackInfo extends TrackParams {

	private float maxSpeed = 0.0f;

	public static final Parcelable.Creator<TrackInfo> CREATOR = new Parcelable.Creator<TrackInfo>() {
		public TrackInfo createFromParcel(Parcel in) {
			TrackInfo result = new TrackInfo();
			result.copyFrom(TrackParams.CREATOR.createFromParcel(in));
			result.maxSpeed = in.readFloat();
			return result;
		}

		public TrackInfo[] newArray(int size) {
			return new TrackInfo[size];
		}
	};

	public TrackInfo() {
		super();
	}

	protected void copyFrom(TrackParams p) {
		setStartTime(p.getStartTime());
		setEndTime(p.getEndTime());
		setTotalTime(p.getTotalTime());
		setMovingTime(p.getMovingTime());
		setDistance(p.getDistance());
		setElevationGain(p.getElevationGain());
		setAltitude(p.getAltitude());
		setBoundingBox(p.getWestLongitudeE6(), p.getMaxLatitudeE6(), p.getEastLongitudeE6(), p.getMinLatitudeE6());
		setElevationMin(p.getMinElevation());
		setElevationMax(p.getMaxElevation());
		setGradeMin(p.getMinGrade());
		setGradeMax(p.getMaxGrade());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeFloat(maxSpeed);
	}

	public long getDuration() {
		return getTotalTime();
	}

	public void setDuration(long duration) {
		setTotalTime(duration);
	}

	public float getMaxSpeed() {
		return maxSpeed;
	}

	public void setMaxSpeed(float speed) {
		maxSpeed = speed;
	}

	public void setLatitude(double latitude) {
		extendLatitude(latitude);
	}

	public void setLongitude(double longitude) {
		extendLongitude(longitude);
	}

	public void addAscent(double ascent) {
		addElevationGain(ascent);
	}

	public void addAltitudeChange(double change) {
		setAltitude(getAltitude() + change);
		extendElevation(getAltitude());
	}

	public void setGrade(double grade) {
		extendGrade(grade);
	}
}
