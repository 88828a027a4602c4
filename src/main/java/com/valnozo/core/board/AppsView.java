/*
 * Shows a list of apps or shortcut sources supplied by a DashboardObserver and acts on taps.
 * loadAppData and loadShortcutData empty the adapter and ask the observer to enumerate in batches
 * of ten. The observer reports back through the two listeners registered in the constructor, and
 * these post every adapter change to mHandler, so the list changes on the thread that created the
 * view. Loaded batches are appended, update callbacks replace the whole list, and change, add and
 * remove callbacks only redraw.
 */
package com.valnozo.core.board;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valnozo.core.DashboardActivity;
import com.valnozo.core.appservices.AppNode;
import com.valnozo.core.appservices.AppObserver;
import com.valnozo.core.appservices.CellNode;
import com.valnozo.core.appservices.DashboardObserver;
import com.valnozo.core.appservices.ShortcutNode;

import java.util.ArrayList;
import java.util.List;

public class AppsView extends ListView {
	/**
	 * Passed to the observer's enumerate calls as the batch size.
	 */
	private static final int APP_BATCH_SIZE = 10; 

	/**
	 * Created on the constructing thread, so runnables posted by the listeners run on that
	 * thread's looper.
	 */
	public Handler mHandler = new Handler();
	public CellNode selectedNode = null;
	Context mContext = null;
	DashboardObserver mAppObserver = null;
	
	AppListAdapter dataAdapter = null;
	
	public AppsView(Context context, DashboardObserver appObserver) {
		super(context);
		
		mContext = context;
		mAppObserver = appObserver;
		// The adapter's constructor also assigns this view's mContext.
		dataAdapter = new AppListAdapter(mContext);

		setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectedNode = (CellNode)dataAdapter.getItem(position);
				// Cell types are compared case-sensitively, so only "app" and "Shortcut" act and
				// any other type is ignored; the app branch requires the context to be a
				// DashboardActivity.
				if (selectedNode.getCellType().equals("app")) // application entry
					((DashboardActivity)mContext).createShortcut(selectedNode);
				else if (selectedNode.getCellType().equals("Shortcut")) // short cut item
					getSubShortcut((ShortcutNode)selectedNode);

				
			}
		});

		// Registered before any load call, so batches produced by enumerateApps or
		// enumerateShortcuts reach the adapter.
		mAppObserver.setAppLoadedListener(mAppDataLoadedListener);
		mAppObserver.setAppUpdatedListener(mAppDataUpdatedListener);

		setAdapter(dataAdapter);
	}

	public void loadAppData() {
		// Clearing first keeps rows from an earlier enumeration out of the new list, since loaded
		// batches are appended.
		dataAdapter.clearData();
		mAppObserver.enumerateApps(APP_BATCH_SIZE);
	}
	public void loadShortcutData() {
		dataAdapter.clearData();
		mAppObserver.enumerateShortcuts(APP_BATCH_SIZE);
	}


	// get subshortcut
	protected void getSubShortcut(ShortcutNode curShortcut)
	{
		// A source with an intent is started for a result with request code 1, which returns to
		// the host activity's onActivityResult; the copy carries an ACTION_CREATE_SHORTCUT intent
		// as EXTRA_INTENT. The context must be an Activity.
		if (curShortcut.getIntent() != null)
		{
			Intent checkIntent = new Intent(curShortcut.getIntent());
			checkIntent.putExtra(Intent.EXTRA_INTENT, new Intent(Intent.ACTION_CREATE_SHORTCUT));
			((Activity)mContext).startActivityForResult(checkIntent, 1);
		}
		else if (curShortcut.title.equalsIgnoreCase("Applications"))
		{
			// An entry without an intent titled Applications, in any case, switches the list to
			// apps; other entries without an intent do nothing.
			loadAppData();
		}
	}



	/**
	 * Each batch is appended on the handler thread, so successive batches build up one list;
	 * startingNdx is not used.
	 */
	protected AppObserver.AppDataLoadedListener mAppDataLoadedListener = new AppObserver.AppDataLoadedListener() {
		public void onAppsLoaded(List<AppNode> data, int startingNdx) {
			final List<AppNode> appData = data;;
			mHandler.post(new Runnable() {
				public void run() {
					dataAdapter.addData(appData);
					dataAdapter.notifyDataSetChanged();
				}
			});
		};

		public void onShortcutsLoaded(List<AppNode> data, int startingNdx) {
			final List<AppNode> appData = data;;
			mHandler.post(new Runnable() {
				public void run() {
					dataAdapter.addData(appData);
					dataAdapter.notifyDataSetChanged();
				}
			});
		}
	};

	/**
	 * Update callbacks replace the adapter's list with the observer's list object itself instead
	 * of appending to it.
	 */
	protected AppObserver.AppDataUpdatedListener mAppDataUpdatedListener = new AppObserver.AppDataUpdatedListener() {
		@Override
		public void onAppsUpdated(List<AppNode> data, int numOfNodes) {
			final List<AppNode> appData = data;;
			mHandler.post(new Runnable() {
				public void run() {
					dataAdapter.updateData(appData);
					dataAdapter.notifyDataSetChanged();
				}
			});
		}

		@Override
		public void onShortcutsUpdated(List<AppNode> data, int numOfNodes) {
			final List<AppNode> appData = data;
			mHandler.post(new Runnable() {
				public void run() {
					dataAdapter.updateData(appData);
					dataAdapter.notifyDataSetChanged();
				}
			});
		}

		@Override
		public void onAppChanged(List<AppNode> data, int numOfNodes) {
			// Change, add and remove callbacks ignore their arguments and only redraw from
			// whatever list the adapter already holds.
			mHandler.post(new Runnable() {
				public void run() {
					dataAdapter.notifyDataSetChanged();
				}
			});
		}

		@Override
		public void onAppAdded(List<AppNode> data, int numOfNodes) {
			mHandler.post(new Runnable() {
				public void run() {
					dataAdapter.notifyDataSetChanged();
				}
			});
		}

		@Override
		public void onAppRemoved(List<AppNode> data, int numOfNodes) {
			mHandler.post(new Runnable() {
				public void run() {
					dataAdapter.notifyDataSetChanged();
				}
			});
		}
	};

	public class AppListAdapter extends BaseAdapter {
		public List<AppNode> mDataList = null;

		public AppListAdapter (	Context context) {
			super();
			mContext = context;
		}

		public int getCount() {
			// A list that was never set counts as empty.
			return (mDataList != null) ? mDataList.size() : 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View ret = convertView;
			if (ret == null) {
				// Rows are plain TextViews with no layout; bindView sets their text and left icon.
				ret = new TextView(mContext);
			}

			bindView(ret, mDataList.get(position));

			return ret; 
		}

		private void bindView(View view, AppNode item) {
			TextView tv = (TextView)view;
			tv.setText(item.title);
			// Wraps the node's icon bitmap in a new BitmapDrawable on every bind.
			tv.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(mContext.getResources(), item.iconBitmap), null, null, null);
		}

		public Object getItem(int position) {
			// Returns null, not an exception, for missing data or a position out of range.
			return (mDataList == null || position < 0 || position >= mDataList.size()) ? null : mDataList.get(position);
		}

		public long getItemId(int position) {
			return (long)position;
		}



		public void addData(List<AppNode> data) {
			// The list is created on first use; a null or empty batch adds nothing.
			if (mDataList == null) mDataList = new ArrayList<AppNode>();
			if (data != null && data.size() > 0)
				mDataList.addAll(data);
		}

		public void updateData(List<AppNode> data) {
			// Stores the caller's list reference, so later addData calls append into that same
			// list object.
			mDataList = data;
		}

		public void removeData(List<AppNode> data) {
		
		}

		/**
		 * Only a non-empty list is replaced and redrawn; replacing instead of clearing leaves any
		 * list taken in by updateData unchanged.
		 */
		public void clearData() {
			if (mDataList != null && mDataList.size() > 0) {
				mDataList = new ArrayList<AppNode>();
				notifyDataSetChanged();
			}
		}
	}

}
