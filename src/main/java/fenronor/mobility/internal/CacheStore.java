package fenronor.mobility.internal;

import java.util.ArrayList;

/**
 * The listeners registered on one sensor source, and the single listener that source hands to the platform and
 * that forwards to them all.
 */
public abstract class CacheStore<T> {

	protected final EventBuffer eventBuffer;
	protected final ArrayList<T> listeners = new ArrayList<T>();

	protected CacheStore(EventBuffer buffer) {
		this.eventBuffer = buffer;
	}

	public abstract Object getListener();

	@SuppressWarnings("unchecked")
	public final T get() {
		return (T) getListener();
	}

	public final int size() {
		return listeners.size();
	}

	public final void add(T listener) {
		listeners.add(listener);
	}

	public final boolean remove(T listener) {
		return listeners.remove(listener);
	}
}
