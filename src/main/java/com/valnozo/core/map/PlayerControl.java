/*
 * Builds a media transport bar of five buttons (to start, rewind, play or pause, fast forward, to
 * end) and reports clicks to PlayerListeners. The constructor inflates the layout, wires each
 * button's click to this view, and sets glyph labels drawn in an icon typeface from string
 * resources. onClick first updates the play state through setPlay and then notifies. The play
 * button toggles between playing and paused, and every other button forces the paused state.
 * setPlay may also be called from outside to match the display to the real player without sending
 * any event.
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

public class PlayerControl extends FrameLayout implements View.OnClickListener {

	public interface PlayerListener {
        public void onToStart();
        public void onRewind();
        public void onPlay();
        public void onFastForward();
        public void onToEnd();
        public void onPause();
	}
	
	private Button toStartButton = null; 
	private Button rewindButton = null;
	private Button playButton = null;
	private Button fastForwardButton = null;
	private Button toEndButton = null;
	
	private View rootView = null;
	/**
	 * Mirrors what the play button shows: true means it shows the pause glyph, and a tap will
	 * pause.
	 */
	private boolean playing = false;
	/**
	 * Both labels are filled from resources in the constructor and swapped by setPlay.
	 */
	private String playText = "";
	private String pauseText = "";

    private ListenerList<PlayerListener> listeners = new ListenerList<>();
    private void notifyFastForward() {
        listeners.fireEvent(new ListenerList.FireHandler<PlayerListener>() {
            public void fireEvent(PlayerListener listener) {
                listener.onFastForward();
            }
        });
    }
    private void notifyPause() {
        listeners.fireEvent(new ListenerList.FireHandler<PlayerListener>() {
            public void fireEvent(PlayerListener listener) {
                listener.onPause();
            }
        });
    }
    private void notifyPlay() {
        listeners.fireEvent(new ListenerList.FireHandler<PlayerListener>() {
            public void fireEvent(PlayerListener listener) {
                listener.onPlay();
            }
        });
    }
    private void notifyRewind() {
        listeners.fireEvent(new ListenerList.FireHandler<PlayerListener>() {
            public void fireEvent(PlayerListener listener) {
                listener.onRewind();
            }
        });
    }
    private void notifyToEnd() {
        listeners.fireEvent(new ListenerList.FireHandler<PlayerListener>() {
            public void fireEvent(PlayerListener listener) {
                listener.onToEnd();
            }
        });
    }
    private void notifyToStart() {
        listeners.fireEvent(new ListenerList.FireHandler<PlayerListener>() {
            public void fireEvent(PlayerListener listener) {
                listener.onToStart();
            }
        });
    }
	
	public PlayerControl(Context context) {
		super(context);
		// Passing this as the root attaches the layout to this view and returns this view, so
		// rootView lookups search this view's own children.
		rootView = inflate(context, R.layout.track_player, this);

		toStartButton = findButton(R.id.to_start); 
		rewindButton = findButton(R.id.rewind);
		playButton = findButton(R.id.play);
		fastForwardButton = findButton(R.id.ff);
		toEndButton = findButton(R.id.to_end);
		// The glyph strings set below only draw as icons in this typeface, which is why every
		// button gets it.
		Typeface face = Fonts.IconFont.getTypeface(context);
		
		toStartButton.setTypeface(face);
		rewindButton.setTypeface(face);
		playButton.setTypeface(face);
		fastForwardButton.setTypeface(face);
		toEndButton.setTypeface(face);
		
		Resources res = context.getResources();
		playText = res.getString(R.string.fa_play);
		pauseText = res.getString(R.string.fa_pause);
		toStartButton.setText(res.getString(R.string.fa_fast_backward));
		rewindButton.setText(res.getString(R.string.fa_backward));
		playButton.setText(playText);
		fastForwardButton.setText(res.getString(R.string.fa_forward));
		toEndButton.setText(res.getString(R.string.fa_fast_forward));
	}
	
	/**
	 * Returns null when the id is missing from the layout and then skips the click wiring. The
	 * constructor calls setTypeface on each result, so every id must exist in the layout.
	 */
	private Button findButton(int id) {
		Button button = (Button) rootView.findViewById(id);
		if (button != null) {
			button.setOnClickListener(this);
		}
		return button;
	}

    public void addListener(PlayerListener listener) {
        listeners.add(listener);
    }

	@Override
	public void onClick(View v) {
		
		// Buttons are matched by identity against the stored references, so only these five views
		// are handled. Any other view does nothing.
		if (v == toStartButton) {
			// The state is reset before notifying, so listeners already see the play glyph on the
			// button.
			this.setPlay(false);
			notifyToStart();

		} else if (v == rewindButton) {
			this.setPlay(false);
			notifyRewind();

		} else if (v == playButton) {
			// Toggle first, then read the new value. For example, if playing was false it becomes
			// true, the button shows pause, and onPlay fires.
			this.setPlay(!playing);
            if (playing)
			    notifyPlay();
            else
                notifyPause();

		} else if (v == fastForwardButton) {
			this.setPlay(false);
            notifyFastForward();

		} else if (v == toEndButton) {
			this.setPlay(false);
			notifyToEnd();
		}
	}
	
	/**
	 * Changes only the flag and the button text and fires no listener, so callers can sync the
	 * display without triggering an echo event.
	 */
	public void setPlay(boolean play) {
		this.playing = play;
		if (this.playing) {
			playButton.setText(pauseText);
		} else {
			playButton.setText(playText);
		}
	}	
}
