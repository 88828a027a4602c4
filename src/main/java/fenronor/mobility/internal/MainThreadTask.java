package fenronor.mobility.internal;

/**
 * A task that PointSerializer.runOnMainThread runs on the main thread.
 */
public interface MainThreadTask extends Runnable {
}
