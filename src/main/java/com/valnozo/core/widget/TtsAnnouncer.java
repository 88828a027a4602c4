/*
 * Speaks announcements through one TextToSpeech engine and follows the phone call state to decide
 * when speech may play and where audio goes. getInstance creates the single instance and calls
 * startTts, which creates the engine with this object as init listener and registers it for call
 * state changes. onInit picks a language and speaks text queued before readiness;
 * onCallStateChanged stops speech outside the idle state and routes audio for an active call.
 * release undoes this and clears the instance.
 */
package com.valnozo.core.widget;

import android.content.Context;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Locale;

public class TtsAnnouncer extends PhoneStateListener implements TextToSpeech.OnInitListener {
	
	private static Context context = null;
	private static TtsAnnouncer instance = null;
	
	private TextToSpeech tts = null;
	
	private boolean ready = false;
	
	private boolean speechAllowed = false;
	
	private String pendingText = null;
	
	private boolean englishFallback = true;
	
	private boolean speakerphoneAllowed = true;
	// 0: automatic, 1: speakerphone, 2: bluetooth
	private int audioRoute = 0;
	private boolean bluetoothPreferred = true;
	
	private TtsAnnouncer(Context context) {
		TtsAnnouncer.context = context;
	}
	
	public void setSpeakerphoneAllowed(boolean allowed) {
		this.speakerphoneAllowed = false;
	}
	
	public void setAudioRoute(int audioRoute) {
		this.audioRoute = audioRoute;
	}
	
	@Override
	public void onCallStateChanged(int state, String phoneNumber) {

		try {
			// Only the idle state allows speech; ringing just stops speech, while off-hook may
			// also change the route.
			speechAllowed = (state == TelephonyManager.CALL_STATE_IDLE);
			
			// If the engine is null here, before startTts or after release, the
			// NullPointerException is caught below and the rest of the update is skipped.
			if (!speechAllowed && tts.isSpeaking()) {
				tts.stop();
			}
			
			if (speechAllowed) {
				AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
				
				if (audioManager != null) {
					Log.i("Announcer", "Speakerphone off");
					audioManager.setSpeakerphoneOn(false);
					audioManager.setBluetoothScoOn(false);
				} 
			} else if (state == TelephonyManager.CALL_STATE_OFFHOOK && audioRoute != 0) {
				AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
				
				if (audioManager != null) {
					// Route 2 tries Bluetooth SCO when preferred, else the speakerphone if
					// allowed; route 0 leaves routing as it is.
					if (audioRoute == 2) {
						if (bluetoothPreferred) {
							audioManager.setBluetoothScoOn(true);
						} else if (speakerphoneAllowed) {
							audioManager.setSpeakerphoneOn(true);
						}
					} else if (audioRoute == 1) {
						Log.i("Announcer", "Speakerphone on");
						 audioManager.setSpeakerphoneOn(true);
					}
				} 
			}
		
		} catch (NullPointerException e) {
		}		
	}
	
	public boolean isEnglishFallback() {
		return englishFallback;
	}


	@Override
	public void onInit(int status) {
		Log.i("Announcer", "onTtsInit, status:" + status);
	
		ready = (status == TextToSpeech.SUCCESS);
		
		if (ready && tts != null) {
			englishFallback = false;
			Locale locale = Locale.getDefault();
			
			int rc = tts.isLanguageAvailable(locale);
			// When the device locale has no voice data or is unsupported, English is used and
			// isEnglishFallback then reports true.
			if (rc == TextToSpeech.LANG_MISSING_DATA || rc == TextToSpeech.LANG_NOT_SUPPORTED) {
				locale = Locale.ENGLISH;
				englishFallback = true;
			}
			
			try {
				tts.setLanguage(locale);
			} catch (IllegalArgumentException e) {
				Log.e("Announcer", "IllegalArgumentException on language set: " + Locale.ENGLISH);
			}
			
			tts.setSpeechRate(0.9f);
			
			// Spoken with QUEUE_FLUSH, then cleared so it plays once.
			if (pendingText != null) {
				Log.i("Announcer", "speak pending speach:" + pendingText);
				tts.speak(pendingText, TextToSpeech.QUEUE_FLUSH, null);
				pendingText = null;
			}
		}
	}

	protected TextToSpeech createTts(Context contextIn, TextToSpeech.OnInitListener listener) {
		return new TextToSpeech(contextIn, listener);
	}
	
	protected void listenForPhoneState(PhoneStateListener listener, int eventType) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			telephonyManager.listen(listener, eventType);
		}
	}
	
	public static synchronized TtsAnnouncer getInstance(Context context) {
		if (instance == null) {
			instance = new TtsAnnouncer(context);
			if (instance != null) {
				instance.startTts();
			}
		}
		return instance;
	}
	
	public void announce(String text) {
		
		// Announcements that arrive before initialization are queued and spoken once the engine is ready.
		if (!(ready && tts != null)) {
			Log.e("Announcer", "tts not ready");
			// A later call before readiness overwrites this, so only the latest text is kept.
			pendingText = text;
		} else {
			
			// While a call is in progress the text is dropped, not queued.
			if (!speechAllowed) {
				Log.i("Announcer", "tts not allowed at this time");
			} else {
				AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
				
				// Speech turns the speakerphone on if it is off; the idle call state and release
				// turn it off again.
				if (audioManager != null && !audioManager.isSpeakerphoneOn()) {
					Log.i("Announcer", "Speakerphone on");
					audioManager.setSpeakerphoneOn(true);
				}

				Log.d("Announcer", "Announcement: " + text);

				int rc = tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
				if (rc != TextToSpeech.SUCCESS) {
					Log.d("Announcer", "speak error");
				}
			}
		}
	}
	
	private void startTts() {
		Log.d("Announcer", "Starting TTS");
		if (instance != null && instance.tts == null) {
			Log.d("Announcer", "Creating TTS");
			instance.tts = instance.createTts(context, this);
			instance.listenForPhoneState( instance, PhoneStateListener.LISTEN_CALL_STATE);
		}
		// Set even when an engine already exists, so speech is allowed until a call state arrives.
		instance.speechAllowed = true;		
	}
	
	public synchronized void release() {
		// Runs even when the engine is already null, so the listener is always unregistered.
		listenForPhoneState( this, PhoneStateListener.LISTEN_NONE);
		
        if (tts != null) {
        	Log.i( "Announcer", "tts shut down" );
        	tts.shutdown();
        	tts = null;
        	ready = false;
        	speechAllowed = false;
        	// Clearing the instance makes the next getInstance build a new announcer and engine.
        	instance = null;
        	
			AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			
			if (audioManager != null) {
				Log.i("Announcer", "Speakerphone off");
				audioManager.setSpeakerphoneOn(false);
			} 
        	
        	System.gc();
        }
	}
}
