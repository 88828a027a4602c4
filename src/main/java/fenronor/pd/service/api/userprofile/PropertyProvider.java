package fenronor.pd.service.api.userprofile;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

public class PropertyProvider implements Parcelable, Serializable {
	private static final long serialVersionUID = 1L;

	private ArrayList<PropertyType> mTypes;
	private String mName;
	private float mConfidence;

	public PropertyProvider(ArrayList<PropertyType> types, String name, float confidence) {
		this.mTypes = types != null ? types : new ArrayList<PropertyType>();
		this.mName = name;
		this.mConfidence = confidence;
	}

	public PropertyProvider(Parcel in) {
		this.mName = in.readString();
		this.mConfidence = in.readFloat();
		this.mTypes = in.createTypedArrayList(PropertyType.CREATOR);
	}

	public static final Parcelable.Creator<PropertyProvider> CREATOR = new Parcelable.Creator<PropertyProvider>() {
		public PropertyProvider createFromParcel(Parcel in) {
			return new PropertyProvider(in);
		}

		public PropertyProvider[] newArray(int size) {
			return new PropertyProvider[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(mName);
		out.writeFloat(mConfidence);
		out.writeTypedList(mTypes);
	}

	public String getName() {
		return mName;
	}

	public float getConfidence() {
		return mConfidence;
	}

	public void setConfidence(float confidence) {
		this.mConfidence = confidence;
	}
}
