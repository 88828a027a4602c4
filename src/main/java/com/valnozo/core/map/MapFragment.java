/*
 * Shows a recorded track on a map, with a speed chart, an optional elevation chart, a panel of
 * track figures, zoom buttons and a replay player, all placed in one MapPanelLayout. onCreate
 * reads unit and display preferences and builds every panel; onResume loads the pending track from
 * TrackStore, fits the map to it and fills the charts and figures. Moving the map re-splits the
 * track into runs of points inside the visible box and feeds them to both charts. Touching a chart
 * or using the player drives the bound replay service, whose location callbacks move the chart
 * selection and the map label. Non-pro users get frozen speed values and trial reminders.
 */
package com.valnozo.core.map;

import com.valnozo.core.R;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.valnozo.util.AppUtils;
import com.valnozo.track.Track;
import com.valnozo.track.TrackInfo;
import com.valnozo.track.TrackPoint;
import com.valnozo.core.map.ElevationChart.ChartListener;
import com.valnozo.core.map.MapControlButton.ButtonListener;
import com.valnozo.core.map.SpeedChart.SpeedChartListener;
import com.valnozo.core.map.TrackParamsLayout.TrackParam;
import com.valnozo.core.map.TrackPlayerView.TrackPlayerListener;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.service.UlysseSpeedoService;
import com.valnozo.core.service.UlysseSpeedoService.LocalBinder;
import com.valnozo.core.sensors.UnitsFormatter;
import com.valnozo.core.trip.TrackPlayer.PlaybackListener;
import com.valnozo.core.track.cache.TrackStore;
import com.valnozo.core.widget.TrialPeriod;
import com.valnozo.toolcore.geo.BoundingBox;
import com.valnozo.toolcore.location.Coordinate;
import com.valnozo.toolcore.location.GeoPoint;
import com.valnozo.toolcore.poi.PoiItem;
import com.valnozo.toolcore.util.TextUtils2;

import java.util.ArrayList;
import java.util.Calendar;

public class MapFragment extends Fragment implements View.OnClickListener, PlaybackListener, ButtonListener, SpeedChartListener, ChartListener, MapLayer,
        TrackPlayerListener {

	/**
	 * Stays null if ControlFactory has no view for the requested type; lifecycle forwarding checks
	 * for that, but showTrack, onPressed and the menu handlers call it or its navigator directly.
	 */
	private MapController satelliteView = null;
	private NavigationSink navigator = null;

	private MapPanelLayout container = null;
	private SpeedChart speedChart = null;
	private ElevationChart elevationChart = null;
	private TrackPlayerView trackPlayer = null;
	private LabelOverlay helpView = null;
	private TrackParamsLayout paramsPanel = null;

	private Button googlePlayButton = null;

	private boolean showMaxSpeed = true;
	private boolean showElevation = false;
	private boolean showSatView = false;

	private boolean isPro = false;

	ArrayList<TrackParam> paramList = new ArrayList<TrackParam>();
	private TrackParam dateParam = new TrackParam(R.id.trackDate);
	private TrackParam distParam = new TrackParam(R.id.trackDist);
	private TrackParam unitParam = new TrackParam(R.id.distUnit);
	private TrackParam trackTimeParam = new TrackParam(R.id.trackTime);
	private TrackParam timeSecParam = new TrackParam(R.id.timeSec);
	private TrackParam timeFromParam = new TrackParam(R.id.timeFrom);
	private TrackParam timeToParam = new TrackParam(R.id.timeTo);

	private boolean use24Clock = false;

	/**
	 * Defaults used when no profile preferences exist; onCreate overwrites them from the profile's
	 * stored settings.
	 */
	private int speedUnits = 1;
	private String speedUnitLabel = "mil";
	private float speedFactor = 1.0f;
	private int elevationUnits = 1;
	private String elevationLabel = "ft";
	private float elevationFactor = 1.0f;
	private String distUnitLabel = "ft";
	private float distFactor = 1.0f;

	private int trialDaysLeft = 0;
	private TrialPeriod trialChecker = null;
	private boolean mapEnabled = true;

	/**
	 * Starts false, so the player is added hidden; only the track-player menu branch changes it.
	 */
	private boolean trackPlayerVisible = false;

	/**
	 * Created only in onResume when no network is available; cancelled by a map bounds change or
	 * by onPause.
	 */
	private DelayedToast connectionToast = null;

	Track track = null;
	/**
	 * Id of the track to show, -1 meaning none; kept across recreation through
	 * onSaveInstanceState.
	 */
	int trackIndex = -1;

	/**
	 * Reused holder that setLocation copies each selected location into, so it never refers to a
	 * caller's object.
	 */
	private final Location lastLocation = new Location(LocationManager.GPS_PROVIDER);

	private boolean animated = false;
	
	private CancelableTask pendingTask = null;

	// Replay setting
	protected UlysseSpeedoService speedoService = null;
	/**
	 * On connect, the service reference is kept and the player button synced to the service's play
	 * state; on disconnect the reference is dropped so player controls become no-ops.
	 */
	protected final ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			final LocalBinder binder = (LocalBinder) service;
			speedoService = binder.getService();

			syncPlayState();
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			speedoService = null;
		}
	};

	/**
	 * True only while bindService reported success; guards unbinding in onPause.
	 */
	protected boolean serviceBound = false;

	/**
	 * Local mirror of the service's play state; syncPlayState and the player controls set it.
	 */
	private boolean playing = false;
	private boolean userSeeking = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		restoreState(savedInstanceState);
		setHasOptionsMenu(true); // enable menu
		return this.container;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		FragmentActivity activity = getActivity();

		// In-process users count as pro; all others are pro only while the trial still has days
		// left.
		if (AppUtils.isInProcess(activity, AppUtils.packageName)) {
			isPro = true;
		} else {
			// check trial period for Evaluation (not Pro) users
			trialChecker = new TrialPeriod(activity, 15, "PREF_SETTING_T_01");
			trialDaysLeft = trialChecker.getRemainingDays();
			isPro = trialDaysLeft > 0;
		}

		// get the values of settings
		SharedPreferences prefs = ProfileManager.getCurrentPrefs(getActivity().getApplicationContext());
		// Unit strings are parsed with Integer.parseInt, so a stored non-numeric value throws
		// NumberFormatException here.
		if (prefs != null) {
			showMaxSpeed = prefs.getBoolean("PREF_SHOW_MAX_SPEED_ON_MAP", false);
			showElevation = prefs.getBoolean("PREF_SHOW_ELEVATION_CHART", false);
			showSatView = prefs.getBoolean("PREF_SHOW_SATVIEW_4_TRACKS", false);

			use24Clock = prefs.getBoolean("PREF_24_CLOCK", false);

			speedUnits = Integer.parseInt(prefs.getString("PREF_SPEED_UNITS", "1"));
			Resources resources = getResources();
			// Factors turn metres per second into the display unit; for example 10 m/s in setting
			// 1 becomes 10 × 2.236936 = 22.4, shown as 22. Any setting other than 1 or 2 falls
			// back to kilometres.
			switch (speedUnits) {
			case 1:
				speedUnitLabel = " " + resources.getString(R.string.speed_units_ml);
				distUnitLabel = " " + resources.getString(R.string.dist_units_miles_f);
				speedFactor = 2.236936f;
				distFactor = 0.000621f;
				break;
			case 2:
				speedUnitLabel = " " + resources.getString(R.string.speed_units_knots);
				distUnitLabel = " " + resources.getString(R.string.dist_units_naval);
				speedFactor = 1.943844f;
				distFactor = 0.00054f;
				break;
			default:
				speedUnitLabel = " " + resources.getString(R.string.speed_units_km);
				distUnitLabel = " " + resources.getString(R.string.dist_units_km);
				speedFactor = 3.6f;
				distFactor = 0.001f;
				break;
			}

			elevationUnits = Integer.parseInt(prefs.getString("PREF_ELEVATION_UNITS", "1"));
			// Only setting 1 converts metres to feet (100 m becomes 328); every other value keeps
			// metres with factor 1.
			switch (elevationUnits) {
			case 1:
				elevationLabel = " " + getResources().getString(R.string.elevation_units_feet);
				elevationFactor = 3.281f;
				break;
			default:
				elevationLabel = " " + getResources().getString(R.string.elevation_units_meters);
				elevationFactor = 1.0f;
				break;
			}
		}

		container = new MapPanelLayout(activity);
		
		// Panel ids placed in the container: 0 map, 1 speed chart, 2 track figures, 3 elevation
		// chart, 4 to 6 the zoom and fit buttons.
		satelliteView = ControlFactory.create(activity, 0);
		if(satelliteView != null) {
		navigator = satelliteView.getNavigator();
		satelliteView.restoreState(savedInstanceState);
		satelliteView.addLayer(this);
		View mapView = satelliteView.getView();
		container.addPanel(mapView, 0);
		}

		// The params panel must be inflated after paramList is filled, because inflateLayout looks
		// up each param's view by id and stores it in the param.
		paramsPanel = new TrackParamsLayout(activity);
		container.addPanel(paramsPanel, 2);

		paramList.add(dateParam);
		paramList.add(distParam);
		paramList.add(unitParam);

		paramList.add(trackTimeParam);
		paramList.add(timeSecParam);

		paramList.add(timeFromParam);
		paramList.add(timeToParam);

		paramsPanel.inflateLayout(R.layout.track_param, paramList);

		// speed chart
		speedChart = new SpeedChart(activity, 0);
		// For non-pro users the speed chart is frozen and a store button is added;
		// onLocationSelected hides it while a chart is touched and onTouchEnd shows it again.
		if (!isPro) {
			speedChart.freeze();

			googlePlayButton = new Button(activity);
			googlePlayButton.setText(R.string.click_to_google_play);
			googlePlayButton.setBackgroundResource(R.drawable.round_button);
			googlePlayButton.setOnClickListener(this);
			container.addMenuButton(googlePlayButton);
		}
		speedChart.addListener(this);
		container.addPanel(speedChart, 1);

		// elevation chart
		elevationChart = new ElevationChart(activity, 1);
		elevationChart.addListener(this);
		container.addPanel(elevationChart, 3);
		elevationChart.setVisibility(View.GONE);

		// add control buttons to map: zoom in, zoom out, fit track
		addControlButton(activity, 4, R.string.fa_search_plus);
		addControlButton(activity, 5, R.string.fa_search_minus);
		addControlButton(activity, 6, R.string.fa_arrows_alt);

		// add track player
		trackPlayer = new TrackPlayerView(activity);
		if(trackPlayer != null) {
			trackPlayer.addListener(this);
			container.addTrackPlayer(trackPlayer, trackPlayerVisible);
		}

		// customize speed chart
		speedChart.setShowMax(showMaxSpeed);

		// Overrides the hidden state set just above with the saved preference.
		if (showElevation) {
			elevationChart.setVisibility(View.VISIBLE);
		} else {
			elevationChart.setVisibility(View.GONE);
		}

		// add help overlay
		helpView = new LabelOverlay(activity);
		if (helpView != null) {
			helpView.setOnClickListener(this);
			container.addOverlay(helpView);
		}

		// The base onCreate runs last, after every panel exists.
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.map_menu, menu);
		// The elevation item is checkable only for in-process users; for others it stays a plain
		// item whose selection opens the pro-only dialog.
		if (AppUtils.isInProcess(getActivity(), AppUtils.packageName)) {
			menu.getItem(0).setCheckable(true);
			menu.getItem(0).setChecked(showElevation);
		}

		menu.getItem(1).setCheckable(true);
		menu.getItem(1).setChecked(showSatView);

		if (mapEnabled) {
		}

		// The track-player item is removed from this menu, so the player stays in the visibility
		// it was added with.
		menu.removeItem(R.id.track_player);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;
		int id = item.getItemId();

		if (id == R.id.elevation) {
			if (AppUtils.isInProcess(getActivity(), AppUtils.packageName)) {
				// Menu items do not toggle their own check mark, so the new state is the inverse
				// of the current one and is set back on the item afterwards.
				if (item.isChecked())
					showElevation = false;
				else
					showElevation = true;
				if (showElevation) {
					elevationChart.setVisibility(View.VISIBLE);
				} else {
					elevationChart.setVisibility(View.GONE);
				}
				item.setChecked(showElevation);

				savePrefBoolean("PREF_SHOW_ELEVATION_CHART", showElevation);
			} else {
				showProOnlyDialog();
			}
		} else if (id == R.id.track_player) {
			if (item.isChecked())
				trackPlayerVisible = false;
			else
				trackPlayerVisible = true;
			if (trackPlayerVisible) {
				trackPlayer.setVisibility(View.VISIBLE);
			} else {
				trackPlayer.setVisibility(View.GONE);
			}
			item.setChecked(trackPlayerVisible);

			savePrefBoolean("PREF_SHOW_TRACK_PLAYER", trackPlayerVisible);
		} else if (id == R.id.help) {
			if (helpView != null)
				helpView.setVisibility(View.VISIBLE);
		} else if (id == R.id.sat_view) {
			// Checked state is toggled by hand because checkable menu items do not toggle
			// themselves; map type 2 is the satellite setting and 1 the normal one.
			if (item.isChecked()) {
				satelliteView.setMapType(1);
				showSatView = false;
			} else {
				satelliteView.setMapType(2);
				showSatView = true;
			}
			item.setChecked(showSatView);

			savePrefBoolean("PREF_SHOW_SATVIEW_4_TRACKS", showSatView);
		} else {
			res = super.onOptionsItemSelected(item);
		}

		return res;
	}

	/**
	 * Positive button only dismisses; negative button opens the store listing in a new document
	 * without keeping it in history.
	 */
	private void showProOnlyDialog() {
		new AlertDialog.Builder(getActivity()).setIcon(R.drawable.icon).setTitle(R.string.pro_only_title)
				.setMessage(R.string.pro_only_message)
				.setPositiveButton(R.string.dlg_no_slots_no_pro, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setNegativeButton(R.string.dlg_no_slots_load_pro, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.speedometerpro"));
						myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
						getActivity().startActivity(myIntent);
					}
				}).create().show();
	}

	/**
	 * Relies on trialChecker, which onCreate creates only for users who are not in process;
	 * onResume calls this only in that case. The remaining days are re-read so the message shows
	 * either the days left or the expiry notice.
	 */
	private void showTrialDialog() {
		StringBuilder sb = new StringBuilder();

		Resources res = getResources();

		sb.append(res.getString(R.string.map_trial_msg_speed));
		sb.append('\n');
		sb.append('\n');

		trialDaysLeft = trialChecker.getRemainingDays();
		if (trialDaysLeft > 0) {
			sb.append(String.format(res.getString(R.string.trial_days_left), Integer.valueOf(trialDaysLeft)));
		} else {
			sb.append(res.getString(R.string.trial_days_expired_speed_on_map));
		}

		new AlertDialog.Builder(getActivity()).setIcon(R.drawable.icon).setTitle(R.string.pro_only_title).setMessage(sb.toString())
				.setPositiveButton(R.string.info_dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setNegativeButton(R.string.dlg_no_slots_load_pro, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.speedometerpro"));
						myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
						getActivity().startActivity(myIntent);
					}
				}).create().show();
	}

	/**
	 * Silently does nothing when there is no current profile; commit writes synchronously.
	 */
	private void savePrefBoolean(final String key, final boolean value) {
		SharedPreferences prefs = ProfileManager.getCurrentPrefs(getActivity().getApplicationContext());
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putBoolean(key, value);
				editor.commit();
			}
		}
	}

	private void addControlButton(Context activity, int panelId, int iconId) {
		MapControlButton btn = new MapControlButton(activity);
		btn.setIcon(iconId);
		btn.addListener(this);
		btn.setActivated(true);
		container.addPanel(btn, panelId);
	}

	@Override
	public void onDestroy() {
		// Each lifecycle call is forwarded to the map view only if the factory produced one.
		if(satelliteView != null)
			satelliteView.onDestroy();
		container.destroyAds();
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		if(satelliteView != null)
			satelliteView.onLowMemory();
		super.onLowMemory();
	}

	@Override
	public void onPause() {
		if(satelliteView != null)
			satelliteView.onPause();
		// Stops any pending task and delayed toast so nothing fires after the fragment leaves the
		// screen, then releases the replay service.
		if(pendingTask != null)
			pendingTask.cancel();
		if (connectionToast != null)
			connectionToast.cancelToast();
		unbindSpeedoService();
		container.pauseAds();
		super.onPause();
	}

	@Override
	public void onResume() {
		// bind Player service
		bindSpeedoService();
		if(satelliteView != null)
			satelliteView.onResume();

		// Reloads the track on each resume, so a track set by setPendingTrack or restored from
		// saved state is shown and fitted again.
		if(trackIndex != -1)
			showTrack(trackIndex);
		
		if(speedChart != null)
			speedChart.loadPreferences();

		container.resumeAds();

		// Shows the trial dialog at most once per remaining-day value: with 12 stored and 11 days
		// left, 11 is stored and the dialog shows; later resumes with 11 left show nothing. A
		// first run reads the default 20, so the dialog shows unless exactly 20 days remain.
		if (!AppUtils.isInProcess(getActivity(), AppUtils.packageName)) {
			SharedPreferences prefs = ProfileManager.getActivePrefs(getActivity().getApplicationContext());
			// check the day sequence
			int lastTrialDay = 0;
			if (prefs != null)
				lastTrialDay = prefs.getInt("PREF_MAP_TRIAL_DLG_DAY", 20);
			int daysLeft = trialChecker.getRemainingDays();
			if (lastTrialDay != daysLeft) {
				if (prefs != null) {
					SharedPreferences.Editor editor = prefs.edit();
					if (editor != null) {
						editor.putInt("PREF_MAP_TRIAL_DLG_DAY", daysLeft);
						editor.commit();
					}
				}

				showTrialDialog();
			}
		}

		if (!AppUtils.isNetworkAvailable(getActivity().getApplicationContext())) {
			// The warning appears after 5000 ms unless the map reports new bounds first.
			connectionToast = new DelayedToast(getResources().getString(R.string.map_data_connection), 5000);
		}
		super.onResume();
	}

	/**
	 * Only takes effect when no track is set, so an id restored from saved state wins over a later
	 * request.
	 */
	public void setPendingTrack(int trackId) {
		if (trackIndex == -1)
			trackIndex = trackId;
	}

	/**
	 * Assumes satelliteView exists, which holds because ControlFactory returns a view for type 0.
	 * The track's extreme latitudes and longitudes give its north-west and south-east corners, so
	 * the first segment pass covers the whole track.
	 */
	private void showTrack(int trackId) {
		Log.d("MapFragment", "showTrack: " + trackId);
		trackIndex = trackId;
		track = TrackStore.getTrack(trackIndex);
		if (track != null) {
			satelliteView.setTrack(track);
			updateTrackOnMap();
			TrackInfo trackInfo = track.getStats();
			GeoPoint np = new GeoPoint(trackInfo.getMaxLatitudeE6(), trackInfo.getWestLongitudeE6());
			GeoPoint sp = new GeoPoint(trackInfo.getMinLatitudeE6(), trackInfo.getEastLongitudeE6());
			BoundingBox bb = new BoundingBox(np, sp);
			updateSegments(bb);
			updateTrackInfo();
		}
	}

	/**
	 * Fits the map to the track's bounding corners; used on load, by the fit button (action 6) and
	 * by reset.
	 */
	private void updateTrackOnMap() {
		if (track != null && navigator != null) {
			// set the initial view to fit the map view
			TrackInfo trackInfo = track.getStats();
			GeoPoint np = new GeoPoint(trackInfo.getMaxLatitudeE6(), trackInfo.getWestLongitudeE6());
			GeoPoint sp = new GeoPoint(trackInfo.getMinLatitudeE6(), trackInfo.getEastLongitudeE6());
			navigator.setBounds(np, sp, false);
		}
	}

	/**
	 * Each figure is written only if the inflated layout contains its view. Assumes track is
	 * non-null, which showTrack checks before calling. The date line is the medium date followed
	 * by the full weekday name.
	 */
	private void updateTrackInfo() {
		if (dateParam.valueView != null) {
			TextView tv = (TextView) dateParam.valueView;
			Calendar tc = AppUtils.getUtcCalendar(track.getStats().getStartTime());
			tv.setText(DateFormat.getMediumDateFormat(getActivity()).format(tc.getTime()) + ", " + String.format("%tA", tc));
		}
		if (distParam.valueView != null) {
			TextView tv = (TextView) distParam.valueView;
			tv.setText(UnitsFormatter.getInstance(null).format(track.getStats().getDistance(), 2));
		}

		if (unitParam.valueView != null) {
			TextView tv = (TextView) unitParam.valueView;
			tv.setText(UnitsFormatter.getInstance(null).getDistanceUnits());
		}

		if (trackTimeParam.valueView != null) {
			TextView tv = (TextView) trackTimeParam.valueView;
			tv.setText(TextUtils2.formatHoursMinutes(track.getStats().getDuration()));
		}

		if (timeSecParam.valueView != null) {
			TextView tv = (TextView) timeSecParam.valueView;
			tv.setText(TextUtils2.formatSeconds(track.getStats().getDuration()));
		}

		if (timeFromParam.valueView != null) {
			TextView tv = (TextView) timeFromParam.valueView;
			tv.setText(TextUtils2.formatShortTime(track.getStats().getStartTime(), use24Clock));
		}

		if (timeToParam.valueView != null) {
			TextView tv = (TextView) timeToParam.valueView;
			tv.setText(TextUtils2.formatShortTime(track.getStats().getEndTime(), use24Clock));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putInt("track", trackIndex);
		savedInstanceState.putBoolean("animated", animated);
		if(satelliteView != null)
			satelliteView.saveState(savedInstanceState);

		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Runs only on recreation; a missing key leaves no track selected (-1).
	 */
	private void restoreState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("track", -1);
			animated = savedInstanceState.getBoolean("animated");
		}
	}

	@Override
	public void onPressed(int action) {
		// Actions other than 4, 5 and 6 are ignored.
		switch (action) {
		case 4:
			navigator.zoomIn();
			break;
		case 5:
			navigator.zoomOut();
			break;

		case 6:
			updateTrackOnMap();

			break;
		}
	}

	@Override
	public void onReleased(int action) {

	}

	@Override
	public void onBoundsChanged(BoundingBox box, float zoom) {
		// Any map movement drops the pending no-connection toast.
		if (connectionToast != null)
			connectionToast.cancelToast();
		updateSegments(box);
	}
	
	/**
	 * Splits the track into runs of consecutive points inside the box; points in, in, out, in give
	 * two runs [p0, p1] and [p3]. If no point is inside, the charts keep their previous data, but
	 * the container is still redrawn.
	 */
	private void updateSegments(BoundingBox bb) {
		if(track != null) {
			ArrayList<ArrayList<Location>> segments = new ArrayList<ArrayList<Location>>();
			ArrayList<Location> currentSegment = null;
			for (Location loc : track) {
				if (bb.contains(loc)) {
					if (currentSegment == null)
						currentSegment = new ArrayList<Location>();
					currentSegment.add(loc);
				} else {
					if (currentSegment != null) {
						segments.add(currentSegment);
					}
					currentSegment = null;
				}
			}
			if (currentSegment != null)
				segments.add(currentSegment);

			if (segments.size() > 0) {
				speedChart.setSpeedSegments(segments);
				elevationChart.setDataSegments(segments);
			}
			container.invalidate();
		}
	}

	@Override
	public void onLocationSelected(int flag, Location loc) {
		// A chart touch replaces any pending task, updates the map label, hides the store button
		// until onTouchEnd and moves the replay service to the touched point.
		if(pendingTask != null)
			pendingTask.cancel();
		setLocation(flag, loc);
		
		if(googlePlayButton != null)
			googlePlayButton.setVisibility(View.INVISIBLE);
		
		seekToLocation(loc);
	}

	// flag 0 shows speed, flag 1 shows altitude
	private void setLocation(int flag, Location loc) {
		// Flags other than 0 and 1 only record the location without updating the map.
		lastLocation.set(loc);
		if (flag == 0) {
			updateSpeedText(loc);
		} else if (flag == 1) {
			updateAltitudeText(loc);
		}
	}

	private void updateSpeedText(Location loc) {
		if(satelliteView != null) {
		// Non-pro users see "---" instead of the speed, while the clock time is always shown.
		String speed = isPro ? Long.toString(Math.round(loc.getSpeed() * speedFactor)) + speedUnitLabel : "---";
		String time = TextUtils2.formatClockTime(loc.getTime(), use24Clock);

		satelliteView.showLocation(loc, speed, time);
		}
	}

	private void updateAltitudeText(Location loc) {
		if(satelliteView != null) {
			// Altitude is always shown; for non-pro users the time is passed as null.
			String altStr = Long.toString(Math.round(loc.getAltitude() * elevationFactor)) + elevationLabel;
			String time = isPro ? TextUtils2.formatClockTime(loc.getTime(), use24Clock) : null;
			satelliteView.showInfo(loc, altStr, time);
		}
	}

	@Override
	public void onTouchEnd(int flag) {
		if(googlePlayButton != null)
			googlePlayButton.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onReady(int flag) {
	}

	@Override
	public void onClick(View v) {
		if (v == googlePlayButton) {
			showProOnlyDialog();
		} else if(v == helpView) {
			helpView.setVisibility(View.INVISIBLE);
		}
	}

	protected void bindSpeedoService() {
		// Flag 0 omits BIND_AUTO_CREATE, so the connection callback arrives only once the service
		// is created by something else.
		serviceBound = getActivity().bindService(new Intent(getActivity(), UlysseSpeedoService.class), serviceConnection, 0);
	}

	/**
	 * Any exception while unbinding is logged, and serviceBound is cleared regardless so the next
	 * resume binds again.
	 */
	protected void unbindSpeedoService() {
		if (serviceBound) {
			try {
				if (speedoService != null) {
					getActivity().unbindService(serviceConnection);
					speedoService = null;
				}
				getActivity().unbindService(serviceConnection);
				speedoService = null;
			} catch (Exception e) {
				Log.e("MapFragment", e.getMessage());
			}

			serviceBound = false;
		}
	}

	/**
	 * Finds the index of the first track point whose time equals the location's time by linear
	 * scan; if none matches, the index ends at the number of points. Assumes track is non-null.
	 * The index is sent to the service with action code 7.
	 */
	private void seekToLocation(Location loc) {
		long time = loc.getTime();
		int index = 0;
		for (TrackPoint point : track) {
			if (point.getTime() == time)
				break;
			index++;
		}

		if (speedoService != null)
			speedoService.configureLocation(7, index);
	}

	private void syncPlayState() {
		if (speedoService != null) {
			playing = speedoService.isPlaying();
			// Registers for location updates only while the service is already playing; play
			// registers otherwise.
			if (playing)
				speedoService.addListener(trackIndex, this);
			// Assumes trackPlayer exists; onCreate creates it before the fragment can resume and
			// bind.
			trackPlayer.setPlay(playing);
		}
	}
	
	// =========================== player control
	@Override
	public void toStart() {
		// Stops playback, tells the service to jump with code 2, unregisters and sends code 6,
		// then shows the first point locally on the chart and map and seeks the service to it.
		playing = false;
		if (speedoService != null) {
			speedoService.configureLocation(2, 0);
			speedoService.removeListener(this);
			speedoService.configureLocation(6, 0);
		}
		trackPlayer.setPlay(playing);
		TrackPoint point = track.getPoint(0);
		speedChart.setSelection(point);
		setLocation(0, point);
		seekToLocation(point);
	}

	// called when user do seek by pressing the rewind button
	@Override
	public void rewind() {
		if (speedoService != null) {
			userSeeking = true;
			speedoService.configureLocation(4, 0);
		}
	}

	@Override
	public void play() {
		// When already playing, code 1 is resent only after a rewind or fast-forward; otherwise
		// playback starts by registering for location updates and sending code 1.
		if (speedoService != null) {
			if (playing) {
				if (userSeeking)
					speedoService.configureLocation(1, 0);
			} else {
				playing = true;
				speedoService.addListener(trackIndex, this);
				speedoService.configureLocation(1, 0);
			}
		}
	}

	@Override
	public void fastForward() {
		if (speedoService != null) {
			userSeeking = true;
			speedoService.configureLocation(5, 0);
		}
	}

	@Override
	public void toEnd() {
		// Same as toStart but uses code 3 and the last point, track.size() - 1.
		playing = false;
		if (speedoService != null) {
			speedoService.configureLocation(3, 0);
			speedoService.removeListener(this);
			speedoService.configureLocation(6, 0);
		}
		trackPlayer.setPlay(playing);
		TrackPoint point = track.getPoint(track.size() - 1);
		speedChart.setSelection(point);
		setLocation(0, point);
		seekToLocation(point);
	}

	// ====================== Replay Playback listener =============================
	@Override
	public void onLocation(Location loc) {
		// Each replayed location moves the chart selection and updates the speed label on the map.
		speedChart.setSelection(loc);
		setLocation(0, loc);
	}

	public void onPositionChanged(Coordinate coord, float bearing) {
	}

	@Override
	public void onEnd() {
	}

	@Override
	public void pause() {
		// Unregisters from the service and sends code 6; the player button state is left unchanged
		// here.
		playing = false;
		if (speedoService != null) {
			speedoService.removeListener(this);
			speedoService.configureLocation(6, 0);
		}
	}

	@Override
	public void onPoiSelected(PoiItem poi) {
	}

	@Override
	public void onMapTap(GeoPoint center, float radius) {
	}

	@Override
	public void reset() {
		// Refits the map to the track and reapplies the satellite map type if the user chose it.
		updateTrackOnMap();
		if(showSatView)
			satelliteView.setMapType(2);
	}

	/**
	 * The message is read when the runnable fires; the Handler uses the looper of the thread that
	 * creates it, which is onResume's thread here.
	 */
	private class DelayedToast {
		// A Handler is used to delay the display of the toast
		private Handler handler = new Handler();

		// The runnable that will display the toast
		private Runnable toastRunnable = new Runnable() {
			public void run() {
				Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
			}
		};

		private final String message;

		public DelayedToast(String message, long delayMs) {
			this.message = message;

			scheduleToast(delayMs);
		}

		private void scheduleToast(long delayMs) {
			// Removing any earlier posting first keeps at most one toast pending.
			handler.removeCallbacks(toastRunnable);
			handler.postDelayed(toastRunnable, delayMs);
		}

		public void cancelToast() {
			handler.removeCallbacks(toastRunnable);
		}
	}
	
	private static class CancelableTask {
		private boolean cancelled;
		private Handler handler;
		private Runnable action;
		
		/**
		 * Marks the task cancelled and removes its action from the handler's queue so it will not
		 * run.
		 */
		public void cancel() {
			cancelled = true;
			handler.removeCallbacks(action);
		}
	}
}
