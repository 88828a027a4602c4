/*
 * Intent subclass that carries a string, a priority, a label and a count across a Parcel,
 * appending them after the Intent's own data. CREATOR rebuilds instances through the protected
 * Parcel constructor, which delegates to readFromParcel.
 */
package com.valnozo.util;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class ParcelableIntent extends Intent {
	private String extra;
    private int priority;
    private int count;

    public int getPriority(){ return priority; }
    private CharSequence label;
    public CharSequence getLabel(){ return label; }
    
    public int getCount(){ return count; }
    
	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeString(extra);
		out.writeInt(priority);
		TextUtils.writeToParcel(label, out, flags);
		out.writeInt(count);
	}

	protected ParcelableIntent(Parcel in) {
		readFromParcel(in);
	}
	
	/**
	 * Reads the fields in exactly the order writeToParcel writes them; reordering either side
	 * shifts every later value.
	 */
	@Override
	public void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		extra = in.readString();
		priority = in.readInt();
		label = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
		count = in.readInt();
	}

	public static final Parcelable.Creator<ParcelableIntent> CREATOR = new Parcelable.Creator<ParcelableIntent>() {
		@Override
		public ParcelableIntent createFromParcel(Parcel in) {
			return new ParcelableIntent(in);
		}

		@Override
		public ParcelableIntent[] newArray(int size) {
			return new ParcelableIntent[size];
		}
	};

}
