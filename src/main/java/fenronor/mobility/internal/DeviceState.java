package fenronor.mobility.internal;

/**
 * What the user-state handlers read from the service about the device.
 */
public interface DeviceState {
	boolean wasWalking();

	float getStateScore();

	boolean isPrimaryHomeConfirmed();

	boolean isSecondaryHomeConfirmed();
}
