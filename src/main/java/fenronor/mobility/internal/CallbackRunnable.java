package fenronor.mobility.internal;

public final class CallbackRunnable implements Runnable {
    private TrackingCoordinator owner;

    public CallbackRunnable(TrackingCoordinator mgr) {
        owner = mgr;
    }

    @Override
    public final void run() {
        owner.listener.onReady();
    }
}
