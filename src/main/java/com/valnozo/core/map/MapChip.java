/*
 * Shows a map chip made of three text views, a glyph drawn in a caller-supplied typeface, a title
 * and a note, and reports touches to registered TapListeners. The constructor inflates the layout
 * and looks up the views, so the setters work from then on. onTouchEvent turns a finger down into
 * onPress and a finger up into onRelease, each carrying this view's id.
 */
package com.valnozo.core.map;

import com.valnozo.core.R;
import android.content.Context;
import android.graphics.Typeface;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valnozo.core.widget.ListenerList;

public class MapChip extends RelativeLayout {

	/**
	 * Static, so one value governs the long-press vibration on touch down for every chip in the
	 * process.
	 */
	protected static boolean hapticFeedback = true;


    public interface TapListener {
        public void onPress(final int id);
        public void onRelease(final int id);
    }

    //views
    private TextView imageView = null;
    private TextView titleView = null;
    private TextView noteView  = null;

    private ListenerList<TapListener> listeners = new ListenerList<>();

    private void notifyPressed () {
        listeners.fireEvent(new ListenerList.FireHandler<TapListener>() {
            public void fireEvent(TapListener listener) {
                listener.onPress(getId());
            }
        });
    }

    private void notifyReleased () {
        listeners.fireEvent(new ListenerList.FireHandler<TapListener>() {
            public void fireEvent(TapListener listener) {
                listener.onRelease(getId());
            }
        });
    }

    public MapChip(Context context) {
		super(context);
		// Must be assigned before initViews, because the inflate call there reads this field.
		this.context = context;
		initViews();
    }

    private void initViews() {

		// Inflating with this as the parent attaches the layout's children here, which is why
		// findViewById on this view can find them next.
		RelativeLayout.inflate(context, R.layout.map_chip, this);
    	
    	imageView  = (TextView) findViewById(R.id.image);
    	titleView  = (TextView) findViewById(R.id.title);
    	noteView   = (TextView) findViewById(R.id.note);
    }

    public void addListener(TapListener listener) {
        listeners.add(listener);
    }

    private final Context context;

    /**
     * The image is a text view, so img is a string whose characters are rendered by the given
     * typeface rather than a bitmap.
     */
    public void setImage(Typeface face, String img) {
    	imageView.setTypeface(face);
    	imageView.setText(img);	
    }
    
    /**
     * Returning true on down keeps the rest of the gesture coming to this view, so the matching up
     * arrives. Every other action, including a cancel, returns false and fires nothing, so a
     * cancelled gesture sends no onRelease.
     */
    public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		float x = event.getX();
		float y = event.getX();

		switch(action) {
		case MotionEvent.ACTION_DOWN:
			if (hapticFeedback)
				performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            notifyPressed();
			break;
		case MotionEvent.ACTION_UP:
            notifyReleased();
			break;
		default:
			return false;
		}
		return true;
	}

	public void setNote(String note) {
		noteView.setText(note);
    }

	public void setTitle(String title) {
		titleView.setText(title);
    }
}
