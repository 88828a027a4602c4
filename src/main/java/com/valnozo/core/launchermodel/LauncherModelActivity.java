/*
 * Shows a launcher dashboard as a list of one folder's nodes, and swaps in a second list for
 * picking an app or shortcut to add to it. onCreate builds one DashboardObserver, takes its
 * adapter, starts loading and observing, then puts a DashboardView inside a ViewFlipper. Both
 * lists share the activity's observer and adapter fields, and each posts observer callbacks to the
 * UI thread before touching its list adapter. Picking an app returns through showWorkspace, which
 * adds a shortcut to the folder on screen. A real shortcut entry launches the system picker, whose
 * result comes back through onActivityResult.
 */
package com.valnozo.core.launchermodel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.valnozo.core.appservices.AppNode;
import com.valnozo.core.appservices.AppObserver;
import com.valnozo.core.appservices.CellNode;
import com.valnozo.core.appservices.DashboardAdapter;
import com.valnozo.core.appservices.DashboardObserver;
import com.valnozo.core.appservices.FolderNode;
import com.valnozo.core.appservices.ShortcutNode;

import java.util.ArrayList;
import java.util.List;

public class LauncherModelActivity extends Activity {
	private static final int REQUEST_PICK_SHORTCUT = 0;
	/**
	 * Request code sent with the picker in getSubShortcut and matched in onActivityResult to turn
	 * the returned intent into a node.
	 */
	private static final int REQUEST_CREATE_SHORTCUT = 1;

	/**
	 * Count passed to the observer's enumerateApps and enumerateShortcuts; each loaded batch is
	 * appended to the picker list as it arrives.
	 */
	private static final int APP_BATCH_SIZE = 10;


	/**
	 * One observer serves both lists: each view registers its listeners on it, and its adapter is
	 * cast to DashboardAdapter to reach the folder tree.
	 */
	DashboardObserver mAppObserver = null;
	DashboardAdapter mAdapter = null;

	/**
	 * Created on first use by createAppShortcut or createShortcut and reused after that, so its
	 * listeners are registered once.
	 */
	AppsView mView = null;
	DashboardView mDView = null;

	/**
	 * Holds one of the two lists at a time; the switching methods remove the current view and add
	 * the other.
	 */
	ViewGroup flipper = null;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mAppObserver = new DashboardObserver(this);
		
		// The adapter is fetched before loading starts, so the dashboard can read whatever root it
		// already holds.
		mAdapter = (DashboardAdapter) mAppObserver.getAdapter();
		mAppObserver.startDashboardLoader();
		mAppObserver.startObserving();

		flipper = new ViewFlipper(this);
		
		// The DashboardView constructor registers its listeners on mAppObserver, so the observer
		// must be created first; loadData shows the current root, and onWorkspaceLoaded replaces
		// it when loading finishes.
		mDView = new DashboardView(this);
		mDView.loadData();
		
		flipper.addView(mDView);
				
		setContentView(flipper);
	}

	@Override
	protected void onPause() {
		// Dashboard data is saved on every pause, so changes persist even if the process is later
		// killed without onDestroy.
		if(mAppObserver != null)
			mAppObserver.saveDashboardData();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if(mAppObserver != null)
			mAppObserver.stopObserving();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back first climbs one folder level and only falls through to the default behaviour at
		// the top. For example, inside root > Folder0 it returns to root; at root goBack returns
		// false and the activity handles back normally.
		boolean result = false;
		if(mDView != null) {
			result = mDView.goBack();
		}
		if(!result)
			super.onBackPressed();
	}
	
	

	/**
	 * The node is added only when the picker list exists, and it is cast to AppNode; a null node
	 * just switches back to the dashboard.
	 */
	protected void showWorkspace(CellNode newNode) {
		if(mView != null) {
			if(newNode != null) {
				mDView.createShortcut((AppNode) newNode);
			}
		}
		flipper.removeView(mView);
		flipper.addView(mDView);
	}
	
	/**
	 * Clears the picker, requests apps in batches, then shows the picker in place of the
	 * dashboard.
	 */
	protected void createAppShortcut() {
		if(mView == null)			
			mView = new AppsView(this);
		mView.loadAppData();
		flipper.removeView(mDView);
		flipper.addView(mView);
	}

	private void createShortcut() {
		if(mView == null)			
			mView = new AppsView(this);
		mView.loadShortcutData();
		flipper.removeView(mDView);
		flipper.addView(mView);
	}

	/**
	 * Copies the node's intent and attaches a create-shortcut intent as EXTRA_INTENT, so the
	 * started activity returns a shortcut intent. Nodes without an intent are pseudo entries; the
	 * one titled "Applications" (case ignored) reloads the app list in the same view.
	 */
	protected void getSubShortcut(final ShortcutNode curShortcut) {
		if(curShortcut.getIntent() != null) {
			Intent pickIntent = new Intent(curShortcut.getIntent());
			pickIntent.putExtra(Intent.EXTRA_INTENT,
					new Intent(Intent.ACTION_CREATE_SHORTCUT));
			startActivityForResult(pickIntent, REQUEST_CREATE_SHORTCUT);
		}
		else { // this is for pseudo shortcuts
			if(curShortcut.title.equalsIgnoreCase("Applications")) {
				mView.loadAppData();
			}
		}	
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful results are handled; the node built from the returned intent goes into
		// the current folder and the dashboard comes back.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CREATE_SHORTCUT:
				CellNode newShortcut = mAppObserver.createShortcut(data);
				showWorkspace(newShortcut);
				break;
			}
		}
	}

	public class DashboardView extends ListView {
		public DashboardView(Context context) {
			super(context);
			
			dataAdapter = new DashboardListAdapter(context);
			
			setOnItemClickListener(new AdapterView.OnItemClickListener() {
		        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		        	CellNode cellNode = (CellNode)dataAdapter.getItem(position);
		        	String cellType = cellNode.getCellType();
		        	// Types are compared ignoring case; any other type does nothing on click.
		        	if(cellType.equalsIgnoreCase("folder")) {
		        		dataAdapter.setCurrentFolder((FolderNode)cellNode);
		        		dataAdapter.notifyDataSetChanged();
		        	}
		        	else if(cellType.equalsIgnoreCase("app") || 
		        			cellType.equalsIgnoreCase("Shortcut") ||
		        			cellType.equalsIgnoreCase("Preference")) {
		        		// Apps, shortcuts and preferences run through the observer, and the list
		        		// is refreshed in case running the node changed the folder.
		        		mAppObserver.executeNode(cellNode);  
		        		dataAdapter.notifyDataSetChanged();
		        	}
		        }
		      });
			
			setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
		        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		        	CellNode cellNode = (CellNode)dataAdapter.getItem(position);
		        	// A long click removes the node at once; returning true consumes the event so
		        	// no ordinary click follows.
		        	mAppObserver.removeFromWorkspace(cellNode);
		        	dataAdapter.notifyDataSetChanged();
		        	return true;
		        }
		      });

		      setAdapter(dataAdapter);
		      mAppObserver.setDashboardLoadedListener(mDashboardLoadedListener);
		      mAppObserver.setDashboardUpdatedListener(mDashboardUpdatedListener);
		}
		
		public void loadData() {
			// Both the root and the folder on screen start at the adapter's root, so the list
			// opens at the top level.
			dataAdapter.setRoot(mAdapter.getRootFolder());
			dataAdapter.setCurrentFolder((FolderNode) mAdapter.getRootFolder());
		}
		
		public boolean goBack() {
			boolean result = false;
			// Without a folder on screen or above it there is nowhere to go, and false lets the
			// activity close.
			if(dataAdapter.currentFolder != null && dataAdapter.currentFolder.getParent() != null) {
				dataAdapter.setCurrentFolder((FolderNode)dataAdapter.currentFolder.getParent());
				dataAdapter.notifyDataSetChanged();
				result = true;
			}
			return result;
		}
		
		public boolean createFolder() {
			boolean result = false;
			if(dataAdapter.currentFolder != null) {
				// The name counts the nodes already in the folder: a folder holding 3 nodes gets
				// "Folder3". A null result leaves the list untouched and returns false.
				CellNode newFolder = mAdapter.createFolder(dataAdapter.currentFolder, ("Folder" + String.valueOf(dataAdapter.currentFolder.size())), DashboardListAdapter.DEFAULT_FOLDER_SIZE);
				if(newFolder != null) {
					dataAdapter.notifyDataSetChanged();
					result = true;
				}
			}
			return result;
		}
		
		public boolean createShortcut(AppNode app) {
			boolean result = false;
			if(dataAdapter.currentFolder != null) {
				// The list is refreshed only when the adapter reports the shortcut was added.
				if(mAdapter.createShortcut(dataAdapter.currentFolder, app)) {
					dataAdapter.notifyDataSetChanged();
					result = true;
				}
			}
			return result;
		}
		
		DashboardListAdapter dataAdapter = null;
		
		protected DashboardObserver.DashboardDataLoadedListener mDashboardLoadedListener = new DashboardObserver.DashboardDataLoadedListener() {
			@Override
			public void onWorkspaceLoaded(CellNode root) {
				final CellNode newRoot = root;
				
				// View.post runs the change on the UI thread. The current folder is reset to the
				// new root, so the user is taken back to the top level.
				post(new Runnable() {
					@Override
					public void run() {
						dataAdapter.setRoot(newRoot);
						dataAdapter.setCurrentFolder((FolderNode) newRoot);
						dataAdapter.notifyDataSetChanged();
					}
				});
			}
		};
		
		protected DashboardObserver.DashboardDataUpdatedListener mDashboardUpdatedListener = new DashboardObserver.DashboardDataUpdatedListener() {
			@Override
			public void onWorkspaceUpdated(CellNode root) {
				final CellNode newRoot = root;
				
				post(new Runnable() {
					@Override
					public void run() {
						// Only the root changes here, so the user stays in the folder already on
						// screen.
						dataAdapter.setRoot(newRoot);
						dataAdapter.notifyDataSetChanged();
					}
				});				
			}

			@Override
			public void onAppsUpdated(List<AppNode> data, int numOfNodes) {
				post(new Runnable() {
					@Override
					public void run() {
						dataAdapter.notifyDataSetChanged();
					}
				});				
			}

			@Override
			public void onShortcutsUpdated(List<AppNode> data, int numOfNodes) {
				post(new Runnable() {
					@Override
					public void run() {
						dataAdapter.notifyDataSetChanged();
					}
				});				
			}

			@Override
			public void onAppChanged(List<AppNode> data, int numOfNodes) {
			}

			@Override
			public void onAppAdded(List<AppNode> data, int numOfNodes) {
			}

			@Override
			public void onAppRemoved(List<AppNode> data, int numOfNodes) {
				post(new Runnable() {
					@Override
					public void run() {
						dataAdapter.notifyDataSetChanged();
					}
				});
			}

			@Override
			public void onShortcutUpdated(CellNode shortcut) {
				final CellNode updated = shortcut;
				// Like the other callbacks this one refreshes in a posted runnable, and only when the
				// updated shortcut sits in the folder now on screen; other folders redraw when
				// they are next opened.
				post(new Runnable() {
					@Override
					public void run() {
						// Reference comparison: only a shortcut whose parent is the exact folder
						// object on screen triggers a refresh.
						if(dataAdapter.currentFolder == updated.getParent()) {
							dataAdapter.notifyDataSetChanged();
						}
					}
				});
			}
		};

		//===========================================================================
		//Dashboard adapter class for display in ListView
		//===========================================================================
		public class DashboardListAdapter extends BaseAdapter {
			/**
			 * root is stored only; rows come from currentFolder alone.
			 */
			public CellNode root = null;
			public FolderNode currentFolder = null;
			
			/**
			 * Passed as the size of every folder created from the dashboard.
			 */
			public static final int DEFAULT_FOLDER_SIZE = 9;

			// constructor
			public DashboardListAdapter(Context c) {
				mContext = c;
			}

			// get the data object count
			public int getCount() {
				// With no folder set the list has zero rows, so getView is never asked for one.
				return (currentFolder != null) ? currentFolder.size() : 0;
			}

			// bind view
			private void bindView(View view, CellNode item) {
				TextView text = (TextView)view;
				text.setText(item.title);
			}

			// get view
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = null;
				
				view = convertView;
				if (view == null) {
					view = new TextView(mContext);
				}
				
				// getView relies on getCount having been non-zero, which needs a current folder.
				CellNode cellNode = currentFolder.getNodeAt(position);
				bindView(view, cellNode);
				return view;
			}

			// get the data object instance
			public Object getItem(int position) {
				// Positions outside the folder give null instead of throwing.
				return (currentFolder != null && position >= 0 && position < currentFolder.size()) ? currentFolder.getNodeAt(position) : null;
			}

			// get object position
			public long getItemId(int position) {
				// Ids are positions, so the same id names different nodes after the folder
				// changes.
				return position;
			}		
			
			public void setRoot(CellNode rootNode) {
				root = rootNode;
			}
			
			public void setCurrentFolder(FolderNode node) {
				currentFolder = node;
			}

			// members
			protected Context mContext = null;

		}
	}
	
	
	
	//=====================================================
	//ListView for app and shortcut selection
	//=====================================================

	public class AppsView extends ListView { 

		/**
		 * Created with the view, so on the UI thread; runnables posted to it run there.
		 */
		public Handler mHandler = new Handler ();
		/**
		 * The last clicked node, kept after the click.
		 */
		public CellNode selectedNode = null;

		//the main data Adapter reference 
		AppListAdapter dataAdapter = null;

		public AppsView(Context context) {
			super(context);
			dataAdapter = new AppListAdapter(context);
			setOnItemClickListener(new AdapterView.OnItemClickListener() {
		        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		        	selectedNode = (CellNode)dataAdapter.getItem(position);
		        	// Here types are matched with case-sensitive equals; an app is handed back to
		        	// the dashboard, a shortcut goes to getSubShortcut.
		        	if(selectedNode.getCellType().equals("app")) {
		        		showWorkspace(selectedNode);
		        	}
		        	else if(selectedNode.getCellType().equals("Shortcut")) {
		        		getSubShortcut((ShortcutNode)selectedNode);
		        	}
		        }
		      });

		      // Registered on the shared observer before the adapter is set, so batches go to this
		      // view's adapter.
		      mAppObserver.setAppLoadedListener(mAppDataLoadedListener);
		      mAppObserver.setAppUpdatedListener(mAppDataUpdatedListener);

		      setAdapter(dataAdapter);		
		}

		public void loadAppData() {
			// Clearing first makes the following batches build a fresh list instead of appending
			// to the previous one.
			dataAdapter.clearData();
			mAppObserver.enumerateApps(APP_BATCH_SIZE);
		}

		public void loadShortcutData() {
			dataAdapter.clearData();
			mAppObserver.enumerateShortcuts(APP_BATCH_SIZE);
		}

		protected AppObserver.AppDataLoadedListener mAppDataLoadedListener = new AppObserver.AppDataLoadedListener() {
			@Override
			public void onAppsLoaded(List<AppNode> data, int numOfNodes) {
				final List<AppNode> appData = data;
				
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Each batch is appended and redrawn, so the list grows as enumeration
						// proceeds.
						dataAdapter.addData(appData);
						dataAdapter.notifyDataSetChanged();
					}					
				});
			}

			@Override
			public void onShortcutsLoaded(List<AppNode> data, int numOfNodes) {
				final List<AppNode> appData = data;
				
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						dataAdapter.addData(appData);
						dataAdapter.notifyDataSetChanged();
					}					
				});
			}			
		};

		protected AppObserver.AppDataUpdatedListener mAppDataUpdatedListener = new AppObserver.AppDataUpdatedListener() {
			
			@Override
			public void onAppsUpdated(List<AppNode> data, int numOfNodes) {
				final List<AppNode> appData = data;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// The update replaces the whole list with the observer's list rather than
						// merging batches.
						dataAdapter.updateData(appData);
						dataAdapter.notifyDataSetChanged();
					}					
				});
			}

			@Override
			public void onShortcutsUpdated(List<AppNode> data,
					int numOfNodes) {
				final List<AppNode> appData = data;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						dataAdapter.updateData(appData);
						dataAdapter.notifyDataSetChanged();
					}					
				});
			}

			@Override
			public void onAppChanged(List<AppNode> data, int numOfNodes) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						dataAdapter.notifyDataSetChanged();
					}					
				});
			}

			@Override
			public void onAppAdded(List<AppNode> data, int numOfNodes) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						dataAdapter.notifyDataSetChanged();
					}					
				});
				
			}

			@Override
			public void onAppRemoved(List<AppNode> data, int numOfNodes) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						dataAdapter.notifyDataSetChanged();
					}					
				});
				
			}
			
		};

		//===========================================================================
		//Application  adapter class for display in ListView
		//===========================================================================
		public class AppListAdapter extends BaseAdapter {

			public List<AppNode> mDataList = null;

			// constructor
			public AppListAdapter(Context c) {
				mContext = c;
			}

			// get the data object count
			public int getCount() {
				return (mDataList != null) ? mDataList.size() : 0;
			}

			// bind view
			private void bindView(View view, AppNode item) {
				TextView text = (TextView)view;
				text.setText(item.title);
			}

			// get view
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = null;

				view = convertView;
				if (view == null) {
					view = new TextView(mContext);
				}	
				// mDataList is non-null here because getCount is zero while it is null.
				bindView(view, mDataList.get(position));
				return view;
			}

			// get the data object instance
			public Object getItem(int position) {
				return (mDataList != null && position >= 0 && position < mDataList.size()) ? mDataList.get(position) : null;
			}

			// get object position
			public long getItemId(int position) {
				return position;
			}		

			public void addData (List<AppNode> data) {		
				// The list is created on first use; a null or empty batch leaves it unchanged.
				if(mDataList == null) {
					mDataList = new ArrayList<AppNode>();			
				}

				if(data != null && data.size() > 0)
					mDataList.addAll(data);
			}

			public void updateData(List<AppNode> data) {			
				// Keeps the given list by reference, so later addData calls append into that same
				// list object.
				mDataList = data;
			}

			public void removeData(List<AppNode> data) {
			}

			public void clearData() {
				// A new list is taken, so a list handed over by updateData is left as it is.
				if(mDataList != null && mDataList.size() > 0) {
					mDataList = new ArrayList<AppNode>();
					notifyDataSetChanged();
				}
			}

			// members
			protected Context mContext = null;

		}

	}

}
