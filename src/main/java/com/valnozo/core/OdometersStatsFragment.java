package com.valnozo.core;

import android.support.v4.app.Fragment;

/**
 * Fragment with odometer statistics.
 */
public class OdometersStatsFragment extends Fragment {

}
