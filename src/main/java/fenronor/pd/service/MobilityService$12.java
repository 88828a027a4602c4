package fenronor.pd.service;

import fenronor.mobility.internal.TrackingCoordinator;

/**
 * The service's listener on the tracking records.
 */
public class MobilityService$12 implements TrackingCoordinator.Listener {

    private final MobilityService service;

    public MobilityService$12(MobilityService service) {
        this.service = service;
    }

    @Override
    public void onChanged() {
        service.trackingChanges++;
    }

    @Override
    public void onReady() {
    }
}
