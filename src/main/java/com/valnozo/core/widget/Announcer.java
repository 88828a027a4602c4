/*
 * Speaks text through Android text-to-speech as one shared instance, and reacts to phone call
 * states by blocking speech and rerouting audio. get creates the instance, and start builds the
 * engine and registers the object as its own call-state listener. onInit then chooses the device
 * locale or English and speaks the last text that arrived before the engine was ready. During a
 * call speech is blocked, and when off hook the audio can go to the speakerphone or a Bluetooth
 * SCO link, depending on setOffhookOption. shutdown releases the engine and clears the instance,
 * so the next get builds a new one.
 */
package com.valnozo.core.widget;

import android.content.Context;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Locale;

public class Announcer extends PhoneStateListener implements TextToSpeech.OnInitListener {

	private static final String TAG = "Announcer"; 


	static final float TTS_RATE = 0.9f;

	/**
	 * Static, so each new instance replaces the context used by every system-service lookup.
	 */
	private static Context mContext = null;
	private static Announcer mObject = null;

	private TextToSpeech tts = null;
	private boolean ttsReady = false;
	private boolean speechAllowed = false;
	/**
	 * Holds only the latest text given to speak while the engine is not ready; each new text
	 * overwrites the one before.
	 */
	private String pendingSpeach = null;
	private boolean onlyDefaultLanguage = true;
	
	private boolean speakerOn = true;
	private int offHook = 0;
    private boolean btActive = true;
	
	
	
    
    
    /**
     * Constructor. The TTS engine is created in start().
     * @param context The context used for system services and TTS.
     */
    private Announcer(Context context) {
    	mContext = context;
    }

    public void setSpeakerOn (boolean val) {
    	speakerOn = val;
    }
    
    /**
     * 
     * @param val If bluetooth is connected, we try to route TTS audio to it
     */
    public void setBluetoothActive (boolean val) {
    	btActive = val;
    }
    
    
    // option how to route text to speech in case of incoming call:
    // 0 (off) - do nothing
    // 1 (on)  - enable phone speaker
    // 2 (bt)  - enable bluetooth or speaker, depends on bluetooth state
    public void setOffhookOption (int val) {
    	offHook = val;
    }
    
    
	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		// A NullPointerException anywhere in this block, for example from a missing engine or
		// audio service, ends the handler silently.
		try {
			// Speech is allowed only when the phone is idle. Ringing or off hook blocks it and
			// cuts off any current utterance.
			speechAllowed = (state == TelephonyManager.CALL_STATE_IDLE);
			if (!speechAllowed && tts.isSpeaking()) {
				tts.stop();
			}
			// Returning to idle undoes any speakerphone or SCO routing set during the call.
			if (speechAllowed) {
				AudioManager am = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
				if (am != null) {
					Log.i(TAG, "Speakerphone off");
					am.setSpeakerphoneOn(false);
					am.setBluetoothScoOn(false);
			    }
			}
			else if (state == TelephonyManager.CALL_STATE_OFFHOOK && offHook != 0){
				AudioManager am = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
				if (am!= null) {
					// With option 2, Bluetooth SCO is used when btActive is true. Otherwise the
					// speaker is turned on only if speakerOn is true, and if neither holds the
					// routing is left as it is.
					if (offHook == 2) {
						if (btActive)
							am.setBluetoothScoOn(true);
						else if (speakerOn)
							am.setSpeakerphoneOn (true);
					}
					else if (offHook == 1) {
						Log.i(TAG, "Speakerphone on");
						am.setSpeakerphoneOn(true);
					}
				}
			}
		}
		catch (NullPointerException e) {
			
		}
	}

	/**
	 * Returns true before initialization and when the device locale was unavailable and English
	 * was used. Returns false once the device locale has been accepted.
	 */
	public boolean isDefaultLanguage() {
		return onlyDefaultLanguage;
	}
	
	public void onInit(int status) {
		// status can be either TextToSpeech.SUCCESS or TextToSpeech.ERROR.
		Log.i(TAG, "onTtsInit, status:" + status);
		ttsReady = status == TextToSpeech.SUCCESS;
		if (ttsReady) {
			if (tts != null) {
				onlyDefaultLanguage = false;
				Locale speechLanguage = Locale.getDefault();
				int language = tts.isLanguageAvailable(speechLanguage);
				if (language == TextToSpeech.LANG_MISSING_DATA || language == TextToSpeech.LANG_NOT_SUPPORTED) {
					// Language data is missing or the language is not supported.
					speechLanguage = Locale.ENGLISH;
					onlyDefaultLanguage = true;
				}
				
				tts.setLanguage(speechLanguage);
				tts.setSpeechRate(Announcer.TTS_RATE);
				if (pendingSpeach != null) {
				    Log.i( TAG,"speack pending speach:"+pendingSpeach);
					tts.speak(pendingSpeach, TextToSpeech.QUEUE_FLUSH, null);
					pendingSpeach = null;
				}
			}
			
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
 
	public static synchronized Announcer get(Context context) {
		if (mObject == null) {
			mObject = new Announcer(context);
			if (mObject != null)
				mObject.start();
		}
		return mObject;
	}
	
    /**
     * Speak the specified text.
     * @param text To speak.
     */
    public void speak(String text) {
        if (ttsReady && tts != null) {
        	if (!speechAllowed) {
        		Log.i(TAG, "tts not allowed at this time");
        	} else {
            	AudioManager am = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
            	
            	// The speakerphone is switched on before each utterance, so speech plays through
            	// the loudspeaker.
            	if (am != null && ! am.isSpeakerphoneOn()) {
       				Log.i( TAG,"Speakerphone on");
       				am.setSpeakerphoneOn (true);
				}
            	
    			Log.d(TAG, "Announcement: " + text);
	        	int errStatus = tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
	        	if (errStatus != TextToSpeech.SUCCESS)
	                Log.d(TAG, "speak error");
	                
        	}
        } else {
            Log.e(TAG, "tts not ready");
            pendingSpeach = text;
        }
    }
	
	
	private void start() {
		Log.d(TAG, "Starting TTS");
		if (mObject != null && mObject.tts == null) {
			Log.d(TAG, "Creating TTS");
			mObject.tts = mObject.newTTS(mContext, this);
			mObject.listenToPhoneState(mObject, PhoneStateListener.LISTEN_CALL_STATE);
		}
		// Speech is allowed right after start, whatever the call state; the next call-state event
		// sets it correctly.
		mObject.speechAllowed = true;
	}

	public synchronized void shutdown() {
		listenToPhoneState(this, PhoneStateListener.LISTEN_NONE);
		if (tts != null) {
			Log.i(TAG, "tts shut down");
			tts.shutdown();
			tts = null;
			ttsReady = false;
			speechAllowed = false;
			mObject = null;
			AudioManager am = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		    if (am != null) {
			    Log.i( TAG,"Speakerphone off");
			    am.setSpeakerphoneOn(false);
		    }
		    System.gc();
		}
	}
	
}
