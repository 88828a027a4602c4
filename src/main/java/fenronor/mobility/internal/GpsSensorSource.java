package fenronor.mobility.internal;

/**
 * Forwards the GPS provider's location updates to registered listeners.
 */
public final class GpsSensorSource extends LocationRelaySource {

    public GpsSensorSource(final EventBuffer buffer) {
        super(buffer);
    }

}
