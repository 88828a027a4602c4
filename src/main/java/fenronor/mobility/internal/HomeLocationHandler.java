/*
 * Scores how likely the user is to be at home from primary and secondary home signals, and
 * forwards a HOME location state. Only the part for the source that fired is nonzero. The device
 * state's confirmation flags add a fixed bonus to that part.
 */
package fenronor.mobility.internal;

import fenronor.pd.service.MobilityService.ServiceDeviceState;
import fenronor.pd.service.api.userstate.location.UserStateLocationType;
import fenronor.pd.service.userstate.EventSource;
import fenronor.pd.service.userstate.LocationStateModel;

import java.util.ArrayList;

public final class HomeLocationHandler extends EventHandler {
   public HomeLocationHandler(EventDispatcher eventBus, UserStateUpdater updater, ServiceDeviceState deviceState) {
      super(eventBus, updater, deviceState);
      ArrayList sources = new ArrayList();
      sources.add(EventSource.PRIMARY_HOME_SIGNAL);
      sources.add(EventSource.SECONDARY_HOME_SIGNAL);
      this.register(sources);
   }

   @Override
   public final void onEvent(EventSource source, Object... args) {
      long time = System.currentTimeMillis();
      float secondaryScore = 0.0F;
      float primaryScore = 0.0F;
      // Primary: the signal is weighted by 0.7, plus 0.8 if the primary home is confirmed. For
      // example, signal 1.0 when confirmed gives 1.5, so the score can exceed 1.
      if(source == EventSource.PRIMARY_HOME_SIGNAL) {
         primaryScore = ((Float)args[0]).floatValue() * 0.7F + 0.0F;
         primaryScore = this.deviceState.isPrimaryHomeConfirmed()?primaryScore + 0.8F:primaryScore;
      }

      float score = 0.0F + primaryScore;
      // Secondary reverses the weights: 0.8 on the signal and a 0.7 bonus. For example, 0.5 when
      // unconfirmed gives 0.4.
      if(source == EventSource.SECONDARY_HOME_SIGNAL) {
         secondaryScore = ((Float)args[0]).floatValue() * 0.8F + 0.0F;
         secondaryScore = this.deviceState.isSecondaryHomeConfirmed()?secondaryScore + 0.7F:secondaryScore;
      }

      score += secondaryScore;
      UserStateLocationType type = UserStateLocationType.HOME;
      LocationStateModel model = new LocationStateModel(time, score, type);
      this.dispatcher.onStateChanged(model, args);
   }
}
