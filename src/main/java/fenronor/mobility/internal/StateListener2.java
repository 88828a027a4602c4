/*
 * Receives state changes with timestamps and exposes running status and stopping.
 */
package fenronor.mobility.internal;

public interface StateListener2 {
	
	void onUpdate(int oldState, int newState, long timestamp);
	
	boolean isRunning();

    void stop();

}
