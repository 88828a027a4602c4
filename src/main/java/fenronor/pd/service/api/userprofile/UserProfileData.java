package fenronor.pd.service.api.userprofile;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class UserProfileData implements Parcelable {

	private ArrayList<UserProperty> mProperties;

	public UserProfileData(ArrayList<UserProperty> properties) {
		this.mProperties = properties;
	}

	public UserProfileData(Parcel in) {
		this.mProperties = in.createTypedArrayList(UserProperty.CREATOR);
	}

	public static final Parcelable.Creator<UserProfileData> CREATOR = new Parcelable.Creator<UserProfileData>() {
		public UserProfileData createFromParcel(Parcel in) {
			return new UserProfileData(in);
		}

		public UserProfileData[] newArray(int size) {
			return new UserProfileData[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeTypedList(mProperties);
	}
}
