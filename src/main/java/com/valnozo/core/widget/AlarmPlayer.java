/*
 * Plays alarm sounds on the alarm audio stream through one shared MediaPlayer, repeating a sound a
 * set number of times or looping it, and can fade it out. init must run first, because it supplies
 * the context and AudioManager that every playback and volume call uses. playAlarm loads a Uri and
 * starts it, and onCompletion replays it until the repeat count runs out. fade posts a Runnable
 * that lowers the stream volume step by step, then stops playback and restores the starting
 * volume; stopFading cancels a fade and restores the volume early.
 */
package com.valnozo.core.widget;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public class AlarmPlayer extends MediaPlayer implements MediaPlayer.OnCompletionListener {

    /**
     * Built when the class is first loaded, so mFadeHandler is bound to the Looper of that thread.
     */
    private static final AlarmPlayer mPlayer = new AlarmPlayer();
	
	AudioManager audioManager;
	Context mContext = null;
	private int initVolume = 0;
	private int workVolume = 0;
	private int repeatCounter = 0;
	
	private Uri lastSound = null;
	

	private static long animPeriod = 50;
	private static long fadingDuration = 1000;

	private long beginFadingTime = 0;
    private   int  beginFadingVolume = 0;
    private boolean inFading = false;
	
    private AtomicBoolean fadingRuns = new AtomicBoolean(false);
    
    
    private Handler mFadeHandler = new Handler();
    
    
    
    private AlarmPlayer() {
		this.setOnCompletionListener(this);
		
    	
    }

	public static AlarmPlayer getInstance() {
		return mPlayer;
	}

	
	/**
	 * Only the first call takes effect. Later contexts are ignored, and initVolume keeps the alarm
	 * volume read at that first call.
	 */
	public synchronized void init (Context context) {
		if (mContext == null) {
			mContext = context;
			audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
			initVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
		}
	}
	
	public int getVolume() {
		return audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
	}
	
	public int getInitVolume() {
		return initVolume;
	}

	public void setVolume (int vol) {
		workVolume = vol;
		audioManager.setStreamVolume(AudioManager.STREAM_ALARM, vol, 0);
	}
	
	public void playAlarm (Uri src, int repeat) throws IOException, IllegalArgumentException, IllegalStateException {
		if (src == null || repeat == 0) {
			return;
		}
		// if we already play, check what to play
		if (lastSound != null && isPlaying()) {
			// Uris are compared by reference, so a different Uri object for the same sound stops
			// playback and starts it again.
			if (lastSound == src) {
				// play in progress - do nothing
				return;
			}
			else {
				stop();
			}
		}
		reset();
		setDataSource(mContext, src);
		lastSound = src;
		
		// At zero alarm volume the player is left reset with its source and lastSound set, and
		// nothing plays.
		if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
			setAudioStreamType(AudioManager.STREAM_ALARM);

			// -1 means infinite looping, otherwise the sound is replayed on completion
			if (repeat == -1)
				setLooping(true);
			else {
				setLooping(false);
				// Example: with repeat 3 the sound plays once here. onCompletion then counts down
				// to 2 and 1, replaying each time, and stops at 0, for three plays in all.
				repeatCounter = repeat;
			}
			prepare();
			start();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {

		repeatCounter--;
		
		if (repeatCounter > 0) {
			reset();
			try {
				setDataSource(mContext, lastSound);
				prepare();
				start();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else {
			lastSound = null;
		}
	}

	public void fade () {
		// don't fade if already stopped
		if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) == 0) return;
		
		if (fadingRuns.getAndSet(true)) {
			// already run, do nothing
			return;
		}

		beginFadingVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
	    inFading = true;
	    beginFadingTime = System.currentTimeMillis();
		mFadeHandler.removeCallbacks(doFading);
		mFadeHandler.postDelayed(doFading, 0);
	}

	private Runnable doFading = new Runnable() {

		public void run() {
		    final long time = System.currentTimeMillis();
			final long fadingTime = time - beginFadingTime;
		    // The volume falls in a straight line. With beginFadingVolume 7 and 500 ms elapsed, 7
		    // / 1000 * 500 = 3.5 truncates to 3, so the volume is set to 4. A step runs every 50
		    // ms until 1000 ms have passed.
		    if (fadingTime < fadingDuration) {
		    	int vol = beginFadingVolume - 
		    		(int)((float)beginFadingVolume / fadingDuration * fadingTime);
		    	if (vol <= 0) vol = 0;

		    	
		    	audioManager.setStreamVolume(AudioManager.STREAM_ALARM, vol, 0);
		    	
		    	mFadeHandler.postDelayed(this, animPeriod);
		    }
		    else {
		    	synchronized (fadingRuns) {
					mFadeHandler.removeCallbacks(doFading);
					fadingRuns.set(false);
				}
		    	
				stop ();
				// The stream volume is put back after stopping, so the next alarm does not start
				// silent.
				audioManager.setStreamVolume(AudioManager.STREAM_ALARM, beginFadingVolume, 0);
		    }
		}
	};
	
	
	public synchronized void stopFading () {
		synchronized (fadingRuns) {
			mFadeHandler.removeCallbacks(doFading);
			// The volume is restored only if a fade was running, because beginFadingVolume holds
			// no current value otherwise.
			boolean wasFading = fadingRuns.getAndSet(false);
			inFading = false;
			if (wasFading) {
				audioManager.setStreamVolume(AudioManager.STREAM_ALARM, beginFadingVolume, 0);
			}
		}
	}
}
