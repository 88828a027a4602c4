/*
 * Converts raw speed readings into the chosen display unit, matches them against an ordered list
 * of speed-limit bands, and drives alarm sounds and a SpeedometerView from the result. setSpeed is
 * the main path: it tracks the maximum, rounds the speed, picks a band, plays or fades a sound
 * through AlarmPlayer, then updates the view. onUpdatePreferences must run before speeds mean
 * anything, because it sets the unit coefficient (zero until then) and loads the bands for that
 * unit from the current profile. oneSecUpdate flags a GPS timeout and pushes trip, GPS,
 * average-speed and bearing state to the view. Most code that reads mView and calls into it holds
 * the viewAccess lock.
 */
package com.valnozo.core.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Parcel;
import android.util.Log;
import android.view.View;

import com.valnozo.core.R;
import com.valnozo.core.content.SpeedLimit;
import com.valnozo.core.content.TripStatus;
import com.valnozo.core.content.UlysseGpsStatus;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.views.SpeedometerView;
import com.valnozo.core.widget.AlarmPlayer;
import com.valnozo.lib.LocationEx;
import com.valnozo.lib.UlysseTool;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class Speedometer extends UlysseTool 
	implements 	GPSTool.OnGpsStatusUpdatedListener, MediaPlayer.OnErrorListener {
	
	static private String TAG = "Speedometer";

    /**
     * Colour states written to currLimit by setLimitColor: no band, within or at the band, or
     * above it.
     */
    public static final int NO_LIMIT = 0;
    public static final int GREEN_LIMIT = 1;
    public static final int RED_LIMIT = 2;
    
	Context mContext = null;
	/**
	 * Ordered bands; both findLimit overloads return the first match in this order. readLimits,
	 * saveLimits and setDefaultLimits lock on the list itself while rebuilding or walking it.
	 */
	private ArrayList<SpeedLimit> limits = new ArrayList<SpeedLimit>();
	private int playerVolume = 0;

	/**
	 * The flags tell the base class which inputs this tool wants: location, device orientation and
	 * one-second ticks, but not heading. Default bands are set for unit code 0 (the km/h set)
	 * until preferences are read. The alarm player may be null, and every sound path checks for
	 * that.
	 */
	public Speedometer(Context context) {
		super(context);
		mContext = context;
		
	    // disable heading input, use device orientation
	    usesLocation = true;
	    usesHeading = false;
	    usesDeviceOrientation = true;
	    usesOneSecUpdate = true;
	    hasCarMode = true;

	    setDefaultLimits(0);

	    mMediaPlayer = AlarmPlayer.getInstance();
		if(mMediaPlayer != null) {
			mMediaPlayer.init(mContext);
			playerVolume = mMediaPlayer.getInitVolume();
		}
	}
	
	SpeedometerView mView = null;
    /**
     * Lock object guarding mView, so that destroyView cannot clear the view while another block is
     * updating it.
     */
    private Object viewAccess = new Object();

	private boolean gpsInputTimeout = true;
	private long lastFixTime = 0;
	/**
	 * The name and URI of the sound last started. Sound paths compare against them so that
	 * repeated updates in the same band do not restart the same sound; stopAlarmSound and
	 * setSilence clear both.
	 */
	private String lastPlaySound = null;
	private Uri lastPlaySoundUri = null;
	private int lastPlayedLimit = 0;
	/**
	 * Speed in display units, rounded half up; limit lookups use this value, not the raw speed.
	 */
	public int currSpeed = 0;
	public float currSpeedF = 0;
	/**
	 * Kept in raw input units, because setSpeed compares it with the speed before conversion.
	 */
	private float maxSpeed = 0;

	private AlarmPlayer mMediaPlayer;
	public boolean useAlarmSound = true;

	public int currLimit = NO_LIMIT;
	/**
	 * The last raw speed, kept so attachView can show it on a newly attached view.
	 */
	private float inputSpeed = 0;


	private TripStatus currTripStatus = null;
	private TripStatus todayTripStatus = null;

	private UlysseGpsStatus currGpsStatus = null;
	private float currBearing = 0;

	private float avrSpeedTotal = 0;
	private float avrSpeedMove = 0;

	/**
	 * Static, so every Speedometer instance shares the last orientation set.
	 */
	private static int deviceOrientation = Configuration.ORIENTATION_PORTRAIT;
	public boolean lastGpsDelay = true;
    
	
	@Override
	public View createView(Context context, int widthBig, int heightBig, int widthSmall, int heightSmall) {

		mView = new SpeedometerView(context);
		if (mView != null) {
			mView.init(widthBig, heightBig, widthSmall, heightSmall);
			mView.setLimits(limits);
		}

		return mView;
	}

	@Override
	public void oneSecUpdate() {
		
		// check last update
        long time = System.currentTimeMillis();
        
        // The tick compares wall-clock time with the time of the last fix. Before any fix
        // lastFixTime is 0, so the flag stays true; with a fix at t and a tick at t+6000 ms, 6000
        // > 5000 and the timeout flag is set.
        if (time - lastFixTime > 5000) {
        	gpsInputTimeout = true;
        } else {
        	gpsInputTimeout = false;
        }
        
        // update graphics display
		synchronized (viewAccess) {
			
			if (mView != null) {
				
				// Trip and GPS status are pushed only while the view reports them unset, whereas
				// average speeds and bearing are pushed on every tick.
				if (!mView.isCurrTripStatusSet())
					mView.setCurrentTripStatus(currTripStatus);
				if (!mView.isTodayTripStatusSet())
					mView.setTodayTripStatus(todayTripStatus);

				if (!mView.isGpsStatusSet())
					mView.setCurrentGpsStatus(currGpsStatus);
				mView.setAverageSpeeds(avrSpeedTotal, avrSpeedMove);
				mView.setBearing(currBearing);

				mView.invalidate();
			}
		}
		
		return;
	}
    
	@Override
	public void setLocation(Location loc) {
		lastFixTime = loc.getTime();
	}

	@Override    
	public void setLocation(LocationEx loc) {
		lastFixTime = loc.getTime();
	}

	@Override
	public void setCarMode(boolean set) {
	}

	@Override
	public void setDeviceOrientation(int orientation) {
		deviceOrientation = orientation;
	}

	@Override
	public void setHeading(float heading) {
		// ignored
	}

	@Override
	public void setPause(boolean value) {
		// Pause handling not required 
	}
	
	/**
	 * Uses currSpeed rather than the speed argument, which is the same value at its only call. An
	 * exact edge or a speed below the edge gives GREEN_LIMIT, anything else gives RED_LIMIT, and
	 * no band gives NO_LIMIT.
	 */
	private void setLimitColor(int speed, SpeedLimit limit) {
		if (limit != null) {
			if (limit.edge == currSpeed) {
				currLimit = GREEN_LIMIT;
			} else {
				if (limit.isBelow(currSpeed)) {
					currLimit = GREEN_LIMIT;
				} else {
					currLimit = RED_LIMIT;
				}
			}
		} else {
			currLimit = NO_LIMIT;
		}
	}
	
	
	public void setSpeed (float speed) {
		
		inputSpeed = speed;

		// update maximum speed counter
		if (maxSpeed < speed)
			maxSpeed = speed;

		int lastSpeed = currSpeed;
		// Conversion example: a raw 13.9 with the km/h coefficient 3.6 gives 50.04, plus 0.5 gives
		// 50.54, floored to 50; with the mph coefficient 2.236936 it gives 31.09, displayed as 31.
		currSpeed = makeCurrentSpeed(speed);
		currSpeedF = makeCurrentSpeedFloat (speed);

		// Band and alarm logic runs only while both the speed-limit and the limit-sound
		// preferences are on.
		if (useSpeedLimits && newUseAlarmSound) {
			// find current limit
			SpeedLimit limit = findLimit(currSpeed);
			setLimitColor(currSpeed, limit);

			// limit HIT, sound is up to hit limit
			if (limit != null) {
				playAlarmSound(lastSpeed, limit);
			}
			else {
				// check for exceeding any limit
				SpeedLimit limit1 = findLimit(lastSpeed, currSpeed);
				if (limit1 == null ) {
					stopAlarmSound();
				}
				else {
					// Equal speeds count as not going up, so they take the soundBack branch.
					boolean goUp = lastSpeed < currSpeed;

					// play exceed or below sounds
					if (useAlarmSound && mMediaPlayer!= null) {
						if ((goUp && limit1.soundOver.sound == null) || (!goUp && limit1.soundBack.sound == null)) {
							stopAlarmSound();
						}
						else {
							try {
								if (goUp) {
									mMediaPlayer.playAlarm(limit1.soundOver.sound, limit1.soundOver.repeat);
								}
								else {
									mMediaPlayer.playAlarm(limit1.soundBack.sound, limit1.soundBack.repeat);
								}
							}
							catch(Exception e) {
								mMediaPlayer.reset();
								  try {
									setDataSourceFromResource(mContext.getResources(), mMediaPlayer, R.raw.in_call_alarm);
									mMediaPlayer.prepare();
									mMediaPlayer.start();
								} catch (Exception e1) {
									Log.e(TAG, "Failed to play alarm tone", e1);
								}
							}
							lastPlaySound = "PREF_SOUND_OVER";
							lastPlaySoundUri = limit1.soundOver.sound;
						}	
					}
				}
			}
		}

		// display the view
		synchronized (viewAccess) {
			if (mView != null) {
				
				// The view raises maxSpeedReset to ask for a reset; it is consumed here and in
				// attachView, so the maximum restarts from 0.
				if (mView.maxSpeedReset) {
					maxSpeed = 0;
					mView.maxSpeedReset = false;
				}
				mView.setMaxSpeed(maxSpeed);	
				// The view gets the raw speed, not the converted currSpeed.
				mView.setSpeed(speed);
			}
		}
    }
	
	/**
	 * Picks a sound by direction of change: when rising, soundEdge at the exact edge, soundSpeedUp
	 * below it and soundOver above it; when falling, soundBack at the edge or below it. Equal
	 * speeds play nothing. A sound restarts only when its URI differs from lastPlaySoundUri.
	 */
	protected void playAlarmSound(int lastSpeed, SpeedLimit limit) {
		if (lastSpeed < currSpeed) {
			// play speed up sound
			if (useAlarmSound && mMediaPlayer!= null) {
				try {
					if (limit.edge == currSpeed) {	// exact hit 
						if (limit.soundEdge.sound == null){
							stopAlarmSound();
						} else {
							if (lastPlaySoundUri == null || !limit.soundEdge.sound.equals(lastPlaySoundUri)) {
								mMediaPlayer.playAlarm(limit.soundEdge.sound, limit.soundEdge.repeat);
								lastPlaySound = "PREF_SOUND_EDGE";
								lastPlaySoundUri = limit.soundEdge.sound;
								
							}
						}
					} else {		// speedup
						if (limit.isBelow(currSpeed)) {
							if (limit.soundSpeedUp.sound == null){
								stopAlarmSound();
							} else {
								if (lastPlaySound == null || !limit.soundSpeedUp.sound.equals(lastPlaySoundUri)) {
									mMediaPlayer.playAlarm(limit.soundSpeedUp.sound, limit.soundSpeedUp.repeat);
									lastPlaySound = "PREF_SOUND_SPEEDUP";
									lastPlaySoundUri = limit.soundSpeedUp.sound;
								}
							}
						} else {	// exceed
							if (limit.isAbove(currSpeed)) {
								if (limit.soundOver.sound == null){
									stopAlarmSound();
								} else {
									if (lastPlaySound == null || !limit.soundOver.sound.equals(lastPlaySoundUri)) {
										mMediaPlayer.playAlarm(limit.soundOver.sound, limit.soundOver.repeat);										
										lastPlaySound = "PREF_SOUND_OVER";
										lastPlaySoundUri = limit.soundOver.sound;
									}
								}
							} else {
								lastPlaySound = null;
								lastPlaySoundUri = null;
								mMediaPlayer.fade();
							}
						}
					}
				}
				catch(Exception e) {
					// fall back to the built-in alarm tone
				    Log.v(TAG, "Using internal alarm tone");
				    try {
						mMediaPlayer.reset();
					    setDataSourceFromResource(mContext.getResources(), mMediaPlayer, R.raw.in_call_alarm);
						mMediaPlayer.prepare();
						mMediaPlayer.start();
					} catch (Exception e1) {
						Log.e(TAG, "Failed to play alarm tone", e1);
					}
				}
			}
		}
		else {
			// play slow down sound
			if (lastSpeed > currSpeed) {
				if (useAlarmSound && mMediaPlayer!= null) {
					try {
						if (limit.edge == currSpeed) {
							if (limit.soundBack.sound == null){
								stopAlarmSound();
							} else {
								if (lastPlaySoundUri == null || !limit.soundBack.sound.equals(lastPlaySoundUri)) {
									mMediaPlayer.playAlarm(limit.soundBack.sound, limit.soundBack.repeat);									
									lastPlaySound = "PREF_SOUND_BELOW";
									lastPlaySoundUri = limit.soundBack.sound;
								}
							}
						} else {
							if (limit.isBelow(currSpeed)) {
								if (limit.soundBack.sound == null){
									stopAlarmSound();
								} else {
									// Besides skipping a soundBack that is already playing, this
									// also leaves a playing soundSpeedUp running instead of
									// replacing it with soundBack.
									if (lastPlaySound == null || (!limit.soundBack.sound.equals(lastPlaySoundUri) && (limit.soundSpeedUp.sound == null || !limit.soundSpeedUp.sound.equals(lastPlaySoundUri)))) {
										mMediaPlayer.playAlarm(limit.soundBack.sound, limit.soundBack.repeat);										
										lastPlaySound = "PREF_SOUND_BELOW";
										lastPlaySoundUri = limit.soundBack.sound;
									}
								}
							} else {
								lastPlaySound = null;
								lastPlaySoundUri = null;
								mMediaPlayer.fade();
							}
						}
					}
					catch(Exception e) {
						// fall back to the built-in alarm tone
					    Log.v(TAG, "Using internal alarm tone");
					    try {
							mMediaPlayer.reset();
						    setDataSourceFromResource(mContext.getResources(), mMediaPlayer, R.raw.in_call_alarm);
							mMediaPlayer.prepare();
							mMediaPlayer.start();
						} catch (Exception e1) {
							Log.e(TAG, "Failed to play alarm tone", e1);
						}
					}
				}
			}
		}
	}

	public void setAverageSpeeds (float total, float move) {
		avrSpeedTotal = total;
		avrSpeedMove = move;
	}
	
	public void setCurrentTripStatus(Parcel p) {
		currTripStatus = TripStatus.CREATOR.createFromParcel(p);
	}
	public void setCurrentTripStatus(TripStatus p) {
		currTripStatus = p;
	}
	
	public void setTodayTripStatus(Parcel p) {
		todayTripStatus = TripStatus.CREATOR.createFromParcel(p);
	}
	public void setTodayTripStatus(TripStatus p) {
		todayTripStatus = p;
	}
	
	public void setCurrentGpsStatus(Parcel p) {
		currGpsStatus = UlysseGpsStatus.CREATOR.createFromParcel(p);
	}
	public void setCurrentGpsStatus(UlysseGpsStatus p) {
		currGpsStatus = p;
	}

	public void setBearing(float bearing) {
		currBearing = bearing;
	}

	/**
	 * Fades only when alarm sounds are enabled. Unlike setSilence it respects useAlarmSound, but
	 * both clear the record so the next alarm plays even if its URI is unchanged.
	 */
	private void stopAlarmSound() {
		if(useAlarmSound && mMediaPlayer != null && mMediaPlayer.isPlaying()) 
			mMediaPlayer.fade();
		lastPlaySound = null;
		lastPlaySoundUri = null;
	}
	
	public void setSilence() {
		if(mMediaPlayer != null && mMediaPlayer.isPlaying()) 
			mMediaPlayer.fade();
		lastPlaySound = null;
		lastPlaySoundUri = null;
	}
	
	/**
	 * Stops hard instead of fading and leaves lastPlaySound unchanged.
	 */
	public void stopSound() {
		if(mMediaPlayer != null && mMediaPlayer.isPlaying()) 
			mMediaPlayer.stop();
	}
	
    /**
     * A raw resource is read through its file descriptor with offset and length, because it sits
     * inside a larger file. If no descriptor is returned no source is set, and the caller's
     * prepare then fails inside its own try block.
     */
    private void setDataSourceFromResource(Resources resources, MediaPlayer player, int res) throws IOException {
        AssetFileDescriptor afd = resources.openRawResourceFd(res);
        if (afd != null) {
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
        }
    }

    
    /**
     * Adding 0.5 before floor rounds half up: 49.5 becomes 50 and 49.49 becomes 49.
     */
    private int makeCurrentSpeed (float speed) {
        return (int) Math.floor (speed * mSpeedCoeff + 0.5);
    }    
    
    private float makeCurrentSpeedFloat (float speed) {
        return (float) (speed * mSpeedCoeff);
    }
    
    
	/**
	 * A GPS delay shows the timeout on the view and forces the speed to 0 through setSpeed, which
	 * also runs the alarm logic for the drop. The satellite counts are not used.
	 */
	@Override
	public void onGpsStatusUpdated(boolean gpsDelay, boolean gpsTimeout,
			int satsTotal, int usedSats) {

		lastGpsDelay = gpsDelay;

		synchronized (viewAccess) {
			if (mView != null) {
				mView.setInputTimeout(gpsDelay);
			}
		}
		
		if (gpsDelay) {
			setSpeed(0);
		}
	}

	private int mSpeedUnits = 0;
	/**
	 * Zero until onUpdatePreferences runs, so any speed passed to setSpeed before then converts to
	 * 0.
	 */
	private double mSpeedCoeff = 0;
	private boolean kmLimitsReaded = false;
	private boolean mlLimitsReaded = false;
	private boolean knotLimitsReaded = false;
	
	private boolean useSpeedLimits = true;
	boolean newUseAlarmSound = true;

	private boolean nightMode = false; 
	
	@Override
	public void onUpdatePreferences () {
		super.onUpdatePreferences();

		SharedPreferences pref = ProfileManager.getCurrentSharedPreferences(mContext);

		if (pref != null) {
			useSpeedLimits = pref.getBoolean("PREF_USE_SPEED_LIMITS", true);
			
			// detect changes in alarm allowance and stop player
			newUseAlarmSound = pref.getBoolean("PREF_ALLOW_LIMITS_SOUND", true);
			
			if (!newUseAlarmSound)
				setSilence();
			
			String oldUnits = pref.getString("PREF_SPEED_UNITS", "1");
			// The stored value must be a numeric string, or parseInt throws; a missing key
			// defaults to "1", which is miles per hour.
			mSpeedUnits = Integer.parseInt(oldUnits);

			// 1 = miles per hour, 2 = knots, otherwise kilometers per hour
			switch (mSpeedUnits) {			
				case 1:
					// The coefficients convert metres per second: 2.236936 to mph, 1.943844 to
					// knots, and 3.6 to km/h.
					mSpeedCoeff = 2.236936;
					if (!mlLimitsReaded) {
						mlLimitsReaded = true;
					}
					break;
				case 2:
					mSpeedCoeff = 1.943844;
					if (!knotLimitsReaded) {
						knotLimitsReaded = true;
					}
					break;
				default:
					mSpeedCoeff = 3.6;
					if (!kmLimitsReaded) {
						kmLimitsReaded = true;
					}
					break;
			}
			
			// fall back to default limits when none are stored
			if (!readLimits(pref, mSpeedUnits)) {
				setDefaultLimits(mSpeedUnits);
				saveLimits(pref, mSpeedUnits);
			}
		}
		
		synchronized (viewAccess) {
			if (mView != null) {
				mView.setLimits(limits);
				mView.onUpdatePreferences();
			}
		}
	}
	
	private SpeedLimit findLimit(int speed) {
		int i = 0;

		for (SpeedLimit limit : limits) {
			if (limit.isHit(speed))
				return limit;
			i++;
		}

		return null;
	}

	private SpeedLimit findLimit(int from, int to) {
		for (SpeedLimit limit : limits) {
			if (limit.isHit(from, to))
				return limit;
		}
		
		return null;
	}

	/**
	 * Each band is written under a prefix plus its index and an underscore, for example
	 * limit_km_0_, and SpeedLimit appends its own field names. commit writes synchronously.
	 */
	private void saveLimits(SharedPreferences pref, int speedUnits) {
		SharedPreferences.Editor edit = pref.edit();
		if (edit == null)
			return;
		
		String key = getPrefKey(speedUnits);
		StringBuilder sb = new StringBuilder();

		synchronized (limits) {
			int i = 0;
			for (SpeedLimit limit : limits) {
				sb.setLength(0);
				sb.append(key).append(i).append('_');
				limit.saveAsPref(edit, sb.toString());
				i++;
			}
		}
		
		edit.commit();
	}
	
	/**
	 * Clears the list first, then reads slots 0 to 9 and stops at the first missing one, so at
	 * most 10 bands are read. The result is false only when slot 0 is missing, and the list is
	 * then left empty.
	 */
	private boolean readLimits(SharedPreferences pref, int speedUnits) {
		boolean ret = true;
		
		String key = getPrefKey(speedUnits);
		StringBuilder sb = new StringBuilder();

		synchronized (limits) {
			limits.clear();
			for (int i=0; i<10; i++) {
				sb.setLength(0);
				sb.append(key).append(i).append('_');
				SpeedLimit sl = new SpeedLimit(speedUnits);
				if (sl.restoreFromPref(pref, sb.toString()))
					limits.add(sl);
				else {
					if (i == 0)
						ret = false;
					break;
				}
			}
		}
		
		return ret;
	}
	
	private String getPrefKey(int speedUnits) {
		String key;
		
		switch (speedUnits) {
			case 1:
				key = "limit_ml_";
				break;
			case 2:							
				key = "limit_kn_";
				break;
			default: 
				key = "limit_km_";
				break;
		}
		return key;
	}	

	/**
	 * Unit code 1 (mph) gets four bands, and the first two pass extra values to SpeedLimit; every
	 * other code gets six bands from 30 to 120.
	 */
	private void setDefaultLimits(int speedUnits) {
		synchronized (limits) {
			limits.clear();

			if (speedUnits == 1) {
				limits.add(new SpeedLimit(speedUnits, 50, 48, 51));
				limits.add(new SpeedLimit(speedUnits, 55, 53, 56));
				limits.add(new SpeedLimit(speedUnits, 65));
				limits.add(new SpeedLimit(speedUnits, 75));
			} else {
				limits.add(new SpeedLimit(speedUnits, 30));
				limits.add(new SpeedLimit(speedUnits, 50));
				limits.add(new SpeedLimit(speedUnits, 60));
				limits.add(new SpeedLimit(speedUnits, 80));
				limits.add(new SpeedLimit(speedUnits, 100));
				limits.add(new SpeedLimit(speedUnits, 120));
			}
		}
	}


    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "Error occurred while playing audio.");
        mp.stop();
        mp.release();
        mMediaPlayer = null;
    	return false;
    }  
    
    @Override
    public void destroyView() {
		synchronized (viewAccess) {
			mView = null;
		}
    }    
    
    @Override
    public void attachView(View v) {
		synchronized (viewAccess) {
			mView = (SpeedometerView) v;

			if (mView != null) {
				mView.setNightMode(nightMode);

				mView.setSpeed(inputSpeed);
				if (mView.maxSpeedReset) {
					maxSpeed = 0;
					mView.maxSpeedReset = false;
				}
				mView.setInputTimeout(lastGpsDelay);
	    		mView.setMaxSpeed(maxSpeed);
	    		mView.setLimits(limits);
	    		mView.setCurrentTripStatus(currTripStatus);
	    		mView.setTodayTripStatus(todayTripStatus);
	    		mView.setCurrentGpsStatus (currGpsStatus);
			}
		}
    }    
    
    @Override
    public void detachView() {
    	// Detaching only drops the reference, the same as destroyView.
    	destroyView();
    }    
    
    @Override
    public View getView() {
    	return mView;
    }	
    
    @Override
    public boolean hasView() {
    	return mView != null;
    }   
    
    /**
     * Returns false when no view is attached.
     */
    public boolean isAcceptExtParameters() {
    	boolean ret = false;
		synchronized (viewAccess) {
			if (mView != null) {
				ret = mView.isAcceptExtParameters(); 
			}
		}
    	return ret;
    }
    
    public void setAnnounceTrigger() {
		synchronized (viewAccess) {
			if (mView != null) {
				mView.setAnnounceTrigger();
			}
		}
    }
    
    @Override
    public void setNightMode(boolean night) {
		// Stored so that attachView can apply the mode to a view attached later.
		nightMode = night;
		if (mView != null) {
			mView.setNightMode(nightMode);
		}
    }
    
    @Override
    public void onBeginProfileChange() {
	}    
    
    @Override
    public void onProfileChanged() {
	}
}
