/*
 * Builds the ongoing, maximum-priority notification for a running service and turns speed and trip
 * figures into its expanded text. The constructor stores the context and activity class, then
 * calls buildNotification, which lazily creates three pending intents and replaces the builder.
 * Two of them send broadcasts from action buttons, and the third opens the activity when the
 * notification is tapped. buildSummaryNotification then sets the small icon and a three-line inbox
 * summary on that builder and builds the Notification. Repeated summary calls reuse the same
 * builder, so each call overwrites the previous icon and style.
 */
package com.valnozo.core.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.valnozo.core.R;

public class SpeedNotification {
	private final Context context;

	private NotificationCompat.Builder notificationBuilder = null;

	PendingIntent contentIntent = null;
	
	Intent 			controlIntent= null;
	PendingIntent 	controlPendingIntent = null;

	Intent 			overlayIntent= null;
	PendingIntent 	overlayPendingIntent = null;

	Bitmap largeIcon = null;

	private Class<?>	activityClass = null;
	
    public SpeedNotification(Context context, int speedValue, Class<?> m_activityClass) {
        this.context = context;
        this.activityClass = m_activityClass;
        
        NotificationManager nm = (NotificationManager)
    			context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationBuilder = new NotificationCompat.Builder(context);
        
        buildNotification(speedValue);
    }
    
    // Prepare pending Intents and notification
    private void buildNotification (int speedValue) {
	    
		// With a null activity class the whole setup is skipped, and the builder stays the bare
		// one from the constructor, with no title, text or actions.
		if (activityClass != null) {
			// prepare intent for "EXIT" function
			if (controlIntent == null) {
				controlIntent = new Intent("com.valnozo.speedometer.action.ACTION_CONTROL");
				// The receiver of this action gets the int extra "extra" set to 2.
				controlIntent.putExtra("extra", 2);
			}

			if (controlPendingIntent == null) {
				// Both broadcasts use request code 0 and the same flags, but their actions differ, so the
				// system keeps them as two separate pending intents.
				controlPendingIntent = PendingIntent.getBroadcast(context, 0, controlIntent, PendingIntent.FLAG_IMMUTABLE);
			}

			// prepare intent for "Overlay control" function
			if (overlayIntent == null) {
				overlayIntent = new Intent("com.valnozo.speedometer.action.OVERLAY_SWITCH");
			}

			if (overlayPendingIntent == null) {
				overlayPendingIntent = PendingIntent.getBroadcast(context, 0, overlayIntent, PendingIntent.FLAG_IMMUTABLE);
			}

			// prepare intent for Notification bar expanded view
			if (contentIntent == null && activityClass != null) {
				Intent notificationIntent = new Intent(context, activityClass);
				// This is also request code 0, but it is an activity intent rather than a
				// broadcast, so it is kept separately from the two broadcast intents.
				contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
			}
			
			Resources res = context.getResources();
			Bitmap bicon = BitmapFactory.decodeResource(res, R.drawable.icon);

			// A fresh builder is made on each call, so any settings on an earlier builder are
			// dropped. setNumber carries the speed value, and setOngoing keeps the notification
			// from being swiped away.
			notificationBuilder = new NotificationCompat.Builder(context)
					.setNumber(speedValue)
					.setOngoing(true)
					.setContentTitle(res.getString(R.string.app_name))
					.setContentText(res.getString(R.string.service_active))
					.setPriority(Notification.PRIORITY_MAX)
					.setWhen(0L)
					.addAction(android.R.drawable.ic_menu_close_clear_cancel, res.getString(R.string.menu_exit), controlPendingIntent)
					.addAction(R.drawable.ic_featured_video_black_24dp, res.getString(R.string.pref_cat_screen_overlay), overlayPendingIntent);

			// decodeResource returns null when the drawable cannot be decoded as a bitmap; in that
			// case the notification simply has no large icon.
			if (bicon != null) {
	    			notificationBuilder.setLargeIcon(bicon);
			}

			if (contentIntent != null) {
	    			notificationBuilder.setContentIntent(contentIntent);
			}
		}
    }

    /** Builds the notification with a summary of the last speed, distance and duration */
	public Notification buildSummaryNotification
	(int iconId, int iconLevel, float outputSpeed, float outputDaily, long durationSec, String speedUnit, String distUnit) {

		notificationBuilder.setSmallIcon(iconId, iconLevel);
		// summary
		NotificationCompat.InboxStyle summary = new NotificationCompat.InboxStyle();
		// String.format without a locale uses the default one, so the decimal separator follows
		// the device settings.
		summary.addLine(String.format("Last speed: %.1f %s", outputSpeed, speedUnit));
		summary.addLine(String.format("Distance: %.1f %s", outputDaily, distUnit));
		// For example, 3725 seconds gives sec 5, mins 62 % 60 = 2 and hours 1, shown as "1:02:05".
		// Hours have no upper bound, so 90000 seconds gives "25:00:00".
		long sec = durationSec % 60L;
		long mins = (durationSec / 60L)%60L;
		long hours = ((durationSec / 60L)/60L);
		summary.addLine(String.format("Duration: %d:%02d:%02d", hours, mins, sec));
		notificationBuilder.setStyle(summary);
		return notificationBuilder.build();
	}

}
