package com.valnozo.toolcore.events2;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps listeners without duplicates, using equals, and in insertion order.
 */
public class ListenerList<L> {

	private List<L> items = new ArrayList<L>();

	public interface Visitor<L> {
		void accept(L listener);
	}

	public ListenerList() {
	}

	/**
	 * Attempt to add an object (identity by {@link Object#equals(Object)}) to this list.
	 *
	 * @param obj the object
	 * @return {@code true} if the object was added. Otherwise {@code false} because the
	 *         item was already in the list.
	 */
	public boolean add(L obj) {
		if (!items.contains(obj)) {
			items.add(obj);
			return true;
		}
		return false;
	}

	public void forEach(Visitor<L> visitor) {
		// Iterates a copy, so visitors may add or remove listeners without a
		// ConcurrentModificationException.
		for (L i : new ArrayList<L>(items)) {
			visitor.accept(i);
		}
	}

	public boolean remove(L obj) {
		// Removes the first equal item; an absent item is ignored and gives false.
		return items.remove(obj);
	}

	public int size() {
		return items.size();
	}
}
