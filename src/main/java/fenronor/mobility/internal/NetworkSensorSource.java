package fenronor.mobility.internal;

/**
 * Forwards the network provider's location updates to registered listeners.
 */
public final class NetworkSensorSource extends LocationRelaySource {

    public NetworkSensorSource(final EventBuffer buffer) {
        super(buffer);
    }

}
