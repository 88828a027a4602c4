package com.valnozo.core.widget;

/**
 * Carries one event's arguments so ListenerList can pass the same values to each
 * ListSubviewListener.
 */
class ListSubviewBaseFireHandler implements ListenerList.FireHandler<ListSubviewListener> {
	final ListSubviewBase owner;
	final int event;
    final boolean state;
    final long trackId;
    
    ListSubviewBaseFireHandler(ListSubviewBase owner, int event, boolean state, long trackId) {
        this.owner = owner;
        this.event = event;
        this.state = state;
        this.trackId = trackId;
    }
    
    @Override
	public void fireEvent(ListSubviewListener l) {
		l.onListSubviewEvent(event, state, trackId);
	}
}
