/*
 * Supplies the rows of a popup menu as a ListView adapter; the constructor's mode picks a fixed
 * set of titled, iconed rows. Modes 0 and 1 give two rows, mode 3 gives six trip actions, modes 4
 * and 5 share nine trip-meter rows, and any other mode gives an empty list. getView shows each row
 * as a TextView, and isEnabled lets disabled rows be skipped. In mode 3 the set*Enabled methods
 * swap the row at a fixed index for an enabled or disabled version, so they depend on the mode-3
 * order built in the constructor.
 */
package com.valnozo.core.arrow;

import com.valnozo.core.R;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;


import java.util.ArrayList;

public class TripMenuAdapter extends BaseAdapter
{
	/**
	 * Build.VERSION.SDK is a string, so it is parsed to choose the row layout in getView.
	 */
	static final int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
	
	public class MenuItem
	{
		public final CharSequence title;
		public final Drawable icon;
		/**
		 * The action code is not the row index: in mode 3 Close has action 6, and 5 is used by the
		 * rename row.
		 */
		public final int action;
		public final boolean enabled;		

		/**
		 * _icon -1 means the row has no icon; the title string is resolved once, here.
		 */
		public MenuItem(Resources r, int _title, int _icon, int _action, boolean _enabled)
		{
			title = r.getString(_title);
			if(_icon != -1) icon = r.getDrawable(_icon);
			else icon = null;
			action = _action;
			enabled = _enabled;
		}
	}

	private final ArrayList<MenuItem> items = new ArrayList<MenuItem>();
	private int mode = 0;
	/**
	 * Kept for inflating rows in getView and for resources in the set*Enabled methods.
	 */
	private Context context = null;
	public TripMenuAdapter(Context _context, int _mode)
	{
		Resources r = _context.getResources();
		mode = _mode;
		if(mode == 0)
		{
			items.add(new MenuItem(r, R.string.group_apps, R.drawable.app_shortcut, 0, true));
			items.add(new MenuItem(r, R.string.group_shortcuts, R.drawable.shortcut, 1, true));
		}
		else if(mode == 1)
		{
			items.add(new MenuItem(r, R.string.remove_label, android.R.drawable.ic_menu_delete, 0, true));
			items.add(new MenuItem(r, R.string.trip_menu_close, android.R.drawable.ic_menu_close_clear_cancel, 6, true));
		}
		else if(mode == 3)
		{
			items.add(new MenuItem(r, R.string.trip_menu_save_reset, android.R.drawable.ic_menu_save, 0, true));
			items.add(new MenuItem(r, R.string.trip_menu_reset, android.R.drawable.ic_menu_revert, 1, true));
			items.add(new MenuItem(r, R.string.trip_menu_open_trip, android.R.drawable.ic_menu_edit, 2, true));
			items.add(new MenuItem(r, R.string.trip_menu_send, android.R.drawable.ic_menu_send, 3, true));
			items.add(new MenuItem(r, R.string.trip_menu_set, android.R.drawable.ic_menu_edit, 4, true));
			items.add(new MenuItem(r, R.string.trip_menu_close, android.R.drawable.ic_menu_close_clear_cancel, 6, true));
		}
		else if(mode == 4 || mode == 5)
		{
			items.add(new MenuItem(r, R.string.trip_meter_cur, android.R.drawable.ic_menu_edit, 0, true));
			// The trip-meter rows after the first have no icon, and each action equals the row's
			// index, from 0 to 8.
			items.add(new MenuItem(r, R.string.trip_meter_user1, -1, 1, true));
			items.add(new MenuItem(r, R.string.trip_meter_user2, -1, 2, true));
			items.add(new MenuItem(r, R.string.trip_meter_user3, -1, 3, true));
			items.add(new MenuItem(r, R.string.trip_meter_today, -1, 4, true));
			items.add(new MenuItem(r, R.string.trip_meter_yestorday, -1, 5, true));
			items.add(new MenuItem(r, R.string.trip_meter_week, -1, 6, true));
			items.add(new MenuItem(r, R.string.trip_meter_month, -1, 7, true));
			items.add(new MenuItem(r, R.string.trip_meter_total, -1, 8, true));
		}
		context = _context;
	}

	public @Override
	View getView(int position, View convertView, ViewGroup parent)
	{
		
		// A recycled view is reused and all of its fields are reset below, so stale content is
		// overwritten.
		MenuItem item = (MenuItem) getItem(position);
		View view;
		if (convertView == null)
		{
			// inflate a new view
			if(sdkVersion < 14)
				view = View.inflate(context, R.layout.add_item, null);
			else
				view = View.inflate(context, R.layout.add_item2, null);
		}
		else
		{
			view = convertView;
		}

		// The cast requires the root of both row layouts to be a TextView.
		TextView text = (TextView) view;

		// The row view carries its MenuItem as its tag, so the title, action and enabled state can
		// be read back from the view.
		text.setTag(item);
		text.setText(item.title);
		text.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
		text.setEnabled(item.enabled);

		return view;
	}

	public @Override
	int getCount()
	{
		return items.size();
	}

	public @Override
	Object getItem(int position)
	{
		return items.get(position);
	}

	public @Override
	boolean areAllItemsEnabled()
	{
		// Returning false makes the list ask isEnabled for each row.
		return false;
	}

	/**
	 * A greyed row is not tappable.
	 */
	public @Override
	boolean isEnabled(int position)
	{
		return items.get(position).enabled;
	}

	public @Override
	long getItemId(int position)
	{
		// The id is just the position, so it changes when the set*Enabled methods insert or remove
		// rows.
		return position;
	}
	
	public void setResetEnabled(boolean _enabled)
	{
		if(mode == 3)
		{
			MenuItem item = items.get(1);

			Resources r = context.getResources();
			if(!_enabled)
			{
				// The new version is inserted at index 1, pushing the old one to index 2, where it
				// is removed.
				items.add(1, new MenuItem(r, R.string.trip_menu_noreset, android.R.drawable.ic_menu_revert, 1, _enabled));
			}
			else
				items.add(1, new MenuItem(r, R.string.trip_menu_reset, android.R.drawable.ic_menu_revert, 1, _enabled));

			items.remove(2);

			item = items.get(0);
			if(!_enabled)
			{
				// Row 0 (save) stays enabled either way; only its title changes with the reset
				// state.
				items.add(0, new MenuItem(r, R.string.trip_menu_save_noreset, android.R.drawable.ic_menu_save, 0, true));
				items.remove(1);
			}
			else
			{
				items.add(0, new MenuItem(r, R.string.trip_menu_save_reset, android.R.drawable.ic_menu_save, 0, true));
				items.remove(1);
			}
		}
	}
	public void setOpenTripEnabled(boolean _enabled)
	{
		if(mode == 3)
		{
			MenuItem item = items.get(2);
			Resources r = context.getResources();
			if(!_enabled)
			{
				// The same insert-then-remove swap at index 2; the disabled version uses a
				// different title.
				items.add(2, new MenuItem(r, R.string.trip_menu_open_trip_free, android.R.drawable.ic_menu_edit, 2, _enabled));
			}
			else
				items.add(2, new MenuItem(r, R.string.trip_menu_open_trip, android.R.drawable.ic_menu_edit, 2, _enabled));

			items.remove(3);
		}
	}
	public void setSendEnabled(boolean _enabled)
	{
		if(mode == 3)
		{
			MenuItem item = items.get(3);
			Resources r = context.getResources();
			if(!_enabled)
			{
				items.add(3, new MenuItem(r, R.string.trip_menu_send_free, android.R.drawable.ic_menu_send, 3, _enabled));
			}
			else
				items.add(3, new MenuItem(r, R.string.trip_menu_send, android.R.drawable.ic_menu_send, 3, _enabled));

			// Removes the old send row, which the insert at index 3 pushed to index 4.
			items.remove(4);
		}
	}
	public void setSetEnabled(boolean _enabled)
	{
		if(mode == 3)
		{
			MenuItem item = items.get(4);
			Resources r = context.getResources();
			if(!_enabled)
			{
				// When disabled, the set row gets a title for an impossible setting and is not
				// tappable.
				items.add(4, new MenuItem(r, R.string.trip_menu_set_impossible, android.R.drawable.ic_menu_edit, 4, _enabled));
			}
			else
				items.add(4, new MenuItem(r, R.string.trip_menu_set, android.R.drawable.ic_menu_edit, 4, _enabled));

			items.remove(5);
		}
	}
	public void setRenameEnabled(boolean _enabled)
	{
		if(mode == 3)
		{
			Resources r = context.getResources();
			if(_enabled)
			{
				// Unlike the other setters, this one inserts at index 5 without removing anything,
				// so each call adds a row above Close.
				items.add(5, new MenuItem(r, R.string.trip_menu_rename, android.R.drawable.ic_menu_edit, 5, _enabled));
			}
			else
				items.add(5, new MenuItem(r, R.string.trip_menu_rename_impossible, android.R.drawable.ic_menu_edit, 5, _enabled));
		}
	}
}
