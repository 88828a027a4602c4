/*
 * Subscribes to the cycling source and, on each event, forwards a CYCLING activity state stamped
 * with the current time to the state listener.
 */
package fenronor.mobility.internal;

import fenronor.pd.service.MobilityService.ServiceDeviceState;
import fenronor.pd.service.api.userstate.activity.UserStateActivityType;
import fenronor.pd.service.userstate.ActivityStateModel;
import fenronor.pd.service.userstate.EventSource;

import java.util.ArrayList;

public final class CyclingEventHandler extends EventHandler {
   public CyclingEventHandler(EventDispatcher eventBus, UserStateUpdater updater, ServiceDeviceState deviceState) {
      super(eventBus, updater, deviceState);
      ArrayList sources = new ArrayList();
      sources.add(EventSource.CYCLING);
      this.register(sources);
   }

   @Override
   public final void onEvent(EventSource source, Object... args) {
      // args[0] must be a Float confidence, because any other type fails the cast. The whole args
      // array is also passed on to the listener.
      ActivityStateModel model = new ActivityStateModel(System.currentTimeMillis(), ((Float)args[0]).floatValue() + 0.0F, UserStateActivityType.CYCLING);
      this.dispatcher.onStateChanged(model, args);
   }
}
