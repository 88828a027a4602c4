/*
 * Holds a snapshot of GPS receiver state and passes it between components as a Parcelable: flags
 * for enabled, delayed, timed-out and invalid input, plus accuracy and satellite counts.
 * writeToParcel writes a version number first and then the fields in a fixed order. The private
 * Parcel constructor, reached through CREATOR, skips the version and reads the fields back in that
 * same order.
 */
package com.valnozo.core.content;

import android.os.Parcel;
import android.os.Parcelable;

public class UlysseGpsStatus implements Parcelable {
    
    public final int VERSION = 1;
	
	public boolean gpsEnabled      = false;
	public boolean gpsInputDelay   = false; 
	/**
	 * Timeout and invalid input start as true, so a new status is flagged as timed out and invalid
	 * until these are cleared.
	 */
	public boolean gpsInputTimeout = true;
	public boolean gpsInvalidInput = true;
	public float   accuracy = 0f;
	
	public int satsTotal   = 0;
	public int satsInUse   = 0;

    // Creator

    public static final Parcelable.Creator<UlysseGpsStatus> CREATOR
          = new Parcelable.Creator<UlysseGpsStatus>() {

          public UlysseGpsStatus createFromParcel(Parcel in) {
              return new UlysseGpsStatus(in);
          }

          public UlysseGpsStatus[] newArray(int size) {
              return new UlysseGpsStatus[size];
          }
    };

	@Override
    public int describeContents() { 
        return 0; 
    }
    
    /**
     * The order of writes must match the Parcel constructor exactly, because the reader takes
     * values by position. Each boolean is written as a byte of 0 or 1.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    	// write version
    	dest.writeInt(VERSION);
    	// write data
    	dest.writeByte((byte)(gpsEnabled ? 1 : 0));
    	dest.writeByte((byte)(gpsInputDelay ? 1 : 0));
    	dest.writeByte((byte)(gpsInputTimeout ? 1 : 0));
    	dest.writeByte((byte)(gpsInvalidInput ? 1 : 0));
    	dest.writeFloat(accuracy);
    	dest.writeInt(satsTotal);
    	dest.writeInt(satsInUse);
    }


    public UlysseGpsStatus() {
    }

    // Constructor which parses from the Parcel that the writeToParcel wrote

    private UlysseGpsStatus(Parcel in) {
        
    	// skip version
    	in.readInt();
        
        // read data
        byte f = in.readByte();
        // Only a byte equal to 1 reads as true. writeToParcel only ever writes 0 or 1.
        gpsEnabled      = (f == (byte)1);
        gpsInputDelay   = (in.readByte() == (byte)1);
        gpsInputTimeout = (in.readByte() == (byte)1);
        gpsInvalidInput = (in.readByte() == (byte)1);
        accuracy  = in.readFloat();
        satsTotal = in.readInt();
        satsInUse = in.readInt();
    }
}
