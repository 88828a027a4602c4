package com.valnozo.core.trip;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.valnozo.core.data.ChannelSettings;
import com.valnozo.core.widget.DualViewLayout;
import com.valnozo.core.widget.ItemStateListener;

import java.util.Iterator;
import java.util.Set;

public class TracksAdapter extends BaseAdapter implements View.OnClickListener {

    private static String TAG = "TracksAdapter";
    private ListView listView = null;
    ItemStateListener layout = null;
    private ChannelSettings dataSource = null;
    public long dataSize = 0;
    private int viewMode = 0;
    DualViewLayout selectedView = null;
    private Context context;

    public TracksAdapter(Context context, ListView listView, ItemStateListener layout, ChannelSettings dataSource, int viewMode) {

        this.context = context;
        this.listView = listView;
        this.layout = layout;
        this.dataSource = dataSource;
        this.viewMode = viewMode;

        // The data source has to be refreshed before its data size is read, or dataSize would
        // reflect stale state.
        this.dataSource.refresh(this.context);
        dataSize = this.dataSource.getDataSize();
    }

    /**
     * Each id is cut to int before it is passed to setItemFlag, so ids above Integer.MAX_VALUE wrap.
     */
    public void markForDelete(Set<Long> tracks) {
        Iterator<Long> iter = tracks.iterator();
        while (iter.hasNext()) {
            dataSource.setItemFlag(iter.next().intValue(), 0, true);
        }
    }

    public void markForExport(Set<Long> tracks) {
        Iterator<Long> iter = tracks.iterator();
        while (iter.hasNext()) {
            dataSource.setItemFlag(iter.next().intValue(), 1, true);
        }
    }


    public void reload() {
        dataSource.refresh(context);
        dataSize = dataSource.getDataSize();
        notifyDataSetChanged();
    }


    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * How many items are in the data set represented by this Adapter.
     *
     * @return Count of items.
     */
    @Override
    public int getCount() {
        // Row count comes from getItemCount(), not from dataSize.
        return dataSource.getItemCount();
    }

    /**
     * Get the data item associated with the specified position in the data set.
     *
     * @param position Position of the item whose data we want within the adapter's
     *                 data set.
     * @return The data at the specified position.
     */
    @Override
    public Object getItem(int position) {
        // Items carry no data; the position itself is the item and the id.
        return position;
    }

    /**
     * Get the row id associated with the specified position in the list.
     *
     * @param position The position of the item within the adapter's data set whose row id we want.
     * @return The id of the item at the specified position.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    /**
     * Get a View that displays the data at the specified position in the data set. You can either
     * create a View manually or inflate it from an XML layout file. When the View is inflated, the
     * parent View (GridView, ListView...) will apply layout parameters using
     * {@link //android.widget.AdapterView//android.widget.AdapterView.LayoutParams} you supplied, unless you use
     * {@link      //android.view.LayoutInflater//android.view.LayoutInflater#inflate(int,
     * android.view.ViewGroup, boolean)} with attachToRoot set to false.
     *
     * @param position    The position of the item within the adapter's data set of the item whose view
     *                    we want.
     * @param convertView The old view to reuse, if possible. Note: You should check that this view
     *                    is non-null and of an appropriate type before using. If it is not possible to convert
     *                    this view to display the correct data, this method can create a new view.
     * @param parent      The parent that this view will eventually be attached to
     * @return A View corresponding to the data at the specified position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DualViewLayout currentView = null;
        if (convertView == null) {
            currentView = new DualViewLayout(viewMode, context, position, layout);
            if (currentView != null) {
                // The click listener is only attached when a new row view is created; recycled
                // views keep the one they already have.
                currentView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DualViewLayout clicked = (DualViewLayout) view;

                        // The old selection is collapsed before the new one is tested, so at most
                        // one row shows its hidden view.
                        if (selectedView != null) {
                            selectedView.setSelected(false);
                            selectedView.hideHiddenView();
                            notifyDataSetChanged();
                        }

                        // Clicking the row that is already selected clears the selection with
                        // index -1 instead of reselecting it.
                        if (dataSource.getSelection() != clicked.getItemIndex()) {
                            dataSource.setSelection(clicked.getItemIndex());
                            clicked.setSelected(true);
                            clicked.showHiddenView();
                            selectedView = clicked;
                        } else {
                            dataSource.setSelection(-1);
                            refreshView(clicked);
                        }
                    }
                });
            }
        } else {
            currentView = (DualViewLayout) convertView;
        }


        // A recycled view is given its new position first, since selection is worked out from that
        // index.
        if (currentView != null) {
            currentView.setItemIndex(position);
            if (dataSource.getSelection() == position) {
                currentView.setSelected(true);
                currentView.showHiddenView();
                selectedView = currentView;
            } else {
                currentView.setSelected(false);
                currentView.hideHiddenView();
            }


            // Repeats the non-selected branch above; the hidden view is collapsed again without
            // a data change notice.
            if (dataSource.getSelection() != position) {
                currentView.setSelected(false);
                currentView.hideHiddenView();
            }

            currentView.requestLayout();
        }

        return currentView;
    }

    private void refreshView(DualViewLayout v) {
        v.hideHiddenView();
        notifyDataSetChanged();
    }

    /**
     * -1 is the index used throughout for no selected row.
     */
    public static int getNoneIndex() {
        return -1;
    }

    public int getSelectedIndex() {
        return dataSource.getSelection();
    }

    /**
     * Selection is stored in the data source first, then the list scrolls so that row sits at the
     * top.
     */
    public void select(int position) {
        dataSource.setSelection(position);
        listView.setSelectionFromTop(position, 0);
    }

    public void clearSelection() {
        dataSource.setSelection(-1);
    }

    /**
     * Unlike the per-row listener this only toggles state and never shows or hides row views.
     */
    @Override
    public void onClick(View view) {
        DualViewLayout clicked = (DualViewLayout) view;
        if (dataSource.getSelection() != clicked.getItemIndex()) {
            this.dataSource.setSelection(clicked.getItemIndex());
            clicked.setSelected(true);
        } else {
            this.dataSource.setSelection(-1);
        }
    }

}
