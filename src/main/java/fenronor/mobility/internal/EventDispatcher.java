/*
 * Routes user-state events from an EventSource to the handlers subscribed to that source. The
 * constructor builds eight handlers, each given this dispatcher, the shared UserStateUpdater and
 * the ServiceDeviceState callback. Subscriptions arrive through onEvent and are kept per source in
 * listenerMap. dispatchEvent then passes the source and its arguments to every subscriber of that
 * source, in subscription order.
 */
package fenronor.mobility.internal;

import fenronor.pd.service.MobilityService.ServiceDeviceState;
import fenronor.pd.service.userstate.EventSource;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public final class EventDispatcher implements UserStateEventListener {
    /**
     * Keeps a reference to each handler built in the constructor.
     */
    private ArrayList handlers = new ArrayList<>();
    /**
     * Holds one subscriber list per source; a source gets a LinkedList only when its first handler
     * subscribes, so a missing entry means no subscribers.
     */
    private MultiValueMap<EventSource, EventHandler2> listenerMap = new MultiValueMap<>();
    private UserStateUpdater updater;
    private ServiceDeviceState serviceCallback;

    public EventDispatcher(UserStateUpdater userStateContext, ServiceDeviceState userState) {
        this.updater = userStateContext;
        this.serviceCallback = userState;
        this.handlers.add(new ActivityStateDetector(this, this.updater, this.serviceCallback));
        this.handlers.add(new StateChangeHandler(this, this.updater, this.serviceCallback));
        this.handlers.add(new SensorStateHandler(this, this.updater, this.serviceCallback));
        this.handlers.add(new CyclingEventHandler(this, this.updater, this.serviceCallback));
        this.handlers.add(new AsleepEventHandler(this, this.updater, this.serviceCallback));
        this.handlers.add(new HomeLocationHandler(this, this.updater, this.serviceCallback));
        this.handlers.add(new TimeStateHandler(this, this.updater, this.serviceCallback));
        this.handlers.add(new LocationStateDetector(this, this.updater, this.serviceCallback));
    }

    @Override
    public final void onEvent(EventSource eventSource, EventHandler eventHandler) {
        List<EventHandler2> list = this.listenerMap.entries.get(eventSource);
        // Skips a handler that is already subscribed to this source, so registering it twice still
        // yields one call per dispatch.
        if (list == null ? true : !list.contains(eventHandler)) {
            MultiValueMap<EventSource, EventHandler2> multiValueMap = this.listenerMap;
            List<EventHandler2> listeners = multiValueMap.entries.get(eventSource);
            if (listeners == null) {
                listeners = new LinkedList<>();
                multiValueMap.entries.put(eventSource, listeners);
            }
            listeners.add(eventHandler);
        }
    }

    /**
     * A source with no entry is ignored; args are passed through unchanged, including an empty
     * array when the caller gives none.
     */
    public final void dispatchEvent(EventSource eventType, Object... args) {
        List<EventHandler2> list = this.listenerMap.entries.get(eventType);
        if (list != null) {
            for (EventHandler2 eventHandler : list) {
                eventHandler.onEvent(eventType, args);
            }
        }
    }
}
