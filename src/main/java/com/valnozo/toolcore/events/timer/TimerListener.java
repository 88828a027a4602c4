/*
 * Callback given the timer source and the entry whose event fired.
 */
package com.valnozo.toolcore.events.timer;

public interface TimerListener {

	public void onTimerEvent(TimerSource source, TimerEntry tm);

}
