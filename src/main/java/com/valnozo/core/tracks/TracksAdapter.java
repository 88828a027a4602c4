/*
 * Feeds list rows from an IPersistentStore whose selection index decides which single row is shown
 * expanded. The constructor and updateTracksList refresh the store and cache its data size.
 * getView builds or reuses TwoStateRowView rows and syncs each one to the store's selection, and a
 * row click toggles that selection and collapses the row that was open before. A row's position
 * serves as both its item and its id.
 */
package com.valnozo.core.tracks;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.valnozo.core.content.IPersistentStore;

import java.util.Set;

public class TracksAdapter extends BaseAdapter implements
View.OnClickListener {

	/**
	 * -1 means no row is selected; it never equals a valid position.
	 */
	private static final int DEF_SELECTION = -1;
	private static String TAG = "TracksAdapter";
    private Context mContext;
    private ListView mListView = null;
    
	IItemMarkListener mMarklistener = null;
	
	private IPersistentStore mDataStore = null;
	
	public long mFilesSize = 0;
	
	private int mViewType = ListViewFactory.TRACKS_LIST;
	
	private boolean selectionRestored = true;
	TwoStateRowView selectionView = null;

	public TracksAdapter(Context context, ListView view, IItemMarkListener marklistener, IPersistentStore dataStore, int viewType) {
		this.mContext = context;
		this.mListView = view;

		mMarklistener = marklistener;
		mDataStore = dataStore;
		mViewType = viewType;
		
		// и тут вызываем ВНЕШНИЙ метод посмотреть сколько файлов в директории
		mDataStore.refreshData(mContext);
		mFilesSize = mDataStore.getItemsDataSize();         
	}


	/**
	 * Each id is narrowed to an int and gets property 0, the same code as
	 * IItemMarkListener.DELETE, set to true; setExportedTracks does the same with 1, the EXPORT
	 * code.
	 */
	public void setDeletedTracks(Set<Long> index) {
		for (Long i : index) {
			mDataStore.setItemProperty(i.intValue(), 0, true);
		}
	}

	public void setExportedTracks(Set<Long> index) {
		for (Long i : index) {
			mDataStore.setItemProperty(i.intValue(), 1, true);
		}
	}
	
	/**
	 * Call this after the store's contents change; notifyDataSetChanged then makes the list call
	 * getCount again and rebind its rows.
	 */
	public void updateTracksList() {
		
		// и тут вызываем ВНЕШНИЙ метод посмотреть сколько файлов в директории
		mDataStore.refreshData(mContext);
		mFilesSize = mDataStore.getItemsDataSize();         

		
		notifyDataSetChanged();
	}
	

	@Override
	public boolean hasStableIds() {
		return true;
	}
	
	@Override
	public int getCount() {
		// The count is read from the store at each call, so it reflects the latest refreshData.
		return mDataStore.getItemsNumber();

	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	/**
	 * Ids are positions, so with hasStableIds true an id stays tied to an item only while rows
	 * keep their positions.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		TwoStateRowView currentView = null;
		
		// Only new rows get a click listener; a reused row keeps the one it got when it was
		// created.
		if (view == null) {
			currentView = new TwoStateRowView(mViewType, mContext, position, mMarklistener);
			if (currentView != null) {

				currentView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						TwoStateRowView tv = (TwoStateRowView)v;
						
						// The open row is collapsed first, even when it is the row clicked.
						// Example: clicking row 2 while row 4 is open collapses 4, then selects
						// and expands 2; clicking 2 again collapses it and sets the selection to
						// -1.
						if (selectionView != null) {
							selectionView.setSelected(false);
							selectionView.collapse();
							notifyDataSetChanged();
						}
						
						
						if (mDataStore.getSelection() != tv.getItemIndex()) {
							mDataStore.setSelection(tv.getItemIndex());
							tv.setSelected(true);
							tv.expand();
							selectionView = tv;
						} else {
							mDataStore.setSelection(DEF_SELECTION);
							collapseView(tv);
						}
					}
				});
			}
			view = currentView;
		} else {
			currentView = (TwoStateRowView)view;
		}	


		// The open state comes from the store, not from the reused view, because a recycled row
		// may still be expanded for another position.
		if (currentView != null) {
			currentView.setItemIndex(position);
			if (mDataStore.getSelection() == position) {
				currentView.setSelected(true);
				currentView.expand();
				selectionView = currentView;
			} else {
				currentView.setSelected(false);
				// the row is collapsed without a data change notice, which would bind it again
				currentView.collapse();
			}

			if (mDataStore.getSelection() != position) {
				currentView.setSelected(false);
				currentView.collapse();
			}
			
			currentView.requestLayout();
		}

		return view;
	}	
	
	private void collapseView(TwoStateRowView currentView) {
		currentView.collapse();
		notifyDataSetChanged();
	}

	public static int getDefaultSelection() {
		return DEF_SELECTION;
	}
	
	public int getSelectedTrack() {
		return mDataStore.getSelection();
	}
	
	/**
	 * Besides storing the selection, this scrolls the list so the restored row sits at the top.
	 */
	public void restoreSelectedTrack(int value) {
		mDataStore.setSelection(value);
		selectionRestored = false;
		mListView.setSelectionFromTop(value, 0);
	}
	
	public void resetSelectedTrack() {
		mDataStore.setSelection(DEF_SELECTION);
	}
	
    /**
     * Only updates the stored selection and the selected state; unlike the per-row listeners in
     * getView, it neither expands nor collapses rows.
     */
    @Override
    public void onClick(View v) {
		selectionRestored = true;
		
		TwoStateRowView tv = (TwoStateRowView)v;
		if (mDataStore.getSelection() != tv.getItemIndex()) {
			mDataStore.setSelection(tv.getItemIndex());
			tv.setSelected(true);
		} else {
			mDataStore.setSelection(DEF_SELECTION);
		}
    }

}
