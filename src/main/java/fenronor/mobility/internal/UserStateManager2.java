/*
 * Wires together the user-state pipeline and reacts to each reported state change. Events enter
 * through dispatchEvent, and the updater reports results back through onStateChanged. That method
 * stores the new data in the tracker's current state and writes the whole state to a file. When
 * the status differs from the previous one, it counts activity entries for analytics, broadcasts
 * an intent if the type is enabled, and logs the change.
 */
package fenronor.mobility.internal;

import fenronor.pd.service.MobilityService;
import fenronor.pd.service.MobilityService.ServiceDeviceState;
import fenronor.pd.service.ServiceLoggingSettings;
import fenronor.pd.service.analytics.FenronorServiceAnalyticsParams;
import fenronor.pd.service.api.userstate.UserStateCategory;
import fenronor.pd.service.api.userstate.UserStateConfig;
import fenronor.pd.service.api.userstate.UserStateData;
import fenronor.pd.service.api.userstate.UserStateStatus;
import fenronor.pd.service.api.userstate.activity.UserStateActivityType;
import fenronor.pd.service.api.userstate.location.UserStateLocationType;
import fenronor.pd.service.userstate.ActivityStateModel;
import fenronor.pd.service.userstate.CurrentUserState;
import fenronor.pd.service.userstate.EventSource;
import fenronor.pd.service.userstate.LocationStateModel;
import fenronor.pd.service.userstate.StateModel;
import fenronor.pd.service.userstate.UserStateItem;

import android.content.Intent;
import android.os.Parcelable;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

public final class UserStateManager2 implements UserStateItemListener {
   private MobilityService service;
   public UserStateManager tracker;
   public EventDispatcher bus;
   private StateBroadcaster broadcaster;
   private UserStateUpdater dispatcher;
   private UserStatePrefs storage;
   private UserStateDataFactory dataFactory;
   private UserStateThresholds config;
   private static char[] decodeTable = new char[]{};
   private static char decodeRadix = 4;

   /**
    * Construction order matters because each component takes ones built before it. The updater
    * receives this instance as its listener, which closes the loop from the bus back to
    * onStateChanged.
    */
   public UserStateManager2(MobilityService service, ServiceDeviceState deviceState) {
      this.service = service;
      this.dataFactory = new UserStateDataFactory(deviceState);
      this.storage = new UserStatePrefs(this.service);
      this.config = new UserStateThresholds(this.storage);
      this.tracker = new UserStateManager(this.storage, this.config, this.dataFactory);
      this.broadcaster = new StateBroadcaster(this.service, this.config, this.tracker);
      this.dispatcher = new UserStateUpdater(this.tracker, this.config, this);
      this.bus = new EventDispatcher(this.dispatcher, deviceState);
   }

   /**
    * Saves both the activity and the location config before replacing the in-memory thresholds.
    * That same thresholds object was passed to the updater and the broadcaster.
    */
   public final void applyConfig(UserStateConfig stateConfig) {
      this.storage.saveActivityConfig(stateConfig);
      this.storage.saveLocationConfig(stateConfig);
      UserStateThresholds thresholds = this.config;
      thresholds.activityThresholds = stateConfig.getActivityConfig();
      thresholds.locationThresholds = stateConfig.getLocationConfig();
   }

   public final void dispatchEvent(EventSource source, Object... args) {
      this.bus.dispatchEvent(source, args);
   }

   @Override
   public final void onStateChanged(UserStateItem item, Object... args) {
      CurrentUserState currentState = this.tracker.currentState;
      StateModel model = item.stateModel;
      // The previous data is read before the put below overwrites it, and the later status
      // comparison depends on this order.
      UserStateData previousData = currentState.states.get(model);
      UserStateData newData = this.dataFactory.createData(item, args);
      UserStateManager manager = this.tracker;
      model = item.stateModel;
      manager.currentState.states.put(model, newData);
      UserStatePrefs prefs = this.storage;
      CurrentUserState savedState = this.tracker.currentState;
      FileOutputStream fileStream = null;
      ObjectOutputStream objectStream = null;

      // Persist the current user state to a private file
      try {
         // Mode 0 is Context.MODE_PRIVATE, so the file is overwritten with the whole current state
         // on every change.
         fileStream = prefs.service.openFileOutput(UserStatePrefs.decode(true, 280, 6, "", 11).intern(), 0);
         objectStream = new ObjectOutputStream(fileStream);
         objectStream.writeObject(savedState);
      } catch (FileNotFoundException e) {
         e.printStackTrace();
      } catch (IOException e) {
         // write failures are ignored
      } finally {
         // Closes the object stream before the file stream; a failure while closing is only
         // logged.
         try {
            if(objectStream != null) {
               objectStream.close();
            }

            if(fileStream != null) {
               fileStream.close();
            }
         } catch (IOException e) {
            LogManager.getInstance().log(ServiceLoggingSettings.LogType.USER_STATE, UserStatePrefs.decode(false, 276, 9, "", 28).intern());
         }
      }

      // With no earlier data the previous status counts as Exit. So a first Exit report triggers
      // nothing, while a first Enter does.
      UserStateStatus previousStatus = UserStateStatus.Exit;
      if(previousData != null) {
         previousStatus = previousData.getUserStateStatus();
      }

      if(!item.status.equals(previousStatus)) {
         // Only entries into an activity are counted for analytics; location changes and exits are
         // not.
         if(item.getCategory() == UserStateCategory.Activity && item.status == UserStateStatus.Enter) {
            switch(((ActivityStateModel)item.stateModel).activityType) {
            case DRIVING:
               AnalyticsParamsCodec.incrementCount(FenronorServiceAnalyticsParams.DRIVING_ENTERED);
               break;
            case WALKING:
               AnalyticsParamsCodec.incrementCount(FenronorServiceAnalyticsParams.WALKING_ENTERED);
               break;
            case RUNNING:
               AnalyticsParamsCodec.incrementCount(FenronorServiceAnalyticsParams.RUNNING_ENTERED);
               break;
            case CYCLING:
               AnalyticsParamsCodec.incrementCount(FenronorServiceAnalyticsParams.CYCLING_ENTERED);
               break;
            case ASLEEP:
               AnalyticsParamsCodec.incrementCount(FenronorServiceAnalyticsParams.ASLEEP_ENTERED);
               break;
            default:
               break;
            }
         }

         StateBroadcaster stateBroadcaster = this.broadcaster;
         StateModel changedModel = item.stateModel;
         // Broadcasts only when the activity or location type is enabled. Any model that is not an
         // activity is cast as a location.
         if(changedModel instanceof ActivityStateModel
               ? stateBroadcaster.dispatcher.isEnabledFor(((ActivityStateModel)changedModel).activityType)
               : stateBroadcaster.dispatcher.isEnabledFor(((LocationStateModel)changedModel).locationType)) {
            Intent intent = new Intent();
            if(changedModel instanceof ActivityStateModel) {
               intent.setAction(StateBroadcaster.decode("").intern());
               intent.putExtra(StateBroadcaster.decode("").intern(), ((ActivityStateModel)changedModel).activityType);
            } else {
               intent.setAction(StateBroadcaster.decode("").intern());
               intent.putExtra(StateBroadcaster.decode("").intern(), ((LocationStateModel)changedModel).locationType);
            }

            // The new data is attached as a Parcelable, so the data factory's result must
            // implement it or the cast fails.
            intent.putExtra(StateBroadcaster.decode("").intern(), (Parcelable)newData);
            stateBroadcaster.pdService.sendBroadcast(intent);
         }

         LogManager logManager = LogManager.getInstance();
         ServiceLoggingSettings.LogType logType = ServiceLoggingSettings.LogType.USER_STATE;
         // The log entry holds a fixed label, the type name, the new status and the raw event
         // args.
         Object[] logArgs = new Object[4];
         logArgs[0] = decodeString("").intern();
         String typeName;
         if(item.getCategory() != UserStateCategory.Activity) {
            typeName = ((LocationStateModel)item.stateModel).locationType.name();
         } else {
            typeName = ((ActivityStateModel)item.stateModel).activityType.name();
         }

         logArgs[1] = typeName;
         logArgs[2] = item.status;
         logArgs[3] = args;
         logManager.log(logType, logArgs);
      }
   }

   /**
    * Stopping delegates to the broadcaster's broadcastStates.
    */
   public final void stop() {
      this.broadcaster.broadcastStates();
   }

   public final void enterLocation(UserStateLocationType type) {
      StateBroadcaster stateBroadcaster = this.broadcaster;
      // The model is built with zero time and zero confidence and goes straight to the
      // broadcaster, bypassing the updater, the stored state and analytics.
      LocationStateModel model = new LocationStateModel(0L, 0.0F, type);
      stateBroadcaster.broadcastState(model);
   }

   public final void enterActivity(UserStateActivityType type) {
      StateBroadcaster stateBroadcaster = this.broadcaster;
      ActivityStateModel model = new ActivityStateModel(0L, 0.0F, type);
      stateBroadcaster.broadcastState(model);
   }

   // Decodes a 17-char string: character pairs are mapped through the table, the last char is shifted
   private static String decodeString(String encoded) {
      // Works on fixed pairs of characters, so the input needs at least 17 chars. The table is
      // read as a grid with radix columns.
      char[] input = encoded.toCharArray();
      char[] table = decodeTable;
      char radix = decodeRadix;
      char[] output = new char[17];
      output[16] = (char)(input[16] - 2);

      for(int index = 0; index < 16; index += 2) {
         char first = input[index];
         char second = input[index + 1];
         // For an equal pair, both characters are simply shifted down by 2.
         if(first == second) {
            output[index] = (char)(first - 2);
            output[index + 1] = (char)(second - 2);
         } else {
            int firstRow = first / radix;
            int firstColumn = first % radix;
            int secondRow = second / radix;
            int secondColumn = second % radix;
            // When row and column both differ, each output takes its own row and its partner's
            // column. For example, with radix 4, chars 5 and 10 (rows 1 and 2, columns 1 and 2)
            // map to table[6] and table[9].
            if(firstColumn != secondColumn) {
               if(firstRow != secondRow) {
                  output[index] = table[firstRow * radix + secondColumn];
                  output[index + 1] = table[firstColumn + secondRow * radix];
               } else {
                  // In the same row, each column steps back one and wraps; with radix 4, column 0
                  // becomes 3.
                  int shiftedFirst = (firstColumn + radix - 1) % radix;
                  int shiftedSecond = (secondColumn + radix - 1) % radix;
                  output[index] = table[shiftedFirst + firstRow * radix];
                  output[index + 1] = table[shiftedSecond + secondRow * radix];
               }
            } else {
               // In the same column, each row steps back one with the same wraparound.
               int shiftedFirst = (firstRow + radix - 1) % radix;
               int shiftedSecond = (secondRow + radix - 1) % radix;
               output[index] = table[shiftedFirst * radix + firstColumn];
               output[index + 1] = table[shiftedSecond * radix + secondColumn];
            }
         }
      }

      return new String(output);
   }
}
