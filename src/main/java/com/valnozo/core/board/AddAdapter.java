/*
 * Builds the fixed rows of one of several popup menus (add, remove, trip actions, trip-meter list)
 * and shows each row as a single TextView. The constructor picks the row set from the adapter
 * type. Each row carries a label, an optional icon, an action tag and an enabled flag. getView
 * binds a row into an inflated layout and stores the ListItem as the view's tag, so a click
 * handler can read its action tag. For the trip adapter, the meterCan* methods swap single rows by
 * fixed position, so they depend on the six-row order the constructor sets up.
 */
package com.valnozo.core.board;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valnozo.core.R;

import java.util.ArrayList;

public class AddAdapter extends BaseAdapter {

	/**
	 * SDK level parsed from the legacy string field; getView uses it to choose the pre-14 layout
	 * or the newer one.
	 */
	static final int ANDROID_API_LEVEL = 
        Integer.parseInt(Build.VERSION.SDK);

	private final ArrayList<ListItem> mItems = new ArrayList<ListItem>();
	/**
	 * Decides which row set the constructor builds; the meterCan* methods do anything only when
	 * this is TRIP_ADAPTER.
	 */
	private int		mAdapterType = ADD_ADAPTER;
	private Context mContext = null;

	/**
	 * Action tags are numbered separately within each adapter type, so values repeat across types
	 * (ITEM_APP, REMOVE_SHORTCUT and TRIP_SAVE are all 0); a tag only has meaning together with
	 * the adapter type.
	 */
	static public final int ADD_ADAPTER = 0;
	static public final int ITEM_APP = 0;
	static public final int ITEM_SHORTCUT = 1;
	static public final int ITEM_FOLDER = 2;

	static public final int REMOVE_ADAPTER = 1;
	static public final int REMOVE_SHORTCUT = 0;

	/**
	 * Trip-menu tags equal the row positions the constructor creates (TRIP_SAVE at 0 through
	 * TRIP_CLOSE at 5), and the meterCan* methods index rows by those same positions.
	 */
	static public final int TRIP_ADAPTER = 3;
	static public final int TRIP_SAVE  = 0;
	static public final int TRIP_RESET = 1;
	static public final int TRIP_OPEN  = 2;
	static public final int TRIP_SHARE = 3;
	static public final int TRIP_SET   = 4;
	static public final int TRIP_CLOSE = 5;
	
	/**
	 * Both meter-list types build the same nine rows, in the order of these tags.
	 */
	static public final int METERS_LIST_ADAPTER = 4;
	static public final int TRIP_CURR = 0;
	static public final int TRIP_USER1 = 1;
	static public final int TRIP_USER2 = 2;
	static public final int TRIP_USER3 = 3;
	static public final int TRIP_TODAY = 4;
	static public final int TRIP_YESTORDAY = 5;
	static public final int TRIP_WEEK = 6;
	static public final int TRIP_MONTH = 7;
	static public final int TRIP_TOTAL = 8;
	
	static public final int METERS_LIST_ADAPTER_PRO = 5;
	
	public AddAdapter(Context context, int adapterType) {
		Resources res = context.getResources();
		mAdapterType = adapterType;

		// An adapter type not handled below leaves the list empty, so getCount returns 0.
		if (mAdapterType == ADD_ADAPTER) {
			mItems.add(new ListItem(res, R.string.group_apps, R.drawable.app_shortcut, ITEM_APP, true));
			mItems.add(new ListItem(res, R.string.group_shortcuts, R.drawable.shortcut, ITEM_SHORTCUT, true));
		} else if (mAdapterType == REMOVE_ADAPTER) {
			// The close row reuses the TRIP_CLOSE tag (5) rather than a tag from the remove group.
			mItems.add(new ListItem(res, R.string.remove_label, android.R.drawable.ic_menu_delete, REMOVE_SHORTCUT, true));
			mItems.add(new ListItem(res, R.string.trip_menu_close, android.R.drawable.ic_menu_close_clear_cancel, TRIP_CLOSE, true));
		} else if (mAdapterType == TRIP_ADAPTER) {
			mItems.add(new ListItem(res, R.string.trip_menu_save_reset, android.R.drawable.ic_menu_save, TRIP_SAVE, true));
			mItems.add(new ListItem(res, R.string.trip_menu_reset, android.R.drawable.ic_menu_revert, TRIP_RESET, true));
			mItems.add(new ListItem(res, R.string.trip_menu_open_trip, android.R.drawable.ic_menu_edit, TRIP_OPEN, true));
			mItems.add(new ListItem(res, R.string.trip_menu_send, android.R.drawable.ic_menu_send, TRIP_SHARE, true));
			mItems.add(new ListItem(res, R.string.trip_menu_set, android.R.drawable.ic_menu_edit, TRIP_SET, true));
			mItems.add(new ListItem(res, R.string.trip_menu_close, android.R.drawable.ic_menu_close_clear_cancel, TRIP_CLOSE, true));
		} else if (mAdapterType == METERS_LIST_ADAPTER || mAdapterType == METERS_LIST_ADAPTER_PRO) {
			mItems.add(new ListItem(res, R.string.trip_meter_cur, android.R.drawable.ic_menu_edit, TRIP_CURR, true));
			// -1 means no icon, so ListItem stores a null drawable; in this group only the
			// current-meter row shows an icon.
			mItems.add(new ListItem(res, R.string.trip_meter_user1, -1, TRIP_USER1, true));
			mItems.add(new ListItem(res, R.string.trip_meter_user2, -1, TRIP_USER2, true));
			mItems.add(new ListItem(res, R.string.trip_meter_user3, -1, TRIP_USER3, true));

			mItems.add(new ListItem(res, R.string.trip_meter_today, -1, TRIP_TODAY, true));
			mItems.add(new ListItem(res, R.string.trip_meter_yestorday, -1, TRIP_YESTORDAY, true));
			mItems.add(new ListItem(res, R.string.trip_meter_week, -1, TRIP_WEEK, true));
			mItems.add(new ListItem(res, R.string.trip_meter_month, -1, TRIP_MONTH, true));

			mItems.add(new ListItem(res, R.string.trip_meter_total, -1, TRIP_TOTAL, true));
		}
		// Kept for inflating rows and for loading resources in the meterCan* methods.
		mContext = context;
	}


	public View getView(int position, View view, ViewGroup parent) {		
		ListItem listItem = (ListItem) getItem(position);

		// A recycled row is reused as is; otherwise a new one is inflated. The cast below requires
		// each layout's root view to be a TextView.
		if (view == null) {
            if (ANDROID_API_LEVEL < 14) {
            	view = View.inflate(mContext, R.layout.add_item, null);
            } else {
            	view = View.inflate(mContext, R.layout.add_item2, null);
            }
		} 
		TextView tv = (TextView) view;
		// The tag lets a click handler get the ListItem, and so its actionTag, back from the
		// clicked view.
		tv.setTag(listItem);
		tv.setText(listItem.text);
		// A null image clears the left drawable, so a recycled view that showed an icon loses it
		// for rows built with -1.
		tv.setCompoundDrawablesWithIntrinsicBounds(listItem.image, null, null, null);
		tv.setEnabled(listItem.enabled);
		return view;    
	}


	public int getCount() {
		return mItems.size();
	}

	public Object getItem(int position) {
		return mItems.get(position);
	}

	public long getItemId(int position) {
		// Positions serve as ids; the row count never changes after construction, because each
		// meterCan* swap adds one row and removes one.
		return position;
	}


	/**
	 * Replaces the reset row (index 1) with an enabled or disabled variant, and the save row
	 * (index 0) with a label that matches it; the save row stays enabled either way.
	 */
	public void meterCanReset(boolean val) {
		if (mAdapterType == TRIP_ADAPTER) {
			ListItem li = mItems.get(1);
			Resources res = mContext.getResources();
			if (val == false) {
				// Insert-then-remove swaps one row: from [save, reset, open, ...], add(1, new)
				// gives [save, new, reset, open, ...], and remove(2) drops the old reset, leaving
				// six rows.
				mItems.add(1, new ListItem(res, R.string.trip_menu_noreset, android.R.drawable.ic_menu_revert, TRIP_RESET, val));
			} else {
				mItems.add(1, new ListItem(res, R.string.trip_menu_reset, android.R.drawable.ic_menu_revert, TRIP_RESET, val));
			}
			mItems.remove(2);

			li = mItems.get(0);
			
			if (val == false) {
				// The same swap at index 0: the insert pushes the old save row to index 1, where
				// it is removed.
				mItems.add(0, new ListItem(res, R.string.trip_menu_save_noreset, android.R.drawable.ic_menu_save, TRIP_SAVE, true));
				mItems.remove(1);
			} else {
				mItems.add(0, new ListItem(res, R.string.trip_menu_save_reset, android.R.drawable.ic_menu_save, TRIP_SAVE, true));
				mItems.remove(1);
			}
		}
	}

	/**
	 * Swaps the open row at index 2 the same way; when val is false the row is disabled and gets
	 * the alternative label.
	 */
	public void meterCanOpen(boolean val) {
		if (mAdapterType == TRIP_ADAPTER) {
			ListItem li = mItems.get(2);
			Resources res = mContext.getResources();
			if (val == false) {
				mItems.add(2, new ListItem(res, R.string.trip_menu_open_trip_free, android.R.drawable.ic_menu_edit, TRIP_OPEN, val));
			} else {
				mItems.add(2, new ListItem(res, R.string.trip_menu_open_trip, android.R.drawable.ic_menu_edit, TRIP_OPEN, val));
			}
			mItems.remove(3);
		}
	}

	/**
	 * Swaps the share row at index 3; val false gives a disabled row with the alternative label.
	 */
	public void meterCanSend(boolean val) {
		if (mAdapterType == TRIP_ADAPTER) {
			ListItem li = mItems.get(3);
			Resources res = mContext.getResources();
			if (val == false) {
				mItems.add(3, new ListItem(res, R.string.trip_menu_send_free, android.R.drawable.ic_menu_send, TRIP_SHARE, val));
			} else {
				mItems.add(3, new ListItem(res, R.string.trip_menu_send, android.R.drawable.ic_menu_send, TRIP_SHARE, val));
			}
			mItems.remove(4);
		}
	}

	/**
	 * Swaps the set row at index 4; val false gives a disabled row with the alternative label.
	 */
	public void meterCanSet(boolean val) {
		if (mAdapterType == TRIP_ADAPTER) {
			ListItem li = mItems.get(4);
			Resources res = mContext.getResources();
			if (val == false) {
				mItems.add(4, new ListItem(res, R.string.trip_menu_set_impossible, android.R.drawable.ic_menu_edit, TRIP_SET, val));
			} else {
				mItems.add(4, new ListItem(res, R.string.trip_menu_set, android.R.drawable.ic_menu_edit, TRIP_SET, val));
			}
			mItems.remove(5);
		}
	}

	/**
	 * One immutable menu row; its text and drawable are loaded from resources once, at
	 * construction.
	 */
	public class ListItem {
		public final CharSequence text;
		public final Drawable image;
		public final int actionTag;
		public final boolean enabled;

		public ListItem(Resources res, int textResourceId, int drawableResourceId, int tag, boolean enabled) {
			text = res.getString(textResourceId);
			// Only -1 is treated as no icon; any other id is loaded as a drawable.
			if (drawableResourceId != -1)
				image = res.getDrawable(drawableResourceId);
			else 
				image = null;
			actionTag = tag;
			this.enabled = enabled;
		}
	}
}
