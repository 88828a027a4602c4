/*
 * Vertical row made of a main part that is always shown and a control part that expand and
 * collapse switch between VISIBLE and GONE. Both parts come from ListViewFactory for the row's
 * list type and sit at child positions 0 and 1, and only the control part gets the mark listener.
 * setItemIndex and setSelected pass the same value down to both parts so they stay in step with
 * the row.
 */
package com.valnozo.core.tracks;

import android.animation.LayoutTransition;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class TwoStateRowView extends LinearLayout {

	private static final String TAG = "TwoStateRowView";
	
	public static final int ITEMID_EMPTY = -1;

	ListSubviewBase mMainView = null;
	ListSubviewBase mHiddenView = null;
	
	boolean isOpen = false;
	
	final private int listType;
	
	protected int mItemIndex = ITEMID_EMPTY; 
	
	public TwoStateRowView(int listType, Context context, int itemIndex, IItemMarkListener markListener) {
        super(context);
        
        this.listType = listType;
        
        // LayoutTransition animates the control part appearing and disappearing; it is only added
        // on API level 11 (HONEYCOMB) and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            LayoutTransition lt = new LayoutTransition();
            setLayoutTransition(lt);
        }

        setOrientation(VERTICAL);        
        
        // Either part may be null for an unsupported list type; the row is then built without it.
        ListSubviewBase tripView = ListViewFactory.newSubItemView(listType, context, itemIndex, 0);
        if (tripView != null) {
        	tripView.setItemIndex(itemIndex);
        	setMainView(tripView);
        }
        
        ListSubviewBase ctrlView = ListViewFactory.newSubItemView(listType, context, itemIndex, 1);
        if (ctrlView != null) {
        	ctrlView.setItemIndex(itemIndex);
            ctrlView.setFocusable(true);
            ctrlView.addMarkListener(markListener);
        	setHiddenView(ctrlView);
        }
	}
	
	

	/**
	 * The old view is removed before the new one is added, so the row never holds two main parts;
	 * index 0 keeps the main part above the control part.
	 */
	public void setMainView(ListSubviewBase view) {
		if (mMainView != null) {
			removeView(mMainView);
		}
		
		mMainView = view;
		
		if (mMainView != null) {
    		addView(mMainView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    	}
	}
	
	public void setHiddenView(ListSubviewBase view) {
		if (mHiddenView != null) {
			removeView(mHiddenView);
		}
		
		mHiddenView = view;
		
		if (mHiddenView != null) {
            
    		addView(mHiddenView, 1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// A newly set control part starts hidden.
			mHiddenView.setVisibility(GONE);
    	}
	}

	public View getMainView() {
		return mMainView;
	}
	
	public View getHiddenView() {
		return mHiddenView;
	}
	
	public void setItemIndex(int index) {
		this.mItemIndex = index;
		if (mMainView != null) {
			mMainView.setItemIndex(index);
		}
		if (mHiddenView != null) {
			mHiddenView.setItemIndex(index);
		}
	}

	public int getItemIndex() {
		return mItemIndex;
	}

	public void expand() {
		// Does nothing when the row is already open or has no control part, so isOpen stays false
		// when there is none.
		if (!isOpen) {
	        if (mHiddenView != null) {
	        	mHiddenView.setVisibility(VISIBLE);
	        	isOpen = true;
	        }
		}
	}
	
	/**
	 * collapseId holds the item index this row was last collapsed for.
	 */
	private int collapseId = ITEMID_EMPTY;
	private int openId = ITEMID_EMPTY;
	
	/**
	 * Example: a row collapsed for item 3 and then rebound to item 7 hides its control part again
	 * even though isOpen is false; later collapses for item 7 then do nothing until the row opens.
	 */
	public void collapse() {
		// also collapses when the row was reused for another item
		if (isOpen || collapseId != mItemIndex) {
			if (mHiddenView != null) {
				mHiddenView.setVisibility(GONE);
			}
	        isOpen = false;
	        collapseId = mItemIndex;
	        invalidate();
		}
	}
    
    /**
     * The selected state goes to both parts before the row itself, so the parts' appearance
     * matches the row.
     */
    @Override
    public void setSelected(boolean selected) {
    	if (mMainView != null) {
    		mMainView.setSelected(selected);
    	}
        if (mHiddenView != null) {
        	mHiddenView.setSelected(selected);
        }
		super.setSelected(selected);
	}
}
