/*
 * Replays a track's recorded locations in time order, sending each point to PlaybackListeners and
 * calling onEnd when the index leaves the track. One shared instance is kept. control maps numeric
 * commands onto stop, play, seek, rewind and fast-forward. playbackTask is the loop: on each
 * Handler tick it emits the current point, steps position by direction, and reposts itself after
 * the recorded gap to the next point, divided by speedFactor. The playing flag gates stepping, and
 * seek writes position under the same lock the loop uses.
 */
package com.valnozo.core.trip;

import android.content.Context;
import android.location.Location;
import android.os.Handler;

import com.valnozo.core.widget.ListenerList;
import com.valnozo.track.Track;

public class TrackPlayer {

    private static TrackPlayer instance = null;

    private final Context context;
    private Track track = null;
    /**
     * Index of the next point to emit; after the last step it can sit at -1 or size(), which ends
     * playback at the next tick.
     */
    private volatile int position = 0;
    private int speedFactor = 1;
    private ListenerList<PlaybackListener> listeners = new ListenerList<>();

    /** Playback loop */
    final Handler handler = new Handler();

    private boolean playing = false;

    /**
     * +1 plays forward and -1 backward, as set by rewind.
     */
    private int direction = 1;

    private Runnable playbackTask = new Runnable() {
        public void run() {
            // Stops once the index has run past the last point, or before the first point;
            // listeners then get onEnd once.
            if (position >= track.size() || position < 0) {
                handler.removeCallbacks(this);
                notifyEnd();
            } else if (playing) {
                Location loc = track.getPoint(position);
                synchronized (this) {
                    // Inside the anonymous Runnable, this is playbackTask itself, the same monitor
                    // seek locks, so the step and a seek do not interleave.
                    position = position + direction;
                }

                // The default 100 ms applies when the new index is 0 or past the end. Otherwise
                // the gap between the recorded times is used: points 1000 ms apart at speedFactor
                // 4 give 250 ms.
                long delay = 100;
                if (position < track.size() && position > 0) {
                    Location loc2 = track.getPoint(position);
                    delay = Math.abs(loc2.getTime() - loc.getTime());
                    if (speedFactor > 1)
                        delay = Math.round((float) delay / speedFactor);
                }

                // The next tick is posted before listeners run, so a listener that pauses or stops
                // takes effect at that tick.
                handler.postDelayed(playbackTask, delay);
                notifyLocation(loc);
            } else {
                // When paused the loop ends without moving, so the next scheduleTick resumes from
                // the same index.
                handler.removeCallbacks(this);
            }
        }
    };

    public void addListener(PlaybackListener listener) {
        listeners.add(listener);
    }

    private void notifyLocation(final Location loc) {
        listeners.dispatch(new ListenerList.ListenerCallback<PlaybackListener>() {
            @Override
            public void call(PlaybackListener listener) {
                listener.onLocation(loc);
            }
        });
    }

    private void notifyEnd() {
        listeners.dispatch(new ListenerList.ListenerCallback<PlaybackListener>() {
            @Override
            public void call(PlaybackListener listener) {
                listener.onEnd();
            }
        });
    }

    private TrackPlayer(Context context) {
        this.context = context;
    }

    /**
     * Only the first caller's context is kept; later arguments are ignored.
     */
    public static TrackPlayer getInstance(Context context) {
        TrackPlayer result = instance;
        if (result == null) {
            synchronized (TrackPlayer.class) {
                result = instance;
                if (result == null) {
                    instance = result = new TrackPlayer(context);
                }
            }
        }
        return result;
    }

    /**
     * 0 and 2 stop, 1 plays at normal speed, 3 jumps to the end, 4 rewinds, 5 fast-forwards, 6
     * pauses and 7 seeks; parameter is used only by 7.
     */
    public void control(int control, int parameter) {
        switch (control) {
            case 0:
                stop();
                break;
            case 1:
                playFast(1);
                break;
            case 2:
                stop();
                break;
            case 3:
                seekToEnd();
                break;
            case 4:
                rewind();
                break;
            case 5:
                fastForward();
                break;
            case 6:
                pause();
                break;
            case 7:
                seek(parameter);
                break;
        }
    }

    /** The track to play; a new track starts from its first point. */
    public void setTrack(Track track) {
        if (this.track != track) {
            this.track = track;
            position = 0;
        }
    }

    /**
     * Clamps into the track: with 50 points, seek(80) gives 49 and seek(-3) gives 0. Without a
     * track only the lower bound applies; it neither emits nor schedules a point.
     */
    public void seek(int position) {
        position = position < 0 ? 0 : position;
        if (track != null) {
            position = track.size() <= position ? track.size() - 1 : position;
        }
        synchronized (playbackTask) {
            this.position = position;
        }
    }

    public boolean isPlaying() {
        return playing;
    }

    public void pause() {
        if (track == null) {
            return;
        }
        playing = false;
    }

    /**
     * Clamps the factor to 1 to 16, so playFast(0) plays at 1 and playFast(20) at 16.
     */
    public void playFast(int speedFactor) {
        if (track == null) {
            return;
        }
        speedFactor = speedFactor <= 0 ? 1 : speedFactor;
        speedFactor = speedFactor > 16 ? 16 : speedFactor;
        this.speedFactor = speedFactor;
        direction = 1;
        playing = true;
        scheduleTick();
    }

    /**
     * Emits the first point at once; a pending tick then finds playing false and ends the loop.
     */
    public void stop() {
        if (track == null) {
            return;
        }
        playing = false;
        direction = 1;
        position = 0;
        notifyCurrent();
    }

    public void seekToEnd() {
        if (track == null) {
            return;
        }
        playing = false;
        position = track.size() - 1;
        notifyCurrent();
    }

    private void notifyCurrent() {
        notifyLocation(track.getPoint(position));
    }

    /**
     * Sets speed and direction but leaves playing as it is, so while paused the scheduled tick
     * ends without moving.
     */
    public void rewind() {
        if (track == null) {
            return;
        }
        speedFactor = 16;
        direction = -1;
        scheduleTick();
    }

    public void fastForward() {
        if (track == null) {
            return;
        }
        speedFactor = 16;
        direction = 1;
        scheduleTick();
    }

    /**
     * Removing any pending tick first keeps a single loop running, however often playback is
     * restarted.
     */
    private void scheduleTick() {
        handler.removeCallbacks(playbackTask);
        handler.postDelayed(playbackTask, 0);
    }

    public interface PlaybackListener {

        void onLocation(Location location);

        void onEnd();
    }
}
