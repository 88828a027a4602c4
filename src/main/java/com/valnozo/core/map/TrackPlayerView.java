/*
 * Shows five playback buttons from the track_player layout, with labels drawn in the
 * Fonts.FontLoader typeface, and turns their clicks into TrackPlayerListener calls. The play
 * button toggles between its play and pause labels and sends play or pause. Each other button
 * first resets to the not-playing state and then sends its own event. Listeners register through
 * addListener and are reached only through ListenerList.dispatch.
 */
package com.valnozo.core.map;

import com.valnozo.core.R;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.valnozo.core.widget.ListenerList;
import com.valnozo.toolcore.util.Fonts;

public class TrackPlayerView extends FrameLayout implements View.OnClickListener {
	private Button toStartButton = null;
	private Button rewindButton = null;
	private Button playButton = null;
	private Button fastForwardButton = null;
	private Button toEndButton = null;

	private View trackView = null;

	/**
	 * Mirrors the play button's label: it is true while the button shows the pause label.
	 */
	private boolean playing = false;
	private String playLabel = "";
	private String pauseLabel = "";
	
	public interface TrackPlayerListener {
		public void toStart();
		public void rewind();
		public void play();
		public void fastForward();
		public void toEnd();
		public void pause();
	}

	private ListenerList<TrackPlayerListener> listeners =
			new ListenerList<TrackPlayerListener>();

	public TrackPlayerView(Context context) {
		super(context);
		// The constructor sets typefaces on all five buttons without null checks, so the inflated
		// layout must contain every one of the five ids.
		trackView = inflate(context, R.layout.track_player, this);

		toStartButton = findButton(R.id.to_start);
		rewindButton = findButton(R.id.rewind);
		playButton = findButton(R.id.play);
		fastForwardButton = findButton(R.id.ff);
		toEndButton = findButton(R.id.to_end);

		Typeface font = Fonts.FontLoader.getTypeface(context);

		toStartButton.setTypeface(font);
		rewindButton.setTypeface(font);
		playButton.setTypeface(font);
		fastForwardButton.setTypeface(font);
		toEndButton.setTypeface(font);

		Resources res = context.getResources();
		playLabel = res.getString(R.string.fa_play);
		pauseLabel = res.getString(R.string.fa_pause);

		toStartButton.setText(res.getString(R.string.fa_fast_backward));
		rewindButton.setText(res.getString(R.string.fa_backward));
		playButton.setText(playLabel);
		fastForwardButton.setText(res.getString(R.string.fa_forward));
		toEndButton.setText(res.getString(R.string.fa_fast_forward));
	}

	/**
	 * Returns null when the id is missing; only a button that is found gets this view as its click
	 * listener.
	 */
	private Button findButton(int id) {
		Button ret = (Button) trackView.findViewById(id);
		if (ret != null)
			ret.setOnClickListener(this);
		return ret;
	}

	/**
	 * Changes only the state and the label without notifying listeners, so callers can sync the
	 * button with playback started elsewhere.
	 */
	public void setPlay(boolean play) {
		playing = play;
		if (playing) {
			playButton.setText(pauseLabel);
		} else {
			playButton.setText(playLabel);
		}

	}

	/**
	 * Buttons are matched by identity against the stored references.
	 */
	@Override
	public void onClick(View v) {
		if (v == toStartButton) {
			setPlay(false);
			notifyToStart();
		} else if (v == rewindButton) {
			setPlay(false);
			notifyRewind();
		} else if (v == playButton) {
			// State is toggled first. A click that starts playing sends play, and a click that
			// stops it sends pause.
			setPlay(!playing);
			if (playing) {
				notifyPlay();
			} else {
				notifyPause();
			}
		} else if (v == fastForwardButton) {
			setPlay(false);
			notifyFastForward();
		} else if (v == toEndButton) {
			setPlay(false);
			notifyToEnd();
		}
	}

	public void addListener(TrackPlayerListener listener) {
		listeners.add(listener);
	}
	
	/**
	 * Each notify method hands dispatch a callback that invokes one TrackPlayerListener method on
	 * the listener it is given.
	 */
	private void notifyToStart() {
		listeners.dispatch(new ListenerList.ListenerCallback<TrackPlayerListener>() {
			@Override
			public void call(TrackPlayerListener listener) {
				listener.toStart();
			}			
		});
	}
	
	private void notifyRewind() {
		listeners.dispatch(new ListenerList.ListenerCallback<TrackPlayerListener>() {
			@Override
			public void call(TrackPlayerListener listener) {
				listener.rewind();
			}			
		});
	}

	private void notifyPlay() {
		listeners.dispatch(new ListenerList.ListenerCallback<TrackPlayerListener>() {
			@Override
			public void call(TrackPlayerListener listener) {
				listener.play();
			}			
		});
	}
	
	private void notifyPause() {
		listeners.dispatch(new ListenerList.ListenerCallback<TrackPlayerListener>() {
			@Override
			public void call(TrackPlayerListener listener) {
				listener.pause();
			}			
		});
	}
	
	private void notifyFastForward() {
		listeners.dispatch(new ListenerList.ListenerCallback<TrackPlayerListener>() {
			@Override
			public void call(TrackPlayerListener listener) {
				listener.fastForward();
			}			
		});
	}
	
	private void notifyToEnd() {
		listeners.dispatch(new ListenerList.ListenerCallback<TrackPlayerListener>() {
			@Override
			public void call(TrackPlayerListener listener) {
				listener.toEnd();
			}			
		});
	}
	
	
}
