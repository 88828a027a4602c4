package fenronor.mobility.internal;

import fenronor.pd.service.MobilityService.ServiceDeviceState;
import fenronor.pd.service.api.userstate.location.UserStateLocationType;
import fenronor.pd.service.userstate.EventSource;
import fenronor.pd.service.userstate.LocationStateModel;

import java.util.ArrayList;

/**
 * Turns the nearness of the location to the home or office place into a location state.
 */
public final class SensorStateHandler extends EventHandler {
   public SensorStateHandler(EventDispatcher eventBus, UserStateUpdater updater, ServiceDeviceState deviceState) {
      super(eventBus, updater, deviceState);
      ArrayList sources = new ArrayList();
      sources.add(EventSource.HOME_PROXIMITY);
      sources.add(EventSource.WORK_PROXIMITY);
      this.register(sources);
   }

   @Override
   public final void onEvent(EventSource source, Object... args) {
      UserStateLocationType type = source == EventSource.HOME_PROXIMITY ? UserStateLocationType.HOME : UserStateLocationType.OFFICE;
      LocationStateModel model = new LocationStateModel(System.currentTimeMillis(), ((Float)args[0]).floatValue() + 0.0F, type);
      this.dispatcher.onStateChanged(model, args);
   }
}
