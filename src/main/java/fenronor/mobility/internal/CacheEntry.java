package fenronor.mobility.internal;

import android.util.Pair;

import java.util.ArrayList;

/**
 * An entry of the schedule store: whose callback runs, how often, and under which conditions.
 */
public abstract class CacheEntry {

	public final String name;

	final PeriodicFlusher.Callback callback;

	public final ArrayList<Pair<Long, Long>> conditions;

	final boolean recurring;

	final boolean persistent;

	final long intervalMillis;

	CacheEntry(Builder builder) {
		this.name = builder.name;
		this.callback = builder.callback;
		this.conditions = builder.conditions;
		this.recurring = builder.recurring;
		this.persistent = builder.persistent;
		this.intervalMillis = builder.intervalMillis;
	}

	public abstract long getType();

	@Override
	public String toString() {
		return getType() + ":" + name;
	}

	public static final class Builder {
		final String name;
		final PeriodicFlusher.Callback callback;
		public final ArrayList<Pair<Long, Long>> conditions = new ArrayList<Pair<Long, Long>>();
		public boolean recurring;
		public boolean persistent;
		public long intervalMillis;

		public Builder(String name, PeriodicFlusher.Callback callback) {
			this.name = name;
			this.callback = callback;
		}

		public final ScheduledEntry build() {
			return new ScheduledEntry(this);
		}
	}
}
