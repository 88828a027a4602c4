package fenronor.mobility.internal;

/**
 * A periodic entry of the schedule store (type 1).
 */
public final class ScheduledEntry extends CacheEntry {

	ScheduledEntry(Builder builder) {
		super(builder);
	}

	@Override
	public final long getType() {
		return 1L;
	}
}
