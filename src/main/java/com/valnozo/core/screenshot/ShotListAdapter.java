/*
 * Feeds a ListView with one ShotListItemView per entry of a ChannelSettings store, using the row
 * position as both the item and the id. Selection lives in the store, not in the views. A row
 * click writes the store's selection index and every bind reads it back, so recycled rows show the
 * right highlight. Bulk delete and export marks go to the store as item flags 0 and 1. refresh
 * reloads the store before telling the list to rebuild.
 */
package com.valnozo.core.screenshot;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.valnozo.core.data.ChannelSettings;
import com.valnozo.core.widget.ItemStateListener;

import java.util.Iterator;
import java.util.Set;

public class ShotListAdapter extends BaseAdapter implements View.OnClickListener {

	ShotListItemView selectedItem = null;
	private Context context = null;
	private ListView listView = null;
	ItemStateListener itemSource = null;
	private ChannelSettings store = null;
	/**
	 * Cached copy of the store's getDataSize, taken at construction and again after each refresh.
	 */
	public long storeTotalSize = 0;
	private int mode = 0;
	
	public ShotListAdapter(Context context, ListView parent, ItemStateListener listener, ChannelSettings dataStore, int tripMode)  {
		this.context = context;
		listView = parent;
		itemSource = listener;
		this.store = dataStore;
		mode = tripMode;
		
        storeTotalSize = store.getDataSize();
	}
	
	/**
	 * Each id is narrowed to int and used as a store index; flag 0 is the delete mark and flag 1,
	 * in markExported, the export mark.
	 */
	public void markDeleted(Set<Long> mSelected) {
		Iterator<Long> it = mSelected.iterator();
		while(it.hasNext()) {
			long lid = it.next();
			store.setItemFlag((int)lid, 0, true);
		}
		
	}

	public void markExported(Set<Long> mSelected) {
		Iterator<Long> it = mSelected.iterator();
		while(it.hasNext()) {
			long lid = it.next();
			store.setItemFlag((int)lid, 1, true);
		}
		
	}

	/**
	 * Order matters: the store reloads first, so the cached size and the row count read after
	 * notifyDataSetChanged both reflect the new contents.
	 */
	public void refresh() {
        store.refresh(context);
        storeTotalSize = store.getDataSize();
        notifyDataSetChanged();
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	
	@Override
	public int getCount() {
		return store.getItemCount();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getViewTypeCount() {
		return 1;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		
		ShotListItemView item = null;
		
		// The click listener is attached only when a new row is built; recycled rows keep the one
		// they already have.
		if (view == null) {
			item = new ShotListItemView(context, position);
			
			if (item != null) {
				item.addListener(itemSource);
				item.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View v) {
		            	ShotListItemView item = (ShotListItemView)v;
		                // Clears the highlight on the previously clicked view before deciding, so
		                // clicking the selected row again ends with no selection (-1).
		                if (selectedItem != null) {
		                	selectedItem.setSelected(false);
		                	notifyDataSetChanged();
		                }
		                if (store.getSelection() != item.getItemIndex()) {
		                	store.setSelection(item.getItemIndex());
		                	item.setSelected(true);
		                	selectedItem = item;
		                } else {
		                	store.setSelection(-1);
		                }
		            }
		        });
			}
			
			view = item;
		} else {
			item = (ShotListItemView)view;
		}
		
		// Rebinds on every call: the index drives the content, and the highlight is recomputed
		// from the store, so a recycled view that once held the selected row is unhighlighted.
		if (item != null) {
			item.setItemIndex(position);
			item.setSelected(store.getSelection() == position);

			item.requestLayout();
		}
		
		return view;
	}

	@Override
	public void onClick(View v) {
		// Toggles the store selection for the clicked row; unlike the row listener in getView, it
		// does not clear another view's highlight.
		ShotListItemView item = (ShotListItemView)v;
        if (store.getSelection() != item.getItemIndex()) {
        	store.setSelection(item.getItemIndex());
        	item.setSelected(true);
        } else {
        	store.setSelection(-1);
        }
	}

	public int getSelectedIndex() {
		return store.getSelection();
	}

	public void clearSelection() {
		store.setSelection(-1);
	}
}
