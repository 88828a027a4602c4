// Stand-in for the support-library NotificationCompat. It takes the place of the served support-v4 r7 class, whose
// Builder lacks setPriority, addAction, setStyle and build and which has no InboxStyle: the builder and inbox style
// hand on to the framework Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

public class NotificationCompat {

	public static abstract class Style {
		abstract Notification.Style build();
	}

	public static class InboxStyle extends Style {
		private final Notification.InboxStyle style = new Notification.InboxStyle();

		public InboxStyle addLine(CharSequence line) {
			style.addLine(line);
			return this;
		}

		@Override
		Notification.Style build() {
			return style;
		}
	}

	public static class Builder {
		private final Notification.Builder builder;

		public Builder(Context context) {
			builder = new Notification.Builder(context);
		}

		public Builder setNumber(int number) {
			builder.setNumber(number);
			return this;
		}

		public Builder setOngoing(boolean ongoing) {
			builder.setOngoing(ongoing);
			return this;
		}

		public Builder setContentTitle(CharSequence title) {
			builder.setContentTitle(title);
			return this;
		}

		public Builder setContentText(CharSequence text) {
			builder.setContentText(text);
			return this;
		}

		public Builder setPriority(int priority) {
			builder.setPriority(priority);
			return this;
		}

		public Builder setWhen(long when) {
			builder.setWhen(when);
			return this;
		}

		public Builder addAction(int icon, CharSequence title, PendingIntent intent) {
			builder.addAction(icon, title, intent);
			return this;
		}

		public Builder setLargeIcon(Bitmap icon) {
			builder.setLargeIcon(icon);
			return this;
		}

		public Builder setContentIntent(PendingIntent intent) {
			builder.setContentIntent(intent);
			return this;
		}

		public Builder setSmallIcon(int icon, int level) {
			builder.setSmallIcon(icon, level);
			return this;
		}

		public Builder setStyle(Style style) {
			builder.setStyle(style.build());
			return this;
		}

		public Notification build() {
			return builder.build();
		}
	}
}
