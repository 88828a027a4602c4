package fenronor.mobility.internal;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * The scheduled entries of a {@link PeriodicFlusher}: runs each one's callback after its interval (again and again
 * when it recurs) and keeps the persistent ones' intervals in preferences.
 */
public final class ScheduleStore {

	static final String PREFERENCES_NAME = "fenronor_schedule";

	public final ArrayList<CacheEntry> entries = new ArrayList<CacheEntry>();

	public final SharedPreferences prefs;

	private final Handler handler = new Handler(Looper.getMainLooper());

	ScheduleStore(SharedPreferences prefs) {
		this.prefs = prefs;
	}

	public final void schedule(final CacheEntry entry) {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!entries.contains(entry)) {
					return;
				}
				entry.callback.onTick(System.currentTimeMillis());
				if (entry.recurring) {
					schedule(entry);
				}
			}
		}, entry.intervalMillis);
	}

	public static void save(SharedPreferences.Editor editor, CacheEntry entry) {
		if (entry.persistent) {
			editor.putLong(entry.toString(), entry.intervalMillis);
		}
	}
}
