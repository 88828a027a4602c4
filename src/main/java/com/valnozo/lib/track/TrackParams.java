/*
 * Holds a track's summary figures: start, end, moving and total times, distance, elevation gain,
 * altitude, and min/max ranges for latitude, longitude, elevation and grade. Callers fill it
 * through setters, the add and extend methods, or one of the readers. It serializes in two binary
 * layouts. writeTo writes a leading version long, which readFrom reads back and skips. The Parcel
 * form has no version. No layout stores endTime, so every reader rebuilds it as startTime +
 * totalTime. Each writer and its reader must list the fields in the same order.
 */
package com.valnozo.lib.track;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import com.valnozo.track.MinMaxRange;

public class TrackParams implements Parcelable {


	/**
	 * Both times stay -1 until they are set or read; endTime is filled only by setEndTime,
	 * readFrom or the Parcel creator.
	 */
	private long startTime = -1;
	private long endTime = -1;
	/**
	 * The speed getters divide these by 1000 to get seconds, so they are treated as milliseconds.
	 */
	private long movingTime;
	private long totalTime;
	
	private double distance;
    private double elevationGain;
    private double altitude;
	
	/**
	 * The four ranges are final and only change in place through their setters and update, so each
	 * instance keeps the same range objects for its whole life.
	 */
	private final MinMaxRange latitudeRange = new MinMaxRange();
	private final MinMaxRange longitudeRange = new MinMaxRange();
	private final MinMaxRange elevationRange = new MinMaxRange();
	private final MinMaxRange gradeRange = new MinMaxRange();
	
	public static final Parcelable.Creator<TrackParams> CREATOR
    = new Parcelable.Creator<TrackParams>() {
        public TrackParams createFromParcel(Parcel in) {
        	TrackParams result = new TrackParams();
        	
        	// Read order must match writeToParcel exactly. The parcel has no version field and no
        	// end time, so endTime is rebuilt here as in readFrom.
        	result.startTime = in.readLong(); 
        	result.movingTime = in.readLong(); 
        	result.totalTime = in.readLong(); 
        	result.endTime = result.startTime + result.totalTime;
        	result.distance = in.readDouble(); 
        	result.elevationGain = in.readDouble(); 
        	result.altitude = in.readDouble(); 
        	// lo and hi are reused for each range, always reading min before max to match the
        	// order in writeToParcel.
        	double lo = in.readDouble();
        	double hi = in.readDouble();
            result.latitudeRange.setRange(lo, hi); 
            
            lo = in.readDouble();
            hi = in.readDouble();
            result.longitudeRange.setRange(lo, hi); 
            
            lo = in.readDouble();
            hi = in.readDouble();
            result.elevationRange.setRange(lo, hi); 
            
            lo = in.readDouble();
            hi = in.readDouble();
            result.gradeRange.setRange(lo, hi); 
            
            
            return result;
        }

        public TrackParams[] newArray(int size) {
            return new TrackParams[size];
        }
    };
	
	
	public TrackParams() {
		super();
	}
	
	public double getDistance() {
		return distance;
	}
	
	public double getElevationGain() {
		return elevationGain;
	}
	public long getTotalTime() {
		return totalTime;
	}
	
	
	public void readFrom(DataInputStream dis) throws IOException {
		// format version, not used
		dis.readLong();
		
		startTime = dis.readLong();
		movingTime = dis.readLong();
		totalTime = dis.readLong();
		// Any value passed earlier to setEndTime is overwritten here. For example, startTime 1000
		// and totalTime 500 give an endTime of 1500.
		endTime = startTime + totalTime;
		
		distance = dis.readDouble();
		elevationGain = dis.readDouble();
		altitude = dis.readDouble();
		// Each range is read as min then max, in the same order that writeTo writes them.
		latitudeRange.setMin(dis.readDouble());
		latitudeRange.setMax(dis.readDouble());
		longitudeRange.setMin(dis.readDouble());
		longitudeRange.setMax(dis.readDouble());
		elevationRange.setMin(dis.readDouble());
		elevationRange.setMax(dis.readDouble());
		gradeRange.setMin(dis.readDouble());
		gradeRange.setMax(dis.readDouble());
	}

	
	
	
	public void setBoundingBox(int left, int top, int right, int bottom) {
		// Takes coordinates in millionths of a degree, with bottom as the minimum latitude and top
		// as the maximum. For example, top 47500000 becomes 47.5.
		this.latitudeRange.setRange((double)bottom/1000000.0, (double)top/1000000.0);
		this.longitudeRange.setRange((double)left/1000000.0, (double)right/1000000.0);
	}
	
	public void setElevationMax(double value) {
		this.elevationRange.setMax(value);
	}

	public void setGradeMax(double value) {
		this.gradeRange.setMax(value);
	}

	public void setAltitude(double value) {
		this.altitude = value;
	}
	
	public void setElevationMin(double value) {
		this.elevationRange.setMin(value);
	}

	public void setGradeMin(double value) {
		this.gradeRange.setMin(value);
	}
	
	public void setMovingTime(long time) {
		this.movingTime = time;
	}
	
	
	public void setStartTime(long time) {
		this.startTime = time;
	}
	
	
	public void setEndTime(long time) {
		this.endTime = time;
	}
	
	public void setDistance(double distance) {
		this.distance = distance;
	}
	
	public void setElevationGain(double elevationGain) {
		this.elevationGain = elevationGain;
	}
	
	public void setTotalTime(long totalTime) {
		this.totalTime = totalTime;
	}
	
	public void extendElevation(double value) {
		this.elevationRange.update(value);
	}
	
	public void extendGrade(double value) {
		this.gradeRange.update(value);
	}
	
	public void extendLatitude(double value) {
		this.latitudeRange.update(value);
	}
	
	public void extendLongitude(double value) {
		this.longitudeRange.update(value);
	}

	public void writeTo(RandomAccessFile raf) throws IOException {
		// The file layout is four longs (version, start, moving, total) followed by eleven
		// doubles, 120 bytes in all. The DataOutputStream overload must keep the exact same
		// layout.
		long version = 1;
		raf.writeLong(version);
		raf.writeLong(startTime);
		raf.writeLong(movingTime);
		raf.writeLong(totalTime);
		raf.writeDouble(distance);
		raf.writeDouble(elevationGain);
		raf.writeDouble(altitude);
		raf.writeDouble(latitudeRange.getMin());
		raf.writeDouble(latitudeRange.getMax());
		raf.writeDouble(longitudeRange.getMin());
		raf.writeDouble(longitudeRange.getMax());
		raf.writeDouble(elevationRange.getMin());
		raf.writeDouble(elevationRange.getMax());
		raf.writeDouble(gradeRange.getMin());
		raf.writeDouble(gradeRange.getMax());
	}

	public void writeTo(DataOutputStream dos) throws IOException {
		long version = 1;
		dos.writeLong(version);
		dos.writeLong(startTime);
		dos.writeLong(movingTime);
		dos.writeLong(totalTime);
		dos.writeDouble(distance);
		dos.writeDouble(elevationGain);
		dos.writeDouble(altitude);
		dos.writeDouble(latitudeRange.getMin());
		dos.writeDouble(latitudeRange.getMax());
		dos.writeDouble(longitudeRange.getMin());
		dos.writeDouble(longitudeRange.getMax());
		dos.writeDouble(elevationRange.getMin());
		dos.writeDouble(elevationRange.getMax());
		dos.writeDouble(gradeRange.getMin());
		dos.writeDouble(gradeRange.getMax());
	}
	
	/**
	 * Adds to the running total instead of replacing it the way setElevationGain does.
	 */
	public void addElevationGain(double elevationGain) {
		this.elevationGain += elevationGain;
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * Returns the average speed over the moving time, in distance units per second
	 */
	public double getAverageSpeed() { return distance/((double) movingTime/1000); }
	/**
	 * Returns the average speed over the total time, in distance units per second
	 */
	public double getTotalAverageSpeed() {
		// Uses double division, so a totalTime of 0 gives Infinity, or NaN when distance is also
		// 0. For example, 1000 distance over 200000 ms is 200 s, which gives 5.0.
		return  distance/((double) totalTime/1000);
	}

	public int getMinLatitudeE6() {
		// The int cast truncates toward zero. For example, -33.5 becomes -33500000.
		return (int) (latitudeRange.getMin() * 1E6);
	}

	public int getWestLongitudeE6() {
		// When min is below -120 and max is above 120, the box is taken to wrap across ±180°, so
		// the west edge is the max. For example, min -170 and max 170 give a west edge of
		// 170000000.
		return (int) (((longitudeRange.getMin() < -120 && longitudeRange.getMax() > 120 ? longitudeRange.getMax() : longitudeRange.getMin())) * 1E6);
	}

	public double getMaxElevation() {
		return elevationRange.getMax();
	}
	
	public double getMaxGrade() {
		return gradeRange.getMax();
	}

	public double getAltitude() {
        return altitude;
    }

	public double getMinElevation() {
		return elevationRange.getMin();
	}

	@Override
	public String toString() {
		return "TrackStatistics { Start Time: "+ getStartTime()+"; Total Time: "+ getTotalTime() + "; Moving Time: "+ getMovingTime ()+ "; Total Distance: " +getDistance() + "; Elevation Gain: " + getElevationGain()+
				"; Min Elevation: "+getMinElevation()+"; Max Elevation: " +getMaxElevation() +  "; " +
				"Average Speed: "+getAverageSpeed()+"; Min Grade: "+getMinGrade()+"; Max Grade: "+getMaxGrade()+"}";
	}


	public double getMinGrade() {
		return gradeRange.getMin();
	}

	public long getMovingTime() {
		return movingTime;
	}

	public int getEastLongitudeE6() {
		// This mirrors getWestLongitudeE6. In the wrapped case the east edge is the min, so min
		// -170 and max 170 give -170000000.
		return (int) (((longitudeRange.getMin() < -120 && longitudeRange.getMax() > 120 ? longitudeRange.getMin() : longitudeRange.getMax())) * 1E6);
	}


	/**
	 * Writes no version and no endTime, and the order must match the CREATOR's reads exactly.
	 */
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeLong(startTime);
		dest.writeLong(movingTime);
		dest.writeLong(totalTime);
		dest.writeDouble(distance);
		dest.writeDouble(elevationGain);
		dest.writeDouble(altitude);
		dest.writeDouble(latitudeRange.getMin());
		dest.writeDouble(latitudeRange.getMax());
		dest.writeDouble(longitudeRange.getMin());
		dest.writeDouble(longitudeRange.getMax());
		dest.writeDouble(elevationRange.getMin());
		dest.writeDouble(elevationRange.getMax());
		dest.writeDouble(gradeRange.getMin());
		dest.writeDouble(gradeRange.getMax());
	}




	public long getStartTime() {
		return startTime;
	}




	public long getEndTime() {
		return endTime;
	}


	/**
	 * Truncates the same way getMinLatitudeE6 does.
	 */
	public int getMaxLatitudeE6() {
		return (int) (latitudeRange.getMax() * 1E6);
		
	}

}
