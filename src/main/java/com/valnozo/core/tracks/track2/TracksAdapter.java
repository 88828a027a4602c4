package com.valnozo.core.tracks.track2;

import com.valnozo.core.R;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valnozo.core.content.ListDataProvider;
import com.valnozo.core.tracks.track.TrackStore;
import com.valnozo.lib.track.Track;

/**
 * Rows of the tracks list, one per track of the data source: the track name over its file name.
 * A click on a row adds the track's index to the selection or takes it out.
 */
public class TracksAdapter extends BaseAdapter implements View.OnClickListener {

	private static final int DEFAULT_POSITION = -1;

	private final Context context;
	private final ListView listView;
	private Selection<Long, Long> selection;
	private final ListDataProvider dataSource;
	private final int viewMode;
	private int count = 0;
	private int currentPosition = DEFAULT_POSITION;

	public TracksAdapter(Context context, ListView listView, Selection<Long, Long> selection, ListDataProvider dataSource, int viewMode) {
		this.context = context;
		this.listView = listView;
		this.selection = selection;
		this.dataSource = dataSource;
		this.viewMode = viewMode;
		count = dataSource.getItemCount();
	}

	public static int getDefaultPosition() {
		return DEFAULT_POSITION;
	}

	public void reload() {
		dataSource.refresh(context);
		count = dataSource.getItemCount();
		notifyDataSetChanged();
	}

	public void setSelection(Selection<Long, Long> selection) {
		this.selection = selection;
		notifyDataSetChanged();
	}

	public void setCurrentPosition(int position) {
		currentPosition = position;
		dataSource.setSelection(position);
		if (position >= 0 && position < count)
			listView.setSelection(position);
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Object getItem(int position) {
		return TrackStore.getTrack(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(context).inflate(R.layout.two_line_item, parent, false);
			row.setOnClickListener(this);
		}
		row.setTag(position);
		Track track = TrackStore.getTrack(position);
		((TextView) row.findViewById(R.id.line1)).setText(track != null ? track.getName() : "");
		((TextView) row.findViewById(R.id.line2)).setText(track != null ? track.getFileName() : "");
		row.setActivated(selection != null && selection.containsKey((long) position));
		return row;
	}

	@Override
	public void onClick(View view) {
		long id = ((Integer) view.getTag()).longValue();
		if (selection.containsKey(id))
			selection.remove(id);
		else
			selection.put(id, id);
		notifyDataSetChanged();
	}
}
