/*
 * Hosts the track export screen: a ViewPager whose pages come from TrackExportPagerAdapter, kept
 * in step with action-bar tabs in both directions. Each export fragment reads the current
 * selection from TrackStore, shows a count label and the selected names, and loads three export
 * flags from the current profile's preferences. Its buttons save the flags, run a TrackStore
 * export or share call, and set the activity result to RESULT_OK. The activity starts with
 * RESULT_CANCELED, so leaving without pressing an export button reports cancellation.
 */
package com.valnozo.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.track.cache.TrackStore;
import com.valnozo.util.AppUtils;

import java.util.List;

/**
 * Acts as its own tab listener, so tab clicks move the pager and pager swipes move the tab
 * selection.
 */
public class BaseTrackExportActivity extends ActionBarActivity implements ActionBar.TabListener {

    private static String TAG = "BaseTrackExportActivity";
    
	/**
	 * Parses the legacy string form of the API level once, when the class loads.
	 */
	static final int sdkVersion   = Integer.parseInt(Build.VERSION.SDK);
	
	
	/**
	 * Both fields are assigned in onCreate and must be set before any tab callback runs.
	 */
	TrackExportPagerAdapter pagerAdapter;
	ViewPager mViewPager;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs before setContentView, so an override of init cannot look up views from the layout.
		init();
		
		// The layout must contain a ViewPager with id pager, or the cast and setAdapter below
		// fail.
		setContentView(R.layout.tracks_trips_stats_activity);
		
		// Create the adapter that will return a fragment for each of the export
        // sections.
		pagerAdapter = new TrackExportPagerAdapter(getSupportFragmentManager(), this);

		// Set up the action bar.
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(false);
		// Tab navigation mode is switched on before any tab is added.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// Set up the ViewPager with the sections adapter.
		mViewPager = (ViewPager) findViewById(R.id.pager);
		// The pager is assigned and given its adapter before the tabs are added below, because
		// adding a tab can select it and onTabSelected then calls mViewPager.setCurrentItem.
		mViewPager.setAdapter(pagerAdapter);
		// Mirrors swipes into the tab bar; onTabSelected does the reverse, so both keep the same
		// index.
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				actionBar.setSelectedNavigationItem(position);
			}
		});

		// For each of the sections in the app, add a tab to the action bar.
		for (int i = 0; i < pagerAdapter.getCount(); i++) {
			// Create a tab with text corresponding to the page title defined by
			// the adapter. Also specify this Activity object, which implements
			// the TabListener interface, as the callback (listener) for when
			// this tab is selected.
			actionBar.addTab(
					actionBar.newTab()
					.setText(pagerAdapter.getPageTitle(i))
					.setTabListener(this));
		}
		// Default result; only an export or share button in a fragment replaces it with RESULT_OK.
		setResult(Activity.RESULT_CANCELED);

	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// When the given tab is selected, switch to the corresponding page in the ViewPager.
		mViewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	/**
	 * Empty hook in this class, called from onCreate before the content view exists.
	 */
	public void init() {
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The screen counts as visible only while it is in the foreground.
		AppInfo.setActivityVisible(this, false);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	    AppInfo.setActivityVisible(this, true);
	}
	
	/**
	 * The page set depends on AppUtils.isInProcess. It yields GPX only, or GPX and KML. The stored
	 * context is used only for that check.
	 */
	public static class TrackExportPagerAdapter extends FragmentPagerAdapter {

		Context context;
		
		public TrackExportPagerAdapter(FragmentManager fm, Context _context) {
			super(fm);
			context = _context;
		}

		/**
		 * Index 0 always gives the GPX page. Index 1 gives the KML page when the isInProcess check
		 * passes, otherwise a placeholder with section_number 2. Any other index gives a
		 * placeholder with section_number index + 1.
		 */
		@Override
		public Fragment getItem(int index) {
			// Initialize fragments for each mode.
			Fragment fragment = null;

			switch (index) {
			case 0:
				fragment = new ExportGpxFragment();
				break;
				
			case 1:
				if (!AppUtils.isInProcess(context, AppUtils.packageName)) {
					fragment = new DummySectionFragment();
				    Bundle args = new Bundle();
				    args.putInt("section_number", index + 1);
				    fragment.setArguments(args);
				} else
					fragment = new ExportKmlFragment();
				break;
				
			default:
				fragment = new DummySectionFragment();
			    Bundle args = new Bundle();
			    args.putInt("section_number", index + 1);
			    fragment.setArguments(args);
			}
			return fragment;
		}

		@Override
		public int getCount() {
			// The count is read again on each call. onCreate builds one tab per page from it, so a
			// change in the check after the tabs exist leaves tabs and pages out of step.
			return AppUtils.isInProcess(context, AppUtils.packageName) ? 2 : 1;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String res;
			switch (position) {
			case 0:
				res = "GPX";
				break;
			case 1:
				res = "KML";
				break;
			default:
				res = "New";
				break;
			}
			return res;
		}

	}
	
	/**
	 * Exports the selected tracks as GPX. The user chooses whether to include speed, accuracy and
	 * bearing with three check boxes, and the choices persist in profile preferences.
	 */
	public static class ExportGpxFragment extends Fragment {

		TextView countText;
		CheckBox speedCheck;
		CheckBox accuracyCheck;
		CheckBox bearingCheck;
		/**
		 * Defaults are false until loadPreferences overwrites them. Check-box clicks change them,
		 * and they are written back only when an export button is pressed.
		 */
		boolean exportSpeed    = false;
		boolean exportAccuracy = false;
		boolean exportBearing  = false;
		/**
		 * Fallback labels, replaced from string resources in loadPreferences.
		 */
		private String singleTrackText = "Export track";
		private String manyTracksText = "Export %d tracks";
		private String someTracksText = "Export %d tracks";
		
		TextView filesListView;

		public ExportGpxFragment() {
			super();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.export_2gpx_fragment, container, false);
			// Loads the flags before the check boxes are wired below, so the boxes open showing
			// the stored choices.
			loadPreferences();
			
			countText = (TextView) rootView.findViewById(R.id.parkDist);
			speedCheck    = (CheckBox) rootView.findViewById(R.id.addSpeed);
			accuracyCheck = (CheckBox) rootView.findViewById(R.id.addAccuracy);
			bearingCheck  = (CheckBox) rootView.findViewById(R.id.addBearing);
			filesListView = (TextView) rootView.findViewById(R.id.filesList);
			
			// Picks the label by count. A count of 1 uses the single-track text. A count of 2 to 4
			// formats someTracksText, so 3 gives the text with 3 inserted. A count of 0 or above 4
			// formats manyTracksText, so 7 and 0 both land there. Both format strings receive one
			// int argument.
			int count = TrackStore.countSelected();
	        if (count == 1)
	        {
	        	countText.setText(singleTrackText);
	        }
	        else if (count > 1 && count <= 4)
	        {
	        	String v = String.format(someTracksText, count);
	        	countText.setText(v);
	        } else {
	        	countText.setText(String.format(manyTracksText, count));
	        }
	        // When the isInProcess check fails, the email button gets the export_2_email_free
	        // label instead of its layout text.
	        if (!AppUtils.isInProcess(getActivity(), AppUtils.packageName)) {
	        	Button button = (Button) rootView.findViewById(R.id.toEmail);
	        	button.setText(R.string.export_2_email_free); 
	        }
	
			// Puts every name on its own line, with a trailing newline, so ["a", "b"] shows as
			// "a\nb\n". A null list leaves the text view as the layout defines it.
			List<String> files = TrackStore.getSelectedNames(); 
			if (files != null) {
				StringBuilder b = new StringBuilder();
				for (String name : files)
					b.append(name).append('\n');
				if (filesListView != null) {
					filesListView.setText(b.toString());
				}
			}
	        
			// The null checks let layouts without these boxes still inflate. Each listener reads
			// isChecked after the click has already toggled the box.
			if (speedCheck != null) {
				speedCheck.setChecked(exportSpeed);
				speedCheck.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						exportSpeed = ((CheckBox) v).isChecked();
					}
				});
			}
			if (accuracyCheck != null) {
				accuracyCheck.setChecked(exportAccuracy);
				accuracyCheck.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						exportAccuracy = ((CheckBox) v).isChecked();
					}
				});
			}
			
			if (bearingCheck != null) {
				bearingCheck.setChecked(exportBearing);
				bearingCheck.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						exportBearing = ((CheckBox) v).isChecked();
					}
				});
			}
			
			// Preferences are saved before exporting. The KML fragment reads the same keys, so the
			// flags chosen here are what it passes on.
			View button = rootView.findViewById(R.id.toSD);
			button.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					savePreferences();
					TrackStore.exportSelected(getActivity(), exportSpeed, exportAccuracy, exportBearing);
					getActivity().setResult(Activity.RESULT_OK);
				}
			});

			// Same sequence as the SD button, but it hands the selection to TrackStore.shareGpx.
			button = rootView.findViewById(R.id.toEmail);
			button.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					savePreferences();
					TrackStore.shareGpx(getActivity(), exportSpeed, exportAccuracy, exportBearing);
					getActivity().setResult(Activity.RESULT_OK);
				}
			});

			return rootView;
		}

		/**
		 * Needs the fragment attached, because it uses getResources and getActivity. When no
		 * profile preferences exist, the flags keep their current values.
		 */
		public void loadPreferences() {
			Resources res = getResources();
			singleTrackText = res.getString(R.string.export_1_track);
			someTracksText = res.getString(R.string.export_some_tracks);
			manyTracksText = res.getString(R.string.export_many_tracks);
			
			SharedPreferences mSettings = ProfileManager.getCurrentPrefs(getActivity());
			if (mSettings != null) {
				exportSpeed    = mSettings.getBoolean("PREF_EXPORT_SPEED", false);
				exportAccuracy = mSettings.getBoolean("PREF_EXPORT_ACCURACY", false);
				exportBearing  = mSettings.getBoolean("PREF_EXPORT_BEARING", false);
			}
		}
		
		/**
		 * Uses commit, which writes synchronously. Its success result is ignored.
		 */
		private void savePreferences() {
			SharedPreferences settings = ProfileManager.getCurrentPrefs(getActivity());
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();

				if (editor != null) {
					editor.putBoolean("PREF_EXPORT_SPEED", exportSpeed);
					editor.putBoolean("PREF_EXPORT_ACCURACY", exportAccuracy);
					editor.putBoolean("PREF_EXPORT_BEARING", exportBearing);
					editor.commit();
				}
			}
		}

	}

	/**
	 * Exports the selection as KML. It has no check boxes, so the three flags come only from the
	 * shared preference keys and go to the KML calls unchanged.
	 */
	public static class ExportKmlFragment extends Fragment {

		TextView countText;
		boolean exportSpeed    = false;
		boolean exportAccuracy = false;
		boolean exportBearing  = false;
		private String singleTrackText = "Export track";
		private String manyTracksText = "Export %d tracks";
		private String someTracksText = "Export %d tracks";
		
		TextView filesListView;

		public ExportKmlFragment() {
			super();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.export_2kml_fragment, container, false);

			// The flags loaded here are also what savePreferences writes back on export, so the
			// stored values are rewritten unchanged.
			loadPreferences();
			
			countText = (TextView) rootView.findViewById(R.id.parkDist);
			filesListView = (TextView) rootView.findViewById(R.id.filesList);
			
			
			// Same count-to-label rule as the GPX page: 1 uses the single text, 2 to 4 the some
			// text, and 0 or 5 and up the many text.
			int count = TrackStore.countSelected();
	        if (count == 1)
	        {
	        	countText.setText(singleTrackText);
	        }
	        else if (count > 1 && count <= 4)
	        {
	        	String v = String.format(someTracksText, count);
	        	countText.setText(v);
	        } else {
	        	countText.setText(String.format(manyTracksText, count));
	        }
	        if (!AppUtils.isInProcess(getActivity(), AppUtils.packageName)) {
	        	Button button = (Button) rootView.findViewById(R.id.toEmail);
	        	button.setText(R.string.export_2_email_free); 
	        }
	
			List<String> files = TrackStore.getSelectedNames(); 
			if (files != null) {
				StringBuilder b = new StringBuilder();
				for (String name : files)
					b.append(name).append('\n');
				if (filesListView != null) {
					filesListView.setText(b.toString());
				}
			}
			
			// Saves the flags, exports the selection as KML through TrackStore.exportSelectedKml,
			// then marks the result OK.
			View button = rootView.findViewById(R.id.toSD);
			button.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					savePreferences();
					TrackStore.exportSelectedKml(getActivity(), exportSpeed, exportAccuracy, exportBearing);
					getActivity().setResult(Activity.RESULT_OK);
				}
			});

			// Shares as KML through TrackStore.shareKml after the same save step.
			button = rootView.findViewById(R.id.toEmail);
			button.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					savePreferences();
					TrackStore.shareKml(getActivity(), exportSpeed, exportAccuracy, exportBearing);
					getActivity().setResult(Activity.RESULT_OK);
				}
			});

			return rootView;
		}

		public void loadPreferences() {
			Resources res = getResources();
			singleTrackText = res.getString(R.string.export_1_track);
			someTracksText = res.getString(R.string.export_some_tracks);
			manyTracksText = res.getString(R.string.export_many_tracks);
			
			SharedPreferences mSettings = ProfileManager.getCurrentPrefs(getActivity());
			if (mSettings != null) {
				exportSpeed    = mSettings.getBoolean("PREF_EXPORT_SPEED", false);
				exportAccuracy = mSettings.getBoolean("PREF_EXPORT_ACCURACY", false);
				exportBearing  = mSettings.getBoolean("PREF_EXPORT_BEARING", false);
			}
		}
		
		private void savePreferences() {
			SharedPreferences settings = ProfileManager.getCurrentPrefs(getActivity());
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();

				if (editor != null) {
					editor.putBoolean("PREF_EXPORT_SPEED", exportSpeed);
					editor.putBoolean("PREF_EXPORT_ACCURACY", exportAccuracy);
					editor.putBoolean("PREF_EXPORT_BEARING", exportBearing);
					editor.commit();
				}
			}
		}

	}
	
	
	/**
	 * Placeholder page that shows the fragment_section_dummy layout as inflated.
	 */
	public static class DummySectionFragment extends Fragment {

        public DummySectionFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_section_dummy, container, false);
            Bundle args = getArguments();
            return rootView;
        }
    }

}
