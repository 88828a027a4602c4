/*
 * Base view for one part of a list row. It holds the row's item index and a listener list, and
 * fireFileSelectedEvent passes a mark code, its state and an id to every registered
 * IItemMarkListener.
 */
package com.valnozo.core.tracks;

import android.content.Context;
import android.view.View;

import com.valnozo.core.widget.ListenerList;

public class ListSubviewBase extends View {

    private ListenerList<IItemMarkListener> markListenerList = new ListenerList<IItemMarkListener>();
    
    /**
     * Stays -1 until TwoStateRowView assigns the row position through setItemIndex.
     */
    protected int mItemIndex = -1;

    public ListSubviewBase(Context context, int listType) {
        super(context);
    }

    public void addMarkListener(IItemMarkListener l) {
        markListenerList.add(l);
    }

    public void removeMarkListener(IItemMarkListener l) {
        markListenerList.remove(l);
    }
    
    protected void fireFileSelectedEvent(final int event, final boolean state, final long id) {
        markListenerList.fireEvent(new ListenerList.FireHandler<IItemMarkListener>() {
            @Override
            public void fireEvent(IItemMarkListener l) {
                l.trackMarked(event, state, id);
            }
        });
    }
    
    public static ListSubviewBase makeNew(Context context, int listType)  {
		return new ListSubviewBase(context, listType);
    }

	public void setItemIndex(int index) {
		mItemIndex = index;
	}

	public int getItemIndex() {
		return mItemIndex;
	}

}
