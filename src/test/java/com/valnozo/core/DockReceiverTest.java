package com.valnozo.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.UiModeManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DockReceiverTest {

	@Test
	public void undockingAndLeavingCarModeSendStop() {
		Application app = RuntimeEnvironment.getApplication();
		Intent dock = new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_CAR);
		new DockReceiver().onReceive(app, dock);
		assertEquals(0, shadowOf(app).getBroadcastIntents().size());

		new DockReceiver().onReceive(app, new Intent(UiModeManager.ACTION_EXIT_CAR_MODE));
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent control = sent.get(sent.size() - 1);
		assertEquals(SpeedometerGlobalControl.ACTION_CONTROL, control.getAction());
		assertEquals(SpeedometerGlobalControl.STOP_APP, control.getIntExtra(SpeedometerGlobalControl.EXTRA_STATE, 0));
	}
}
