/*
 * Turns sleep and awake signals into an ASLEEP activity state and passes it to the state listener.
 * The constructor subscribes this handler to both sources. onEvent then derives one confidence
 * from whichever source fired and forwards the raw args along with the model.
 */
package fenronor.mobility.internal;

import fenronor.pd.service.MobilityService.ServiceDeviceState;
import fenronor.pd.service.api.userstate.activity.UserStateActivityType;
import fenronor.pd.service.userstate.ActivityStateModel;
import fenronor.pd.service.userstate.EventSource;

import java.util.ArrayList;

public final class AsleepEventHandler extends EventHandler {
   public AsleepEventHandler(EventDispatcher eventBus, UserStateUpdater updater, ServiceDeviceState deviceState) {
      super(eventBus, updater, deviceState);
      ArrayList sources = new ArrayList();
      sources.add(EventSource.SLEEP);
      sources.add(EventSource.AWAKE);
      this.register(sources);
   }

   @Override
   public final void onEvent(EventSource source, Object... args) {
      long time = System.currentTimeMillis();
      EventSource sleepSource = EventSource.SLEEP;
      float confidence = 0.0F;
      // An AWAKE value is inverted so that both sources express the likelihood of being asleep;
      // for example, awake 0.3 gives confidence 0.7. Any other source leaves the confidence at 0.
      if(source == sleepSource) {
         confidence = ((Float)args[0]).floatValue() + 0.0F;
      } else if(source == EventSource.AWAKE) {
         confidence = 1.0F - ((Float)args[0]).floatValue() + 0.0F;
      }

      ActivityStateModel model = new ActivityStateModel(time, confidence + 0.0F, UserStateActivityType.ASLEEP);
      this.dispatcher.onStateChanged(model, args);
   }
}
