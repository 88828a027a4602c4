package fenronor.pd.service.api.userprofile;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

public class PropertyType implements Parcelable, Serializable {
	private static final long serialVersionUID = 1L;

	private ArrayList<PropertyProvider> mProviders;
	private ArrayList<PropertyType> mSubTypes;
	private String mName;
	private float mConfidence;

	public PropertyType(ArrayList<PropertyProvider> providers, ArrayList<PropertyType> subTypes, String name,
			float confidence) {
		this.mProviders = providers != null ? providers : new ArrayList<PropertyProvider>();
		this.mSubTypes = subTypes != null ? subTypes : new ArrayList<PropertyType>();
		this.mName = name;
		this.mConfidence = confidence;
	}

	public PropertyType(Parcel in) {
		this.mName = in.readString();
		this.mConfidence = in.readFloat();
		this.mProviders = in.createTypedArrayList(PropertyProvider.CREATOR);
		this.mSubTypes = in.createTypedArrayList(PropertyType.CREATOR);
	}

	public static final Parcelable.Creator<PropertyType> CREATOR = new Parcelable.Creator<PropertyType>() {
		public PropertyType createFromParcel(Parcel in) {
			return new PropertyType(in);
		}

		public PropertyType[] newArray(int size) {
			return new PropertyType[size];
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
		out.writeTypedList(mProviders);
		out.writeTypedList(mSubTypes);
	}

	public void addProvider(PropertyProvider provider) {
		mProviders.add(provider);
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
