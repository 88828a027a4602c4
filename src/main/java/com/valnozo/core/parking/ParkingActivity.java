package com.valnozo.core.parking;

import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

import com.valnozo.core.R;
import com.valnozo.toolcore.location.GeoPoint;
import com.valnozo.toolcore.parking.ParkingMonitor;
import com.valnozo.toolcore.poi.PoiItem;
import com.valnozo.toolcore.poi.PoiRecord;

import java.util.ArrayList;

/**
 * Parking places stored near the current fix.
 */
public class ParkingActivity extends FragmentActivity {

	private ParkingListFragment listFragment = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FrameLayout root = new FrameLayout(this);
		root.setId(R.id.fragment_container);
		setContentView(root);

		listFragment = (ParkingListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		if (listFragment == null) {
			listFragment = new ParkingListFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, listFragment).commit();
			getSupportFragmentManager().executePendingTransactions();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		Location fix = lastFix();
		if (fix != null) {
			ParkingMonitor monitor = new ParkingMonitor(this);
			monitor.search(fix, monitor.getSearchRadius());
			ArrayList<Parking> places = new ArrayList<Parking>();
			for (PoiItem lot : monitor.getLots()) {
				String name = (lot instanceof PoiRecord) ? ((PoiRecord) lot).getName() : null;
				places.add(new Parking(new GeoPoint(lot.getLatitude(), lot.getLongitude()), name));
			}
			listFragment.setParkingInfo(places);
		}
	}

	private Location lastFix() {
		LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
		Location fix = null;
		try {
			fix = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (fix == null)
				fix = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		} catch (SecurityException e) {
		}
		return fix;
	}
}
