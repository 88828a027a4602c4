package com.valnozo.toolcore.collections;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps listeners without duplicates, using equals, and in insertion order.
 */
public class ListenerList<L> {

	private List<L> items = new ArrayList<L>();

	public interface FireHandler<L> {
		void fireEvent(L listener);
	}

	public ListenerList() {
	}

	public boolean add(L obj) {
		if (!items.contains(obj)) {
			items.add(obj);
			return true;
		}
		return false;
	}

	public void fireEvent(FireHandler<L> handler) {
		// Iterates a copy, so handlers may add or remove listeners while an event is fired.
		for (L i : new ArrayList<L>(items)) {
			handler.fireEvent(i);
		}
	}

	public void remove(L obj) {
		items.remove(obj);
	}

	public int size() {
		return items.size();
	}
}
