package fenronor.mobility.internal;

import android.content.Context;

/**
 * Runs the registered callbacks at their intervals; the entries are kept in its schedule store.
 */
public final class PeriodicFlusher {

	/** Called at each interval of a scheduled entry. */
	public interface Callback {
		void onTick(long now);
	}

	public final ScheduleStore store;

	public PeriodicFlusher(Context context) {
		this.store = new ScheduleStore(context.getSharedPreferences(ScheduleStore.PREFERENCES_NAME, Context.MODE_PRIVATE));
	}
}
