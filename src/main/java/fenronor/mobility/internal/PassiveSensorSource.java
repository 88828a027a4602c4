package fenronor.mobility.internal;

/**
 * Forwards the passive provider's location updates to registered listeners.
 */
public final class PassiveSensorSource extends LocationRelaySource {

    public PassiveSensorSource(final EventBuffer buffer) {
        super(buffer);
    }

}
