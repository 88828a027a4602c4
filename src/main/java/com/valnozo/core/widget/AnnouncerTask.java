/*
 * Wraps one text-to-speech engine per instance. start creates the engine and registers a
 * call-state listener. The init callback then sets the device locale or English and the speech
 * rate. run speaks text only when the engine is ready and no call is active. Text passed to run
 * before initialization finishes is logged and dropped, not queued. shutdown unregisters the
 * listener and releases the engine, and start can then build a new one.
 */
package com.valnozo.core.widget;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Locale;

/* 
   AnnouncerTask provides methods to speak messages via TTS.
	*/
public class AnnouncerTask {

	private static final String TAG = "AnnouncerTask"; 

	static final float TTS_RATE = 0.9f;

	private final Context mContext;

	private TextToSpeech tts = null;
	private boolean ttsReady = false;
	private boolean speechAllowed = false;

	/**
	 * Any state other than idle blocks run and stops speech that is already playing.
	 */
	private final PhoneStateListener phoneListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			speechAllowed = (state == TelephonyManager.CALL_STATE_IDLE);
			if (!speechAllowed && tts.isSpeaking()) {
				tts.stop();
			}
		}
	};
	
	public AnnouncerTask(Context context) {
		mContext = context;
	}

	private void onTtsInit(int status) {
		// status can be either TextToSpeech.SUCCESS or TextToSpeech.ERROR.
		Log.i(TAG, "onTtsInit, status:" + status);
		ttsReady = status == TextToSpeech.SUCCESS;
		if (ttsReady) {
			Locale speechLanguage = Locale.getDefault();
			int language = tts.isLanguageAvailable(speechLanguage);
			if (language == TextToSpeech.LANG_MISSING_DATA || language == TextToSpeech.LANG_NOT_SUPPORTED) {
				// Language data is missing or the language is not supported.
				speechLanguage = Locale.ENGLISH;
			}

			tts.setLanguage(speechLanguage);
			tts.setSpeechRate(AnnouncerTask.TTS_RATE);
		}
	}

	public void run(String text) {
		if (ttsReady && tts != null) {
			if (!speechAllowed) {
				Log.i(TAG, "tts not allowed at this time");
			} else {
				Log.d(TAG, "Announcement: " + text);
				// QUEUE_FLUSH drops anything still being spoken, so the newest text always
				// replaces the old.
				tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
			}
		} else {
			Log.e(TAG, "tts not ready");
		}
	}

	protected TextToSpeech newTTS(Context context, TextToSpeech.OnInitListener onInitListener) {
		return new TextToSpeech(context, onInitListener);
	}

	protected void listenToPhoneState(PhoneStateListener listener, int events) {
		TelephonyManager telephony = (TelephonyManager)
			mContext.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony != null) {
			telephony.listen(listener, events);
		}
	}

	public synchronized void start() {
		Log.d(TAG, "Starting TTS");
		if (tts == null) {
			Log.d(TAG, "Creating TTS");
			// The anonymous listener forwards to onTtsInit, so the engine is configured only after
			// it reports its status.
			tts = newTTS(mContext, new TextToSpeech.OnInitListener() {
				public void onInit(int status) {
					onTtsInit(status);
				}
			});
			listenToPhoneState(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
		// Set to true without checking the current call state; the listener updates it on the next
		// call-state change.
		speechAllowed = true;
	}

	public void shutdown() {
		listenToPhoneState(phoneListener, PhoneStateListener.LISTEN_NONE);
		if (tts != null) {
			Log.i(TAG, "tts shut down");
			tts.shutdown();
			tts = null;
			ttsReady = false;
			speechAllowed = false;
			System.gc();
		}
	}
	
}
