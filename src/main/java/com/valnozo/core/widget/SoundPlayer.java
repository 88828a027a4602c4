/*
 * Plays a sound on the alarm stream from one shared MediaPlayer, repeating it or looping, and can
 * fade the alarm volume out. init must run first, since play and startFade use its context and
 * AudioManager. onCompletion restarts the same Uri until repeatCount runs out; the fade runnable
 * lowers the volume on a Handler, then stops playback and restores it.
 */
package com.valnozo.core.widget;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public class SoundPlayer extends MediaPlayer implements MediaPlayer.OnCompletionListener {
	
	private static final SoundPlayer instance = new SoundPlayer();
	
	Context context = null;
	
	private int savedVolume = 0;
	AudioManager audioManager;
	private int repeats = 0;
	
	private Uri currentUri = null;
	
	private static long fadeStep = 50;
	private static long fadeDuration = 1000;
	private long fadeStartTime = 0;
	private int fadeStartVolume = 0;
	private boolean fading = false;
	
	private int repeatCount = 0;
	
	private SoundPlayer() {
		this.setOnCompletionListener(this);
	}
	
	public static SoundPlayer getInstance() {
		return instance;
	}
	
	public synchronized void init(Context context) {
		if (this.context == null) {
			this.context = context;
			audioManager = (AudioManager)this.context.getSystemService(Context.AUDIO_SERVICE);
			this.savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
		}
	}
	
	private AtomicBoolean fadeRunning = new AtomicBoolean(false);
	private Handler handler = new Handler();

	public int getSavedVolume() {
		return savedVolume;
	}

	
	public void play(Uri uri, int repeats) throws IOException {
		if (uri == null || repeats == 0) return;
		
		if (currentUri != null && isPlaying()) {
			// Uris are compared by reference, so only the same Uri object leaves current playback
			// alone; any other stops it.
			if (currentUri == uri) return;
			stop();
		}
		reset();
		
		setDataSource(context, uri);
		currentUri = uri;
		int systemVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
		// With the alarm stream muted the source is set but nothing is prepared or started.
		if (systemVolume != 0) {
			setAudioStreamType(AudioManager.STREAM_ALARM);
			if (repeats == -1) {
				setLooping(true);
			} else {
				setLooping(false);
				// With repeats 3, onCompletion drops the count to 2 and 1, restarting each time,
				// then to 0 and stops, so the sound plays three times.
				repeatCount = repeats;
			}
			prepare();
			start();
		}
	}
	
	private Runnable fadeRunnable = new Runnable() {
		public void run() {
			long time = System.currentTimeMillis();
			long delta = time - fadeStartTime;			
			if (delta < fadeDuration) {
				float volume = (float)fadeStartVolume;
				// Linear ramp: a start volume of 7 over 1000 ms gives 0.007 per ms, so at 500 ms
				// the volume is 7 - 3 = 4; the runnable re-posts every 50 ms.
				float step = volume/(float)fadeDuration;
				int newVolume = fadeStartVolume - (int)(delta*step);
				if  (newVolume <= 0) newVolume =  0 ; 
				audioManager.setStreamVolume(AudioManager.STREAM_ALARM, newVolume, 0);
				handler.postDelayed(this, fadeStep);
			} else {
				synchronized(fadeRunning) {					
					handler.removeCallbacks(this);
					fadeRunning.set(false);
				}
				stop();
				audioManager.setStreamVolume(AudioManager.STREAM_ALARM, fadeStartVolume, 0);
			}
		}	
	};

	@Override
	public void onCompletion(MediaPlayer mp) {
		repeatCount --;
		if (repeatCount > 0) {
			reset();
			try {
				setDataSource(context, currentUri);
				prepare();
				start();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		} else {
			currentUri = null;
		}
	}
	
	public void startFade() {
		if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
			// getAndSet makes a second call during a running fade do nothing, keeping the first
			// start time and volume.
			boolean wasRunning = fadeRunning.getAndSet(true);
			if (!wasRunning) {
				fadeStartVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
				fading  = true;
				fadeStartTime = System.currentTimeMillis();
				handler.removeCallbacks(fadeRunnable);
				handler.postDelayed(fadeRunnable, 0);
			}
		}
	}
}
