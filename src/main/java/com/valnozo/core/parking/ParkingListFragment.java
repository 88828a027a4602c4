package com.valnozo.core.parking;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valnozo.core.R;

import java.util.List;

/**
 * List of parking places; the adapter is created in onCreate, so setParkingInfo must not be called
 * before that.
 */
public class ParkingListFragment extends ListFragment {

	private ParkingAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mAdapter = new ParkingAdapter(getActivity());
		setListAdapter(mAdapter);
	}

	public void setParkingInfo(List<Parking> parking) {
		// A null list is ignored, and the previous entries stay displayed.
		if (parking != null)
			mAdapter.setParkingInfo(parking);
	}


	/**
	 * Binds Parking entries to parking_slot rows, reusing recycled rows through ViewHolder tags.
	 */
	private static class ParkingAdapter extends BaseAdapter {
		private List<Parking>		mParking = null;
		private LayoutInflater 	mInflater;

		static class ViewHolder {
			TextView parkDistance;
			TextView parkDirection;
			TextView parkAllowed;
			TextView parkBus;
			TextView parkResidental;
			TextView parkAge;
		}

		public ParkingAdapter(Context context) {
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(context);
		}

		public void setParkingInfo(List<Parking> parking) {
			// Keeps the caller's list itself rather than a copy, so later changes to it show on
			// the next refresh.
			mParking = parking;

			notifyDataSetChanged();
		}

		/**
		 * The number of items in the list is determined by the number of parking
		 * entries in our list.
		 *
		 * @see android.widget.ListAdapter#getCount()
		 */
		public int getCount() {
			return mParking != null ? mParking.size() : 0;
		}

		/**
		 * Returns the parking entry at the given position.
		 *
		 * @see android.widget.ListAdapter#getItem(int)
		 */
		public Object getItem(int position) {
			return mParking != null ? mParking.get(position) : null;
		}

		/**
		 * Use the array index as a unique id.
		 *
		 * @see android.widget.ListAdapter#getItemId(int)
		 */
		public long getItemId(int position) {
			// Ids are positions, so they do not stay stable when the list changes.
			return position;
		}

		/**
		 * Make a view to hold each row.
		 *
		 * @see android.widget.ListAdapter#getView(int, android.view.View,
		 *      android.view.ViewGroup)
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			// A ViewHolder keeps references to children views to avoid
			// unneccessary calls to findViewById() on each row.
			ViewHolder holder;

			// When convertView is null, inflate a new row and cache its child views
			// in the holder for quick access later.
			if (convertView == null) {
				// Inflated without a parent; the list attaches the row itself.
				convertView = mInflater.inflate(R.layout.parking_slot, null);
				holder = new ViewHolder();
				holder.parkDistance = (TextView)convertView.findViewById(R.id.parkDist);
				holder.parkDirection = (TextView)convertView.findViewById(R.id.parkDir);
				holder.parkAllowed = (TextView)convertView.findViewById(R.id.parkAllowed);
				holder.parkBus = (TextView)convertView.findViewById(R.id.parkBus);
				holder.parkResidental = (TextView)convertView.findViewById(R.id.parkResidental);
				holder.parkAge = (TextView)convertView.findViewById(R.id.parkAge);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Bind the data efficiently with the holder.
			if (mParking != null) {	
				final Parking park = mParking.get(position);
				// A null entry leaves a recycled row showing its previous values.
				if (park != null) {
					// Distance and direction are not computed here, so placeholders are shown.
					holder.parkDistance.setText("--");
					holder.parkDirection.setText("--");
					// Shows 1 only when a known positive count of free spots exists; unknown (-1)
					// and zero both show 0.
					holder.parkAllowed.setText((park.getFreeSpots() > 0) ? "1" : "0");
					holder.parkBus.setText("-");
					holder.parkResidental.setText("-");
					holder.parkAge.setText(Long.toString(park.getAge()));
				}
			} else {
				holder.parkDistance.setText("-");
				holder.parkDirection.setText("-");
				holder.parkAllowed.setText("-");
				holder.parkBus.setText("-");
				holder.parkResidental.setText("-");
				holder.parkAge.setText("-");
			}
			
			return convertView;
		}
	}


}
