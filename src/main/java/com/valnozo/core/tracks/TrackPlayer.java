/*
 * Replays the points of a Track as Location events, stepping through them with a task posted on a
 * Handler. getInstance returns the one shared player, and setTrack must supply a track before the
 * playback and seek-to-end methods act. On each tick, playbackTask reports the current point to
 * listeners, moves position by direction, and reposts itself after the time gap to the next point
 * divided by speed. pause and the seek-to-start and seek-to-end methods clear playing, so the next
 * tick stops without reposting.
 */
package com.valnozo.core.tracks;

import android.content.Context;
import android.location.Location;
import android.os.Handler;

import com.valnozo.core.widget.ListenerList;
import com.valnozo.lib.track.Track;

public class TrackPlayer
{
    public static interface TrackListener
    {

        public abstract void onLocation(Location location);

        public abstract void onPlaybackEnd();
    }


    /**
     * Starts moving forward at normal speed with no track.
     */
    private TrackPlayer(Context context)
    {
        track = null;
        position = 0;
        speed = 1;
        listeners = new ListenerList<TrackListener>();
        handler = new Handler();
        playing = false;
        direction = 1;
        playbackTask = new Runnable()
        {

            @Override
            public void run()
            {
                // Playback ends past either end of the track, in either direction.
                if(position >= track.size() || position < 0)
                {
                    handler.removeCallbacks(this);
                    notifyEnd();
                    return;
                }
                if(!playing)
                {
                    handler.removeCallbacks(this);
                    return;
                }
                // The point is read before position advances, so the delay below is the gap
                // between this point and the next one.
                Location location = track.get(position);
                synchronized(this)
                {
                    position = position + direction;
                }
                // delay until the next point, scaled down by the playback speed
                long l = 100L;
                // For points 1000 ms apart at speed 4, the delay is 250 ms. At either end,
                // including index 0 when rewinding, the 100 ms default is used.
                if(position < track.size() && position > 0)
                {
                    l = Math.abs(track.get(position).getTime() - location.getTime());
                    if(speed > 1)
                        l = Math.round((float)l / (float)speed);
                }
                // Posting before notifying means a listener that calls pause inside onLocation
                // still stops the next tick.
                handler.postDelayed(playbackTask, l);
                notifyLocation(location);
            }
        };
    }



    private void notifyLocation(final Location location)
    {
        listeners.fireEvent(new ListenerList.FireHandler<TrackListener>()
        {

            @Override
            public void fireEvent(TrackListener tracklistener)
            {
                tracklistener.onLocation(location);
            }
        });
    }

    private void notifyEnd()
    {
        listeners.fireEvent(new ListenerList.FireHandler<TrackListener>()
        {

            @Override
            public void fireEvent(TrackListener tracklistener)
            {
                tracklistener.onPlaybackEnd();
            }
        });
    }

    /**
     * The first call creates the player, and later calls return it whatever context they pass.
     */
    public static TrackPlayer getInstance(Context context)
    {
        if(instance == null)
        {
            synchronized(TrackPlayer.class)
            {
                if(instance == null)
                    instance = new TrackPlayer(context);
            }
        }
        return instance;
    }

    private void scheduleTick()
    {
        // Removing the pending tick first stops repeated play, fastForward or rewind calls from
        // stacking parallel ticks.
        handler.removeCallbacks(playbackTask);
        handler.postDelayed(playbackTask, 0L);
    }
    
    private void notifyCurrent() {
        // This needs a track and an in-range position.
        Location loc = track.get(position);
        notifyLocation(loc);
    }

    public void addListener(TrackListener tracklistener)
    {
        listeners.add(tracklistener);
    }

    public void fastForward()
    {
        if(track == null)
        {
            return;
        } else
        {
            speed = 16;
            direction = 1;
            scheduleTick();
            return;
        }
    }

    public void handleCommand(int i, int j)
    {
        // Codes 0 and 2 both seek to start. j is read only by code 7 as the target index, and
        // unknown codes are ignored.
        switch(i)
        {
        case 0:
            seekToStart();
            break;

        case 1:
            play(1);
            break;

        case 2:
            seekToStart();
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
            seekTo(j);
            break;
        }
    }

    public boolean isPlaying()
    {
        return playing;
    }

    public void pause()
    {
        if(track == null)
        {
            return;
        } else
        {
            playing = false;
            return;
        }
    }

    public void play(int i)
    {
        if(track == null)
            return;
        // Speed is clamped to 1..16, so play(0) gives 1 and play(40) gives 16.
        if(i <= 0)
            i = 1;
        if(i > 16)
            i = 16;
        speed = i;
        direction = 1;
        playing = true;
        scheduleTick();
    }

    public void rewind()
    {
        if(track == null)
        {
            return;
        } else
        {
            speed = 16;
            direction = -1;
            scheduleTick();
            return;
        }
    }

    /**
     * The track to play; a new track starts from its first point.
     */
    public void setTrack(Track track)
    {
        // Passing the same track again keeps the current position.
        if(this.track != track)
        {
            this.track = track;
            position = 0;
        }
    }

    public void seekTo(int i)
    {
        // With 10 points, seekTo(25) gives 9 and seekTo(-3) gives 0. Without a track, only the
        // lower bound applies.
        if(i < 0)
            i = 0;
        if(track != null && track.size() <= i)
            i = track.size() - 1;
        // This locks the same object that the tick locks as "this", so the write can't interleave
        // with its increment.
        synchronized(playbackTask)
        {
            position = i;
        }
    }

    public void seekToEnd()
    {
        if(track == null)
            return;
        playing = false;
        position = track.size() - 1;
        notifyCurrent();
    }

    public void seekToStart()
    {
        if(track == null)
        {
            return;
        } else
        {
            playing = false;
            direction = 1;
            position = 0;
            notifyCurrent();
            return;
        }
    }

    private static TrackPlayer instance = null;
    private int direction;
    final Handler handler;
    private ListenerList<TrackListener> listeners;
    /**
     * Written from the seek methods and read by the tick.
     */
    private volatile int position;
    private Runnable playbackTask;
    private boolean playing;
    private int speed;
    private Track track;
}
