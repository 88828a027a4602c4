/*
 * Turns incoming speed samples into a rounded speed in the chosen units, checks it against a list
 * of speed limits, and plays, fades or announces alert tones as the speed crosses a limit's zones.
 * Speed, position, trip and GPS values arrive through event-bus handlers or setters and are cached
 * in fields. processSpeed and the update methods then push those values into the attached
 * speedometer view under a shared lock. onReset must run before speeds mean anything, because it
 * loads the unit factor and the stored limits; until then the factor is zero and every level is 0.
 * Tone choice depends on the previous level, so samples must be processed in arrival order.
 */
package com.valnozo.core.sensors;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.valnozo.core.R;
import com.valnozo.core.SpeedometerApplication;
import com.valnozo.core.data.AlertSettings;
import com.valnozo.core.data.TripStatus;
import com.valnozo.core.data.ViewSettings;
import com.valnozo.core.events.SpeedEvent;
import com.valnozo.core.events.TimeToFixEvent;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.views.SpeedometerView;
import com.valnozo.core.widget.SoundPlayer;
import com.valnozo.core.widget.TtsAnnouncer;
import com.valnozo.toolcore.events.LocationPair;
import com.valnozo.toolcore.events.Vec3;
import com.valnozo.util.ToolBase;

import java.io.IOException;
import java.util.ArrayList;
import de.greenrobot.event.EventBus;

public class SpeedAlarmPanel extends ToolBase implements MediaPlayer.OnErrorListener, GpsTool.GpsListener 
{
	private static String TAG = "Speedometer";
	
	final private static String[] LOCATION_PERMISSIONS = {
		"android.permission.ACCESS_FINE_LOCATION",
		"android.permission.ACCESS_COARSE_LOCATION",
	};
	
	final private static String[] LOCATION_PERMISSIONS_BACKUP = {
		"android.permission.ACCESS_FINE_LOCATION",
		"android.permission.ACCESS_COARSE_LOCATION",
	};

	private static int defaultUnits = 1;

	Context		context = null;
	/**
	 * Ordered list of limits; lookups take the first match, and onReset refills this same list in
	 * place for the selected units.
	 */
	private ArrayList<AlertSettings>	speedLimits = new ArrayList<AlertSettings>();
	private boolean monitorTimeouts = false;
	
	private int currentLimitIndex = 0;
	SpeedometerView view = null;

	/**
	 * Serialises every access to view in the methods that synchronize on it, so a view swapped by
	 * setView or clearView is not used halfway through an update.
	 */
	private Object lock = new Object();

	private boolean gpsRecent = true;
	private long lastGpsTime = 0;

	private boolean paused = false;
	/**
	 * Tag and uri of the tone last started; a tone is only restarted when its uri differs from
	 * lastSoundUri, and clearing both lets the next crossing play again.
	 */
	private String lastSoundTag = null;
	private Uri lastSoundUri = null;
	private int soundState = 0;
	public int limitLevel = 0; // limit-rounded speed value
	public float displaySpeed = 0; 
	private float maxSpeed = 0;
	public boolean soundEnabled = true;
	public int alertState = 0;
	private float speed = 0;

	private TripStatus currentTrip = null;
	private TripStatus todayTrip = null;
	private ViewSettings gpsStatus = null;

	private float bearing = 0;
	private float latitude = 0;
	private float longitude = 0;

	public boolean hasInputTimeout = true;

	// preferences
	private int speedUnits = 0;
	/**
	 * Multiplier from the incoming speed to the display units; 3.6, 2.236936 and 1.943844 are the
	 * metre-per-second conversions to km/h, mph and knots, and the value stays zero until onReset
	 * sets it.
	 */
	private double unitFactor = 0;
	private boolean usedKmh = false, usedMph = false, usedKnots = false;
	private boolean useSpeedLimits = true;
	boolean allowLimitsSound = true;
	private boolean nightMode = false;
	private SoundPlayer tonePlayer;

	public SpeedAlarmPanel(Context context) {
		super(context);
		this.context = context;

		usesLocation = true;
		usesHeading = false;
		usesDeviceOrientation = true;
		usesOneSecUpdate = true;
		hasCarMode = true;
		
		requestPermissions(context);

		// Kilometre defaults (units 0) are in place before any preferences are read; onReset
		// replaces them.
		SpeedLimitUtils.fillDefaultLimits(this.speedLimits, 0);

		// The player is fetched once and initialised with this context; while it is null, every
		// tone branch is skipped.
		tonePlayer = SoundPlayer.getInstance();
		if (tonePlayer != null) {
			tonePlayer.init(this.context);
			currentLimitIndex = tonePlayer.getSavedVolume();
		}
	}
	
	private void requestPermissions(Context context) {
		((SpeedometerApplication) context.getApplicationContext()).dataStore.register("Speedometer", 0, true, LOCATION_PERMISSIONS, LOCATION_PERMISSIONS_BACKUP);
	}

	/**
	 * Builds a fresh view on each call, resets it, sizes it to the given bounds and hands it the
	 * limit list.
	 */
	public View createView(Context context, int left, int top, int right, int bottom) {
		view = new SpeedometerView(context);
		if (view != null) {
			view.reset();
			view.setDimensions(left, top, right, bottom);
			view.setLimits(speedLimits);
		}
		return view;
	}

	/**
	 * Does nothing while paused. Trip and GPS status are only handed over when the view has none,
	 * so the view's own status objects are not replaced on every refresh; position and bearing are
	 * pushed every time before the redraw.
	 */
	public void updateView() {
		if ( !paused ) {
			if (System.currentTimeMillis() - lastGpsTime > 5000) {
				gpsRecent  = true;
			} else {
				gpsRecent  = false;
			}
			
			synchronized (lock) {
				if (view != null) {
					if (!view.hasTrip())
						view.setCurrentTripStatus(currentTrip);
					
					if (!view.hasTodayTrip())
						view.setTodayTripStatus(todayTrip);
					
					if (!view.hasGps())
						view.setCurrentGpsStatus(gpsStatus);
					
					view.setAverageSpeeds(latitude, longitude);
					view.setBearing(bearing);
					view.invalidate();
				}
			}
		}
	}

	/**
	 * The event's y is stored as latitude and its x as longitude.
	 */
	public void onEvent(Vec3 event) {
		setPosition(event.y, event.x);
	}
	
	public void onEvent(SpeedEvent event) {
		// process the speed
		processSpeed(event.speed);
	}
	
	/**
	 * Only the fix time is kept; updateView compares it with the wall clock.
	 */
	public void onEvent(LocationPair event) {
		lastGpsTime = event.second.getTime();
	}
	
	/**
	 * true unregisters from the event bus and false registers; the same flag also stops updateView
	 * from drawing.
	 */
	public void setEventsEnabled(boolean paused) {
		this.paused = paused;
		if (this.paused) {
			EventBus.getDefault().unregister(this);
		} else {
			EventBus.getDefault().register(this);
		}
	}
	
	public  void onShow() {
	}
	
	public  void onHide() {
	}
	

	/**
	 * If the matched limit's edge equals limitLevel, or the level lies inside its edge zone, the
	 * state is 1; a matched limit beyond its edge gives 2; no match gives 0. Only a change posts a
	 * TimeToFixEvent, so repeated samples in one state post nothing.
	 */
	private void updateAlertState(int level, AlertSettings currentLimit) {
		int prevAlertState = alertState;
		
		// update alarm indicator state
		if ( currentLimit != null )	{
			if (currentLimit.edge == limitLevel)	{
				alertState = 1;
			} else if (currentLimit.isWithinEdge(limitLevel)) {
				alertState = 1;
			} else {
				alertState = 2;
			}
		} else {
			alertState = 0;
		}
		
		// post an event if the state has changed
		if (prevAlertState != alertState) {
			EventBus.getDefault().post(new TimeToFixEvent(alertState));
		}
	}

	
	public void processSpeed(float inputSpeed)
	{
		speed = inputSpeed;
		if (maxSpeed < speed) maxSpeed = speed;
		
		// The old level must be read before limitLevel is overwritten, because tone choice
		// compares old and new level to tell speeding up from slowing down.
		int prevLevel = limitLevel;
		limitLevel = toRoundedUnits(speed);
		displaySpeed = toDisplaySpeed(speed);

		if (useSpeedLimits && allowLimitsSound) {
			// The first limit whose isWithinMax accepts the level is used; when none does, a limit
			// that isInRange reports for the jump between old and new level still gets a single
			// over or below tone.
			AlertSettings currentLimit = SpeedLimitUtils.findLimit(speedLimits, limitLevel);
			updateAlertState(limitLevel, currentLimit);

			if (currentLimit != null ) {
				playLimitSound(prevLevel, currentLimit);
			} else {
				currentLimit = SpeedLimitUtils.findLimitForRange(speedLimits, prevLevel, limitLevel);
				if ( currentLimit == null ) {
					stopAlarmIfPlaying();
				} else {
					boolean doOver = prevLevel < limitLevel;
					if (soundEnabled && tonePlayer != null) {
						// && binds tighter than ||, so this reads as (rising and an over tone is
						// set) or (falling and a below tone is set); otherwise any playing tone is
						// faded.
						if ( doOver && currentLimit.toneO.uri != null || !doOver && currentLimit.toneB.uri != null) {
							try {
								if ( doOver ) {
									tonePlayer.play(currentLimit.toneO.uri, currentLimit.toneO.mode);
								} else {
									tonePlayer.play(currentLimit.toneB.uri, currentLimit.toneB.mode);
								}
							} catch (Exception ex) {
								// On any playback failure the player is reset, and the bundled
								// alarm resource is loaded, prepared and started instead; a second
								// failure is only logged.
								tonePlayer.reset();
								try {
									playRawAlarm(context.getResources(), tonePlayer, R.raw.in_call_alarm);
									tonePlayer.prepare();
									tonePlayer.start();
								} catch (Exception ioEx ) {
									Log.e(TAG, "Failed to play alarm tone", ioEx);
								}
							}   
							lastSoundTag = "PREF_SOUND_OVER";
							lastSoundUri = currentLimit.toneO.uri;
						} else {
							stopAlarmIfPlaying();
						}
					}
				}
			}
		}

		// A reset requested by the view zeroes the running maximum after this sample was counted,
		// so the view shows 0 and the maximum restarts from the next sample.
		synchronized (lock) {
			if (view != null) {
				if (view.maxSpeedReset) {
					maxSpeed = 0;
					view.maxSpeedReset = false;
				}
				view.setMaxSpeed(maxSpeed);
				view.setSpeed(speed);
			}
		}
	}
	
	/**
	 * Acts only when the level changed; an unchanged level leaves any tone as it is. Rising picks
	 * the edge, speed-up or over tone by where the new level sits, while falling uses the below
	 * tone at or within the edge and fades otherwise.
	 */
	protected void playLimitSound(int prevLevel, AlertSettings currentLimit) {
		if (prevLevel < limitLevel) {
			// play sound if it's present && we are in crossing state
			if (soundEnabled && tonePlayer != null) {
				try {
					if (currentLimit.edge == limitLevel)	{
						// Drive right edge tone
						if (currentLimit.toneE.uri == null) {
							stopAlarmIfPlaying();
						} else {
							// Starts the tone only when none is recorded or a different uri was
							// last started, so repeated rising samples in the same zone do not
							// restart it.
							if (lastSoundUri == null || !currentLimit.toneE.uri.equals(lastSoundUri)) {
								tonePlayer.play(currentLimit.toneE.uri, currentLimit.toneE.mode);
								lastSoundTag = "PREF_SOUND_EDGE";
								lastSoundUri = currentLimit.toneE.uri;
							}
						}
					} else if (currentLimit.isWithinEdge(limitLevel)) {
						// Still within edge area
						if (currentLimit.toneM.uri == null) {
							stopAlarmIfPlaying();
						} else {
							if (lastSoundTag == null || !currentLimit.toneM.uri.equals(lastSoundUri)) {
								tonePlayer.play(currentLimit.toneM.uri, currentLimit.toneM.mode);
								lastSoundTag = "PREF_SOUND_SPEEDUP";
								lastSoundUri = currentLimit.toneM.uri;
							}
						}
					} else if (currentLimit.isAboveEdge(limitLevel)) {
						// Drive above edge: cross the speed limit tone, and say the speed when voice is on
						if (currentLimit.voice) {
							// The level is spoken on each rising change above the edge, before and
							// independently of the check that may skip restarting the tone.
							TtsAnnouncer.getInstance(context.getApplicationContext()).announce(String.valueOf(limitLevel));
						}
						if (currentLimit.toneO.uri == null) {
							stopAlarmIfPlaying();
						} else {
							if (lastSoundTag == null || !currentLimit.toneO.uri.equals(lastSoundUri)) {
								tonePlayer.play(currentLimit.toneO.uri, currentLimit.toneO.mode);
								lastSoundTag = "PREF_SOUND_OVER";
								lastSoundUri = currentLimit.toneO.uri;
							}
						}
					} else {
						// Below limit: silence 
						lastSoundTag = null;
						lastSoundUri = null;
						tonePlayer.startFade();
					}
				} catch (Exception ex) {
					Log.v(TAG, "Using internal alarm tone");
					try {
						tonePlayer.reset();
						playRawAlarm(context.getResources(), tonePlayer, R.raw.in_call_alarm);
						tonePlayer.prepare();
						tonePlayer.start();
					} catch (Exception ex2 ) {
						Log.e(TAG, "Failed to play alarm tone", ex2);
					}
				}
			}
		} else if (prevLevel > limitLevel) {
			// play sound if it's present && we are in crossing state
			if (soundEnabled && tonePlayer != null) {
				try {
					if (currentLimit.edge == limitLevel)	{
						// Drive right edge tone
						if (currentLimit.toneB.uri == null) {
							stopAlarmIfPlaying();
						} else {
							if (lastSoundUri == null || !currentLimit.toneB.uri.equals(lastSoundUri))  {
								tonePlayer.play(currentLimit.toneB.uri, currentLimit.toneB.mode);
								lastSoundTag = "PREF_SOUND_BELOW";
								lastSoundUri = currentLimit.toneB.uri;
							}
						}
					} else if (currentLimit.isWithinEdge(limitLevel)) {
						// Still within edge area
						if (currentLimit.toneB.uri == null) {
							stopAlarmIfPlaying();
						} else {
							// Apart from a new below tone, the speed-up tone also counts as
							// already playing here, so slowing down inside the edge zone keeps the
							// speed-up tone instead of switching.
							if (lastSoundTag == null || 
								(!currentLimit.toneB.uri.equals(lastSoundUri) && (currentLimit.toneM.uri == null || !currentLimit.toneM.uri.equals(lastSoundUri)))) {
								tonePlayer.play(currentLimit.toneB.uri, currentLimit.toneB.mode);
								lastSoundTag = "PREF_SOUND_BELOW";
								lastSoundUri = currentLimit.toneB.uri;
							}
						}
					} else {
						// Below limit: silence 
						lastSoundTag = null;
						lastSoundUri = null;
						tonePlayer.startFade();
					}
				} catch (Exception ex) {
					Log.v(TAG, "Using internal alarm tone");
					try {
						tonePlayer.reset();
						playRawAlarm(context.getResources(), tonePlayer, R.raw.in_call_alarm);
						tonePlayer.prepare();
						tonePlayer.start();
					} catch (Exception ex2 ) {
						Log.e(TAG, "Failed to play alarm tone", ex2);
					}
				}
			}
		} 
	}
	
	public void setPosition(float aLatitude, float aLongitude) {
		latitude = aLatitude;
		longitude = aLongitude;
	}

	public void setCurrentTrip(TripStatus trip) {
		currentTrip = trip;
	}

	public void setTodayTrip(TripStatus trip) {
		todayTrip = trip;
	}

	public void setGpsStatus(ViewSettings gps) {
		gpsStatus = gps;
	}

	public void setBearing(float bearing) {
		this.bearing = bearing;
	}

	/**
	 * Fades only when sound is enabled and something is playing, but always clears the last-tone
	 * record so the next crossing plays afresh.
	 */
	private void stopAlarmIfPlaying() {
		if (soundEnabled) {
			if (tonePlayer != null && tonePlayer.isPlaying())	{
				tonePlayer.startFade();
			}
		}
		lastSoundTag = null;
		lastSoundUri = null;
	}
	
	/**
	 * Unlike stopAlarmIfPlaying, this fades regardless of soundEnabled; onReset calls it when
	 * limit sounds are turned off.
	 */
	public void silenceAlarm()
	{
		if (tonePlayer != null && tonePlayer.isPlaying())	{
			tonePlayer.startFade();
		}
		lastSoundTag = null;
		lastSoundUri = null;
	}
	
	/**
	 * Stops at once rather than fading, and leaves the last-tone record untouched.
	 */
	public void stopPlayback() {
		if (tonePlayer != null && tonePlayer.isPlaying()) {
			tonePlayer.stop();
		}
	}
	
    /**
     * The raw resource is read through a descriptor with its start offset and length, because it
     * sits inside the application package. The descriptor is closed once the player has its data
     * source, and the caller must still prepare and start the player.
     */
    private void playRawAlarm(Resources resources, MediaPlayer player, int id) throws IOException {
        AssetFileDescriptor afd = resources.openRawResourceFd(id);

        if (afd != null && player != null) {
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
        }
    }

    /**
     * Rounds half up: 13.9 m/s at factor 3.6 is 50.04, adding 0.5 and flooring gives 50, while
     * 14.03 m/s gives 50.508 and rounds to 51.
     */
    private int toRoundedUnits(float speed) {
    	return (int) Math.floor(speed * unitFactor  + 0.5);
    }
    
    /**
     * Unrounded counterpart of toRoundedUnits, kept for display.
     */
    private float toDisplaySpeed(float speed) {
    	return (float) (speed * unitFactor);
    }
	
	@Override
	public void onGpsUpdate(boolean timeoutStatus, boolean firstFix, int visible, int inFix) {
		// Stored so that setView can hand the timeout state to a view attached later.
		hasInputTimeout = timeoutStatus;
		synchronized (lock) {
			if (view != null) {
				view.setInputTimeout(timeoutStatus);
			}
		}
	}

	@Override
	public void onReset() {
		super.onReset();
		SharedPreferences settings = ProfileManager.getCurrentPrefs(context);
		if (settings != null)
		{
			monitorTimeouts = settings.getBoolean("PREF_MONITOR_TIMEOUTS", false);
			useSpeedLimits = settings.getBoolean("PREF_USE_SPEED_LIMITS", true);
			allowLimitsSound = settings.getBoolean("PREF_ALLOW_LIMITS_SOUND", true);
			if (!allowLimitsSound) silenceAlarm();
			
			// Integer.parseInt throws NumberFormatException if the stored unit string is not a
			// number.
			speedUnits = Integer.parseInt(settings.getString("PREF_SPEED_UNITS", "1"));
			// 1 = miles, 2 = knots, anything else = kilometres
			switch (speedUnits)	{
			case 1: unitFactor = 2.236936;
				if (!usedMph) {
					usedMph = true;
				}
				break;
			case 2: unitFactor = 1.943844;
				if (!usedKnots) {
					usedKnots = true;
				}
				break;
			default:
				unitFactor = 3.6;
				if (!usedKmh) {
					usedKmh = true;
				}
				break;
			}

			// load limits for the current units, falling back to the defaults
			if (!SpeedLimitUtils.loadLimits(speedLimits, settings, speedUnits)) {
				SpeedLimitUtils.fillDefaultLimits(speedLimits, speedUnits);
				SpeedLimitUtils.saveLimits(speedLimits, settings, speedUnits);
			}
		}

		// The view is given the list and reset only after the limits are reloaded, so it draws the
		// limits for the new units.
		synchronized (lock) {
			if (view != null) {
				view.setLimits(speedLimits);
				view.reset();
			}
		}
	}
	
	public void clearView() {
		synchronized (lock) {
			view = null;	
		}
	}

	/**
	 * Pushes every cached value into the newly attached view so it shows the current state at
	 * once, honouring a pending max-speed reset from that view before the maximum is sent; a null
	 * argument just detaches.
	 */
	public void setView(View aView) {
		synchronized (lock) {
			view = (SpeedometerView) aView;
			
			if (view != null) {
				view.setNightMode(nightMode);
				
				view.setSpeed(speed);
				if (view.maxSpeedReset) {
					maxSpeed = 0;
					view.maxSpeedReset = false;
				}
				view.setInputTimeout(hasInputTimeout);
				view.setMaxSpeed(maxSpeed);
				view.setLimits(speedLimits);
				view.setCurrentTripStatus(currentTrip);
				view.setTodayTripStatus(todayTrip);
				view.setCurrentGpsStatus(gpsStatus);
			}
		}
	}
	
	public View getView() {
		return view;
	}
	
	public boolean hasView() {
		return (view != null);
	}

	/**
	 * False when no view is attached; otherwise the view's isHudMinimal answer.
	 */
	public boolean isViewActive() {
		boolean active = false;
		synchronized (lock) {
			if (view != null) {
				active = view.isHudMinimal();
			} 
		}
		return active;
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e(TAG, "Error occurred while playing audio.");
        mp.stop();
        mp.release();
        tonePlayer = null;
        return false;
    }
}
