package com.valnozo.core.preferences;

import android.content.Context;
import android.net.Uri;
import android.preference.RingtonePreference;
import android.util.AttributeSet;

/**
 * Ringtone picker whose sound is held by the screen that shows it (set before showing, read back
 * when the screen saves its settings) rather than stored under its own key.
 */
public class AlarmSoundPreference extends RingtonePreference {

	private Uri soundUri = null;

	public AlarmSoundPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Uri getSoundUri() {
		return soundUri;
	}

	public void setSoundUri(Uri uri) {
		soundUri = uri;
	}

	@Override
	protected void onSaveRingtone(Uri ringtoneUri) {
		soundUri = ringtoneUri;
	}

	@Override
	protected Uri onRestoreRingtone() {
		return soundUri;
	}
}
