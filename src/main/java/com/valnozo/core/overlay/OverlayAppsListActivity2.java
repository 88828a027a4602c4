package com.valnozo.core.overlay;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.Spinner;

import com.valnozo.core.R;
import com.valnozo.core.applauncher.AppIconLoader;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.lib.Utils;
import com.valnozo.lib.util.ApiFeatures;

import java.util.ArrayList;
import java.util.Iterator;

public class OverlayAppsListActivity2 extends ActionBarActivity implements
		ActionBar.TabListener {

	static String TAG = "OverlayAppsListActivity2";
	static final int ANDROID_API_LEVEL = Build.VERSION.SDK_INT;

	private static AppIconLoader mIconCache = null;

	private boolean fullScreen = true;

	/**
	 * The {@link android.support.v4.view.PagerAdapter} that will provide
	 * fragments representing each overlay app. We use a
	 * {@link android.support.v4.app.FragmentPagerAdapter} derivative.
	 */
	AppsPagerAdapter mAppSectionsPagerAdapter;

	/**
	 * The {@link android.support.v4.view.ViewPager} that will display the
	 * object collection.
	 */
	ViewPager mViewPager;

	/**
	 * ***************************************************************
	 * Standard Android Activity life cycle methods
	 * ***************************************************************
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getResources();

		mIconCache = new AppIconLoader(this);

		// Window features must be requested before content is set.
		if (ANDROID_API_LEVEL < 14)
			requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.overlay_apps_list2);

		if (Utils.isPro(this, Utils.speedoProPattern))
			setTitle(R.string.app_name_pro);
		else
			setTitle(R.string.app_name);

		// Create the adapter that will return a fragment for each overlay app.
		mAppSectionsPagerAdapter = new AppsPagerAdapter(
				getSupportFragmentManager(), this);

		// update preferences if they were changed by user
		updatePreferences();

		// enable transition animation
		ApiFeatures.getInstance().getOsAdapter()
				.overrideActivityTransition(this, R.anim.zoom_enter, R.anim.zoom_exit);

		// The screen stays on while this activity is shown.
		getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		final ActionBar actionBar = getSupportActionBar();

		{

			// Specify that we will be displaying tabs in the action bar.
			actionBar.setHomeButtonEnabled(false);
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

			// Set up the ViewPager, attaching the adapter and setting up a
			// listener for when the
			// user swipes between sections.
			mViewPager = (ViewPager) findViewById(R.id.pager);
			// The adapter has already read its items, so the tabs added below match the pages.
			mViewPager.setAdapter(mAppSectionsPagerAdapter);
			mViewPager
					.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
						@Override
						public void onPageSelected(int position) {
							// When swiping between different app sections,
							// select the corresponding tab.
							// We can also use ActionBar.Tab#select() to do this
							// if we have a reference to the
							// Tab.
							actionBar.setSelectedNavigationItem(position);
						}
					});

			// For each of the sections in the app, add a tab to the action bar.
			for (int i = 0; i < mAppSectionsPagerAdapter.getCount(); i++) {
				// Create a tab with text corresponding to the page title
				// defined by
				// the adapter. Also specify this Activity object, which
				// implements
				// the TabListener interface, as the callback (listener) for
				// when
				// this tab is selected.
				actionBar.addTab(actionBar
						.newTab()
						.setText(mAppSectionsPagerAdapter.getPageTitle(i))
						.setIcon(mAppSectionsPagerAdapter.getPageIcon(i))
						.setTabListener(this));
			}
		}

	}

	/**
	 * ***************************************************************
	 * Backing Fragment for Apps list page
	 * ***************************************************************
	 */

	/**
	 * Pager adapter providing a settings page for each overlay app.
	 */
	public static class AppsPagerAdapter extends FragmentPagerAdapter {
		private Context mContext;
		private LayoutInflater mInflater;
		private static ArrayList<AppOverlayItem> appItems = new ArrayList<AppOverlayItem>();
		public String[] mTitles = new String[3];

		public AppsPagerAdapter(FragmentManager fm, Context context) {
			super(fm);
			mContext = context;
			mInflater = LayoutInflater.from(context);

			init();
		}

		@Override
		public Fragment getItem(int i) {
			Fragment fragment = new AppSectionFragment();
			Bundle args = new Bundle();
			args.putInt(AppSectionFragment.ARG_SECTION_NUMBER, i);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public int getCount() {
			return appItems.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Generate title based on item position
			String appName = "Add app";
			// Any position past the end of the list gets the title "Add app".
			if (position < appItems.size()) {
				AppOverlayItem item = appItems.get(position);
				appName = item.appName;
			}

			return appName;
		}

		public Drawable getPageIcon(int position) {
			// Generate icon based on item position
			Drawable icon = null;
			if (position < appItems.size()) {
				AppOverlayItem item = appItems.get(position);
				// When the activity cannot be found, the tab is left without an icon.
				try {
					icon = mContext.getPackageManager().getActivityIcon(
							new ComponentName(item.appPkg, item.appClass));
				} catch (PackageManager.NameNotFoundException ne) {
				}
			}

			return icon;
		}

		/**
		 * Prefix of preference keys of application overlay items
		 */
		public static String getPrefKey() {
			return "ovrl_app_";
		}

		/**
		 * ***************************************************************
		 * Persistent storage of application overlay items
		 * **************************************************************
		 */
		private boolean readItems(SharedPreferences pref) {
			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager wm = (WindowManager) mContext
					.getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(metrics);

			int mScreenWidth = metrics.widthPixels;
			int mScreenHeight = metrics.heightPixels;

			boolean ret = true;
			String key = getPrefKey();
			StringBuilder sb = new StringBuilder();

			int nItems = pref.getInt("PREF_APP_OVERLAY_NUM", 0);

			synchronized (appItems) {
				// The list is static and shared by every adapter instance, so it is emptied before
				// each reload.
				appItems.clear();

				// Reading stops at the first item that fails to restore, so later items are
				// dropped; only a failure at index 0 makes the method return false.
				for (int i = 0; i < nItems; i++) {
					sb.setLength(0);
					// Keys have the form prefix + index + '_', for example "ovrl_app_2_" for the
					// third item.
					sb.append(key).append(i).append('_');
					AppOverlayItem item = new AppOverlayItem(mScreenWidth,
							mScreenHeight);

					if (item.restoreFromPref(pref, sb.toString())) {
						appItems.add(item);
					} else {
						if (i == 0)
							ret = false;
						break;
					}
				}
				// The Maps entry must be at index 0; when the list is empty or starts with another
				// package, one is created and put in front.
				if (nItems == 0 || appItems.size() == 0
						|| !appItems.get(0).appPkg.contentEquals("com.google.android.apps.maps")) {
					// insert Google Maps in the first place
					AppOverlayItem itemG = OverlayManager
							.createGoogleNavItem(mContext);
					if (itemG != null) {
						appItems.add(0, itemG);
						// This calls the adapter's own finish(), which writes the changed list to
						// the global preferences at once.
						finish();
					}
				}

				// An item at index 0 restored without an activity class gets the Maps activity, so
				// getPageIcon can build a ComponentName for it.
				if (appItems.size() > 0
						&& appItems.get(0).appPkg.contentEquals("com.google.android.apps.maps")
						&& appItems.get(0).appClass == null) {
					appItems.get(0).appClass = "com.google.android.maps.MapsActivity";
					finish();
				}
				
			}

			return ret;
		}

		/**
		 * ***************************************************************
		 * Persistent storage of application overlay items
		 * **************************************************************
		 */
		private void saveItems(SharedPreferences pref) {
			SharedPreferences.Editor edit = pref.edit();

			if (edit != null) {
				String key = getPrefKey();
				StringBuilder sb = new StringBuilder();
				// delete all old settings
				int j = 0;
				// Only keys for indexes below the current list size are cleared, so stored entries
				// beyond that count stay in storage.
				while (j < appItems.size()) {
					sb.setLength(0);
					sb.append(key).append(j).append('_');
					AppOverlayItem.clearPref(edit, sb.toString());
					j++;
				}
				// This commits the cleared keys before the items are written again; the item count
				// is written and committed last.
				edit.commit();
				synchronized (appItems) {
					int i = 0;
					for (Iterator<AppOverlayItem> iter = appItems.iterator(); iter
							.hasNext(); i++) {
						sb.setLength(0);
						sb.append(key).append(i).append('_');
						AppOverlayItem item = iter.next();
						item.saveAsPref(edit, sb.toString());
					}
				}
				// readItems relies on this count to decide how many indexed entries to read back.
				edit.putInt("PREF_APP_OVERLAY_NUM", appItems.size());
				edit.commit();
			}

		}

		/**
		 * Read application item from persistent storage
		 */
		public void init() {
			// restore current items
			SharedPreferences pref = ProfileManager
					.getCurrentSharedPreferences(mContext);

			// When there are no current preferences, the list keeps whatever an earlier adapter
			// loaded.
			if (pref != null) {
				readItems(pref);
			}
		}

		/**
		 * Items are read from the current profile's preferences but written to the global ones.
		 */
		public void finish() {
			// write preferences to storage
			SharedPreferences pref = ProfileManager
					.getGlobalSharedPreferences(mContext);

			if (pref != null) {
				saveItems(pref);
			}
		}

		/**
		 * A fragment showing the overlay settings of one application.
		 */
		public static class AppSectionFragment extends Fragment {

			/**
			 * The fragment argument representing the section number for a
			 * fragment.
			 */
			public static final String ARG_SECTION_NUMBER = "section_number";

			AppOverlayItem item;
			private View mRootView = null;
			private int nItem;

			public AppSectionFragment() {

			}

			@Override
			public void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
			}

			@Override
			public View onCreateView(LayoutInflater inflater,
					ViewGroup container, Bundle savedInstanceState) {
				// The last two arguments ensure LayoutParams are inflated
				// properly.
				mRootView = inflater.inflate(
						R.layout.fragment_overlay_app_settings, container,
						false);

				Bundle args = getArguments();
				nItem = args.getInt(ARG_SECTION_NUMBER);

				// This looks up the item by index in the shared list, so it throws if the list has
				// shrunk since the page was made.
				item = appItems.get(nItem);

				CheckedTextView checkSpeedo = (CheckedTextView) mRootView
						.findViewById(R.id.showSpeedometer);

				if (checkSpeedo != null) {
					checkSpeedo.setChecked(item.isSpeedo);
					checkSpeedo.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							CheckedTextView vCheck = (CheckedTextView) v;

							// The new value is the inverse of the shown check mark; the item and
							// the view are then set to it together.
							item.isSpeedo = !vCheck.isChecked();
							vCheck.setChecked(item.isSpeedo);
						}
					});
				}

				CheckedTextView checkCompass = (CheckedTextView) mRootView
						.findViewById(R.id.showCompass);

				if (checkCompass != null) {
					checkCompass.setChecked(item.isCompass);
					checkCompass.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							CheckedTextView vCheck = (CheckedTextView) v;

							item.isCompass = !vCheck.isChecked();
							vCheck.setChecked(item.isCompass);
						}
					});
				}

				CheckedTextView checkElevation = (CheckedTextView) mRootView
						.findViewById(R.id.showAltimeter);

				if (checkElevation != null) {
					checkElevation.setChecked(item.isElev);
					checkElevation.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							CheckedTextView vCheck = (CheckedTextView) v;

							item.isElev = !vCheck.isChecked();
							vCheck.setChecked(item.isElev);
						}
					});
				}

				CheckedTextView checkTrip = (CheckedTextView) mRootView
						.findViewById(R.id.showTrip);

				if (checkTrip != null) {
					checkTrip.setChecked(item.isTrip);
					checkTrip.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							CheckedTextView vCheck = (CheckedTextView) v;

							item.isTrip = !vCheck.isChecked();
							vCheck.setChecked(item.isTrip);
						}
					});
				}

				Spinner actionSpeedo = (Spinner) mRootView
						.findViewById(R.id.actSpeedometer);
				if (actionSpeedo != null) {
					// The stored action number is used as a spinner position, so it must be a
					// valid index into the spinner's entries.
					actionSpeedo.setSelection(item.actSpeedo);
					actionSpeedo
							.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

								@Override
								public void onItemSelected(
										AdapterView<?> parent, View view,
										int position, long id) {

									item.actSpeedo = position;
									Log.d(TAG, "set Speed action:" + position);
								}

								@Override
								public void onNothingSelected(
										AdapterView<?> parent) {

								}
							});
				}

				return mRootView;
			}
		}

	}

	/**
	 * ***************************************************************
	 * Implementation of tab selection callbacks for ActionBar.TabListener
	 * ***************************************************************
	 */
	@Override
	public void onTabUnselected(ActionBar.Tab tab,
			FragmentTransaction fragmentTransaction) {

	}

	@Override
	public void onTabSelected(ActionBar.Tab tab,
			FragmentTransaction fragmentTransaction) {
		// When the given tab is selected, switch to the corresponding page in
		// the ViewPager.
		mViewPager.setCurrentItem(tab.getPosition());

	}

	@Override
	public void onTabReselected(ActionBar.Tab tab,
			FragmentTransaction fragmentTransaction) {

	}

	/**
	 * ***************************************************************
	 * Back key support on old platforms
	 * ***************************************************************
	 */
	@TargetApi(Build.VERSION_CODES.ECLAIR)
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only on API levels below 5 is the back key handled here, because onBackPressed does not
		// exist there.
		if (ANDROID_API_LEVEL < 5) {
			if ((keyCode == KeyEvent.KEYCODE_BACK)
					&& event.getRepeatCount() == 0) {
				onBackPressed();
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/** When the back key pressed */
	@Override
	public void onBackPressed() {

		// store the edited overlay items
		if (mAppSectionsPagerAdapter != null)
			mAppSectionsPagerAdapter.finish();

		// The transition is overridden after finish so the exit uses the zoom animation.
		finish();

		ApiFeatures.getInstance().getOsAdapter()
			.overrideActivityTransition(this, R.anim.zoom_enter, R.anim.zoom_exit);
	}

	/**
	 * ***************************************************************
	 * User preference support
	 * ***************************************************************
	 */
	/** Fill user preferences variable */
	public void updatePreferences() {
		getResources();
		SharedPreferences sp = ProfileManager
				.getCurrentSharedPreferences(this);

		if (sp != null) {
			// Full screen is the default when the preference is missing.
			fullScreen = sp.getBoolean("PREF_FULL_SCREEN", true);

		}

		if (fullScreen)
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		else
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
}
