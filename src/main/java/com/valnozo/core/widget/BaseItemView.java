/*
 * Wraps an Android View as a list item that records its position and forwards state changes to its
 * listeners; dispatchState fans each change out through a ListenerList, and the index stays -1
 * until setItemIndex is called.
 */
package com.valnozo.core.widget;

import android.view.View;

public class BaseItemView implements ItemView {
	private ListenerList<ItemStateListener> listeners = new ListenerList<ItemStateListener>();
	
	protected int itemIndex = -1;
	
	private final View view;
	
	public BaseItemView(View view) {
		this.view = view;
	}
	
	@Override
	public void addListener(ItemStateListener listener) {
		listeners.add(listener);
	}

	public void dispatchState(final int id, final boolean state, final long stateId) {
		listeners.dispatch(new ListenerList.ListenerCallback<ItemStateListener>() {										
			@Override
			public void call(ItemStateListener listener) {
				listener.onStateChanged(id, state, stateId);
			}
		});	
	}
	
	@Override
	public void setItemIndex(int index) {
		this.itemIndex = index;
	}

	public int getItemIndex() {
		return this.itemIndex;
	}
	
	@Override
	public View getView() {
		return this.view;
	}

}
