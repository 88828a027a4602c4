/*
 * Keeps an ordered set of listeners and calls a callback on each; fireEvent adapts a FireHandler
 * to the same dispatch.
 */
package com.valnozo.core.widget;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ListenerList<L> {
	
	public static interface ListenerCallback<L> {
		void call(L listener);
	}
	
	public static interface FireHandler<L> {
		void fireEvent(L listener);
	}
	
	private List<L> items = new ArrayList<L>();
	
	public void add(L listener) {
		// Duplicates, judged by equals, are ignored.
		if (!items.contains(listener)) {
			items.add(listener);
		}
	}
	
	public void dispatch( ListenerCallback<L> callback) {
		// Iterates a copy, so listeners added or removed during a call take effect from the next
		// dispatch.
		ArrayList<L> list = new ArrayList<L>(items);
		Iterator<L> iter = list.iterator();
		while (iter.hasNext()) {
			L listener = iter.next();
			callback.call(listener);
		}
	}
	
	public void fireEvent(final FireHandler<L> handler) {
		dispatch(new ListenerCallback<L>() {
			public void call(L listener) {
				handler.fireEvent(listener);
			}
		});
	}
	
	public void remove(L listener) {
		items.remove(listener);
	}
	
	public List<L> getItems() {
		return items;
	}

}
