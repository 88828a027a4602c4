package fenronor.mobility.internal;

import fenronor.pd.service.MobilityService.ServiceDeviceState;
import fenronor.pd.service.api.userstate.location.UserStateLocationType;
import fenronor.pd.service.userstate.EventSource;
import fenronor.pd.service.userstate.LocationStateModel;

import java.util.ArrayList;

/**
 * Turns the change of the at-work state into a location state.
 */
public final class TimeStateHandler extends EventHandler {
   public TimeStateHandler(EventDispatcher eventBus, UserStateUpdater updater, ServiceDeviceState deviceState) {
      super(eventBus, updater, deviceState);
      ArrayList sources = new ArrayList();
      sources.add(EventSource.AT_WORK);
      this.register(sources);
   }

   @Override
   public final void onEvent(EventSource source, Object... args) {
      UserStateLocationType type = UserStateLocationType.OFFICE;
      LocationStateModel model = new LocationStateModel(System.currentTimeMillis(), ((Float)args[0]).floatValue() + 0.0F, type);
      this.dispatcher.onStateChanged(model, args);
   }
}
