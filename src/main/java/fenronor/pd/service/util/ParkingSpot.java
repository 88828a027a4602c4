package fenronor.pd.service.util;

import java.sql.Timestamp;

/**
 * A parking place with the time it was last parked at.
 */
public class ParkingSpot {

    public final Point point;
    public final Timestamp recentParking;

    public ParkingSpot(Point point, Timestamp recentParking) {
        this.point = point;
        this.recentParking = recentParking;
    }
}
