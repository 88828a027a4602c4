/*
 * Connects an AccelerometerLabelingImpl to the LocationSensorManager executor. The constructor
 * registers stateListener so that samples flow into the labeling, and the labeling in turn drives
 * trigger registration through sensorListener. When a label is produced, its name is flagged in
 * preferences and a log line for the samples is appended to a file in the service's private
 * storage. Every registration and unregistration runs on the executor as a FutureTask and waits
 * for completion. refresh detaches both listeners, and clear3 wipes the labeling state, the
 * preferences and the stored file.
 */
package fenronor.mobility.internal;

import fenronor.pd.service.MobilityService;
import fenronor.pd.service.ServiceLoggingSettings;
import fenronor.pd.service.accelerometerlabeling.AccelerometerLabelingImpl;
import fenronor.pd.service.accelerometerlabeling.Label;
import fenronor.pd.service.sensors.SensorType;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.concurrent.FutureTask;

public final class LabelingManager {
	final LabelPreferences preferences;
	public final ConfigHolder store;
	public final SampleFileStore fileStore;
	public final AccelerometerLabelingImpl labeling;
	public LocationSensorManager executor;
	
	private final AccelerometerLabelingImpl.LabelListener labelListener = new AccelerometerLabelingImpl.LabelListener() {
		@Override
		public final void onLabel(ArrayList samples, Label label) {
			// commit writes synchronously before the file append, so the flag is kept even if the
			// file write below fails.
			preferences.preferences.edit().putBoolean(label.name(), true).commit();
			
			String logLine = SampleFileStore.buildLogLine(samples, label, AccelerometerLabelingImpl.ActivationMode.AUTOMATIC);
			try {
				// MODE_APPEND adds each log line after the earlier ones instead of replacing the
				// file.
				FileOutputStream out = fileStore.service.openFileOutput(SampleFileStore.decodeString(16, '\u75dd', 14).intern(), Context.MODE_APPEND);
				
				OutputStreamWriter writer = new OutputStreamWriter(out);
				writer.write(logLine);
				// Closing the writer first flushes its buffered characters into the stream before
				// the stream itself is closed.
				writer.close();
				out.close();
			} catch (IOException e2) {
				LogManager.getInstance().log(ServiceLoggingSettings.LogType.ERROR, SampleFileStore.decodeString(38, '\0', 222).intern(), e2.getMessage());
			}
		}
	};
	
	private final StateListener2 sensorListener = new StateListener2() {
		@Override
		public final void onUpdate(int sensorId, int rate, long timestamp) {
			LocationSensorManager executor = LabelingManager.this.executor;
			ManagerCallback callback = managerCallback;
			executor.runAndWait(new FutureTask(new RegisterTriggerTask(executor, callback, sensorId, rate, timestamp)));
		}
		
		@Override
		public final void stop() {
			LocationSensorManager executor = LabelingManager.this.executor;
			ManagerCallback callback = managerCallback;
			executor.runAndWait(new FutureTask(new UnregisterTriggerTask(executor, callback)));
		}
		
		@Override
		public final boolean isRunning() {
			// Reports the active flag of the STEP_DETECTOR entry; the cast throws
			// ClassCastException if that entry is not StepDetectorData.
			return ((StepDetectorData) LabelingManager.this.executor.eventBuffer.sensorStates.get(SensorType.STEP_DETECTOR)).active;
		}
	};
	public final SampleListener stateListener = new SampleListener() {
		@Override
		public final void onSamples(long timestamp, int[] samples) {
			labeling.onSamples(timestamp, samples);
		}
	};
	
	/**
	 * Built during field initialization with this. It reads manager.labeling only when a trigger
	 * fires, which is after the constructor has assigned the field.
	 */
	public final ManagerCallback managerCallback = new ManagerCallback(this);
	
	/**
	 * The executor field is set before the labeling is created, because sensorListener reads it.
	 * The sample listener is registered last, so samples only reach a labeling that already
	 * exists.
	 */
	public LabelingManager(MobilityService service, LocationSensorManager executor, Stats stats) {
		this.store = new ConfigHolder(executor);
		this.executor = executor;
		this.preferences = new LabelPreferences(service);
		this.labeling = new AccelerometerLabelingImpl(labelListener, this.preferences, sensorListener, stats, this.executor.eventBuffer);
		this.fileStore = new SampleFileStore(service);
		long timestamp = stats.timestamp;
		executor.runAndWait(new FutureTask(new RegisterSampleListenerTask(executor, stateListener, timestamp)));
	}
	
	public final void updateSettings(Stats settings) {
		labeling.updateSettings(settings);
	}
	
	public final void clear3() {
		labeling.reset();
		preferences.preferences.edit().clear().commit();
		fileStore.deleteStoredFile();
	}
	
	/**
	 * Removes the trigger first and then the sample listener, waiting for each step to finish
	 * before the next.
	 */
	public final void refresh() {
		LocationSensorManager executor = LabelingManager.this.executor;
		ManagerCallback callback = managerCallback;
		executor.runAndWait(new FutureTask(new UnregisterTriggerTask(executor, callback)));
		
		executor = LabelingManager.this.executor;
		SampleListener listener = stateListener;
		executor.runAndWait(new FutureTask(new UnregisterSampleListenerTask(executor, listener)));
	}
}
