/*
 * Declares callbacks for track commands: open, send, share, set, reset and save by name.
 */
package com.valnozo.core.tracks;

public interface TrackDialogReceiver {
	void onCommand(int which);
	void onOpen();
	void onSend();
	void onShare();
	void onSet();
	void onReset();
	void onSaveCommand(String name);
	void onSaveReset();
}
