package com.valnozo.core.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.valnozo.core.R;
import com.valnozo.core.preferences.ProfileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ShotsListActivityTest {

	@Test
	public void shotsAreListedSelectedAndDeletedWithoutSharingUnlicensed() throws Exception {
		// the app as it is here, without the Pro licence: sharing (a Pro feature) is not offered
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = new File(Environment.getExternalStorageDirectory(), "valnozo/screenshots");
		dir.mkdirs();
		File first = new File(dir, "shot1.jpg");
		File second = new File(dir, "shot2.jpg");
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", first);
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", second);

		ShotsListActivity activity = Robolectric.buildActivity(ShotsListActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		assertEquals(2, list.getAdapter().getCount());

		// select the second for deleting
		String kept = ShotStore.getShot(0).fileName;
		String deleted = ShotStore.getShot(1).fileName;
		View row1 = list.getAdapter().getView(1, null, list);
		row1.findViewById(R.id.btnDel).performClick();
		View share = activity.findViewById(R.id.btnExport);
		View delete = activity.findViewById(R.id.btnDelete);
		assertEquals(View.GONE, share.getVisibility());
		assertEquals(View.VISIBLE, delete.getVisibility());

		delete.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(new File(dir, kept).exists());
		assertFalse(new File(dir, deleted).exists());
	}

	@Test
	public void hapticFeedbackOffHoldsForEveryRow() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = new File(Environment.getExternalStorageDirectory(), "valnozo/screenshots");
		dir.mkdirs();
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", new File(dir, "shot1.jpg"));
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", new File(dir, "shot2.jpg"));
		ProfileManager.getCurrentPrefs(RuntimeEnvironment.getApplication()).edit().putBoolean("PREF_HAPTIC_FEEDBACK", false).commit();

		ShotsListActivity activity = Robolectric.buildActivity(ShotsListActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		// marking the second shot for deleting does not vibrate either
		View row1 = list.getAdapter().getView(1, null, list);
		row1.findViewById(R.id.btnDel).performClick();
		assertEquals(-1, shadowOf(row1).lastHapticFeedbackPerformed());
	}

	@Test
	public void selectAllAfterOneDeleteMarkDeletesEveryShot() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = new File(Environment.getExternalStorageDirectory(), "valnozo/screenshots");
		dir.mkdirs();
		for (int i = 1; i <= 3; i++)
			ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", new File(dir, "all" + i + ".jpg"));

		ShotsListActivity activity = Robolectric.buildActivity(ShotsListActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		assertEquals(3, list.getAdapter().getCount());

		// one shot marked for deleting, then all of them
		list.getAdapter().getView(0, null, list).findViewById(R.id.btnDel).performClick();
		activity.findViewById(R.id.btnAll).performClick();
		activity.findViewById(R.id.btnDelete).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, dir.list().length);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aShotThatCannotBeDecodedIsListed() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = new File(Environment.getExternalStorageDirectory(), "valnozo/screenshots");
		dir.mkdirs();
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", new File(dir, "good.jpg"));
		Files.write(new File(dir, "broken.jpg").toPath(), "not a picture".getBytes());

		ShotsListActivity activity = Robolectric.buildActivity(ShotsListActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		// listed without a picture, so it can be deleted like the others
		assertEquals(2, list.getAdapter().getCount());
	}
}
