/*
 * An empty support-library Fragment subclass with no members of its own.
 */
package com.valnozo.core.parking;

import android.support.v4.app.Fragment;

public class ParkingListAndMapFragment extends Fragment {

}
