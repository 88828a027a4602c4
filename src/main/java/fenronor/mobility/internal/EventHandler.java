/*
 * Base class for the source-specific handlers. It keeps the event bus used for subscription, the
 * listener that receives derived states, and the device state that subclasses consult while
 * scoring.
 */
package fenronor.mobility.internal;

import fenronor.pd.service.userstate.EventSource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class EventHandler implements EventHandler2 {
   protected DeviceState deviceState;
   private EventDispatcher eventBus;
   StateListener dispatcher;

   public EventHandler(EventDispatcher eventBus, UserStateUpdater dispatcher, DeviceState deviceState) {
      this.eventBus = eventBus;
      this.dispatcher = dispatcher;
      this.deviceState = deviceState;
   }

   /**
    * Calls the bus once for each listed source, passing this handler. An empty list subscribes
    * nothing.
    */
   protected final void register(List<EventSource> sources) {
      Iterator iterator = sources.iterator();

      while(iterator.hasNext()) {
         EventSource source = (EventSource)iterator.next();
         this.eventBus.onEvent(source, this);
      }

   }
}
