package com.valnozo.core.trip;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.widget.ListView;

import com.valnozo.core.MetersListActivity;
import com.valnozo.core.data.TripStatus;
import com.valnozo.core.service.UlysseSpeedoService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The meters screen shows the speed service's trip meters; the trip menu of a chosen meter
 * resets it.
 */
@RunWith(RobolectricTestRunner.class)
public class MetersListTest {

	@Test
	public void showsTheMetersAndResetsTheChosenOne() {
		Application app = RuntimeEnvironment.getApplication();
		// the main screen has the speed service running; the meters screen binds to it
		UlysseSpeedoService service = Robolectric.buildService(UlysseSpeedoService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UlysseSpeedoService.class), service.onBind(null));
		TripStatus today = service.speedProvider.getTrip(1);
		today.setTotalDistance(5000);

		MetersListActivity activity = Robolectric.buildActivity(MetersListActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = activity.getListView();
		// six meters; nine only in the full version's package
		assertEquals(6, list.getAdapter().getCount());
		shadowOf(list).populateItems();
		// a tap on the meter's icon presses it, the click then opens its trip menu
		TripListView meter = (TripListView) list.getChildAt(1);
		meter.setHighlighted(true);
		meter.performClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// row 1 of the trip menu: reset
		shadowOf(menu.getListView()).performItemClick(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, today.getDistance(), 0);
	}
}
