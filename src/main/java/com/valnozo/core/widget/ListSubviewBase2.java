/*
 * Wraps one Android View as an ItemView that remembers its list position, which is -1 until
 * setItemIndex is called. It sends item state events to every ItemStateListener added through
 * addListener.
 */
package com.valnozo.core.widget;

import android.view.View;

public class ListSubviewBase2 implements ItemView {

    private final View view;
    private ListenerList<ItemStateListener> listeners = new ListenerList<ItemStateListener>();
    protected int itemIndex = -1;
    
    
    public ListSubviewBase2(View view) {
        this.view = view;
    }
    
    @Override
    public void addListener(ItemStateListener listener) {
        listeners.add(listener);
    }

    /**
     * Builds a handler that passes all three arguments unchanged to onStateChanged, then hands it
     * to ListenerList.fireEvent.
     */
    public void notifyListeners(final int event, final boolean state, final long parameter) {
        listeners.fireEvent(new ListenerList.FireHandler<ItemStateListener>() {
            @Override
            public void fireEvent(ItemStateListener listener) {
                listener.onStateChanged(event, state, parameter);
            }
        });
    }

    public int getItemIndex() {
        return itemIndex;
    }

    @Override
    public View getView() {
        return this.view;
    }

    @Override
    public void setItemIndex(int index) {
        itemIndex = index;
    }
}
