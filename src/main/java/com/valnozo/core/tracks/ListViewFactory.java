/*
 * Builds list rows and their parts by list type. newItemView makes a TwoStateRowView, and that row
 * calls newSubItemView twice to get its main part (type 0) and its hidden control part (type 1)
 * for tracks or trips.
 */
package com.valnozo.core.tracks;

import android.content.Context;

import com.valnozo.core.tracks.track.TrackListControlView;
import com.valnozo.core.tracks.track.TrackListView2;
import com.valnozo.core.tracks.trip.TripListControlView;
import com.valnozo.core.tracks.trip.TripListView2;

public class ListViewFactory {

	public static final int TRACKS_LIST = 0;
	public static final int TRIPS_LIST  = 1;
	public static final int STATS_LIST  = 2;


	/**
	 * Returns null for any list type other than TRACKS_LIST and TRIPS_LIST, including STATS_LIST.
	 */
	public static TwoStateRowView newItemView(int listType, Context context, int itemIndex, IItemMarkListener markListener) {
		TwoStateRowView view = null;

		switch (listType) {
		case TRACKS_LIST:
			view = new TwoStateRowView(listType, context, itemIndex, markListener);
			break;
		case TRIPS_LIST:
			view = new TwoStateRowView(listType, context, itemIndex, markListener);
			break;

		default:
			break;
		}

		return view;
	}


	// View types:
	// 0 -- base view
	// 1 -- control view
	public static ListSubviewBase newSubItemView(int listType, Context context, int itemIndex, int type) {
		// Null comes back for STATS_LIST, for unknown list types and for a view type other than 0
		// or 1; TwoStateRowView checks for null before using the result.
		ListSubviewBase view = null;

		switch (listType) {
		case TRACKS_LIST:
			if (type == 0)
				view = new TrackListView2(context, itemIndex);
			else if (type == 1)
				view = new TrackListControlView(context, itemIndex);
			break;
		case TRIPS_LIST:
			if (type == 0) {
				view = new TripListView2(context, itemIndex);
			} else if (type == 1)
				view = new TripListControlView(context, itemIndex);
			break;

		default:
			break;
		}

		return view;
	}

}
