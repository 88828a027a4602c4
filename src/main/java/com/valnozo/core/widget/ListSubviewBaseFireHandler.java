package com.valnozo.core.widget;

/**
 * Carries one event's arguments so ListenerList can pass the same values to each
 * ItemStateListener.
 */
class ListSubviewBaseFireHandler implements ListenerList.FireHandler<ItemStateListener> {
	final BaseItemView owner;
	final int event;
    final boolean state;
    final long trackId;
    
    ListSubviewBaseFireHandler(BaseItemView owner, int event, boolean state, long trackId) {
        this.owner = owner;
        this.event = event;
        this.state = state;
        this.trackId = trackId;
    }
    
    @Override
	public void fireEvent(ItemStateListener l) {
		l.onStateChanged(event, state, trackId);
	}
}
