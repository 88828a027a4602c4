package fenronor.pd.service.api.userstate;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A user state as the service reports it: its status, when it was set, its confidence and where.
 */
public abstract class UserStateData implements Parcelable, Serializable {

    private static final long serialVersionUID = 1L;

    private final UserStateStatus status;
    private final long time;
    private final float confidence;
    private final double latitude;
    private final double longitude;

    protected UserStateData(UserStateStatus status, long time, float confidence, double latitude, double longitude) {
        this.status = status;
        this.time = time;
        this.confidence = confidence;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public abstract UserStateCategory getCategory();

    public UserStateStatus getUserStateStatus() {
        return status;
    }

    public long getTime() {
        return time;
    }

    public float getConfidence() {
        return confidence;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(this);
    }
}
