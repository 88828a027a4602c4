package com.valnozo.core.overlay2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Full-screen setup view of the overlay windows: draws each indicator and lets the user drag it.
 * A dropped indicator is reported to the listeners with the view's orientation.
 */
public class IndicatorView extends View {

	public interface OnIndicatorChangedListener {
		void onIndicatorChanged(Indicator ib, boolean portrait);
	}

	private final ArrayList<Indicator> items = new ArrayList<Indicator>();
	private final ArrayList<OnIndicatorChangedListener> listeners = new ArrayList<OnIndicatorChangedListener>();
	private final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();
	private ParamDialog paramDialog = null;
	private Indicator dragged = null;
	private float lastX, lastY;

	public IndicatorView(Context context) {
		super(context);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(24 * context.getResources().getDisplayMetrics().density);
	}

	public void addListener(OnIndicatorChangedListener l) {
		listeners.add(l);
	}

	public void addIndicator(int id, String label, int x, int y, int w, int h, int rx, int ry, int shape) {
		Indicator ind = new Indicator(id, label, x, y, w, h, shape);
		ind.cornerRadiusX = rx;
		ind.cornerRadiusY = ry;
		synchronized (items) {
			items.add(ind);
		}
		invalidate();
	}

	public void clearIndicators() {
		synchronized (items) {
			items.clear();
		}
	}

	public void setIndicatorSize(int w, int h) {
		synchronized (items) {
			for (Indicator ind : items) {
				ind.width = w;
				ind.height = h;
				ind.setRadius(Math.min(w, h) / 2.0f);
			}
		}
	}

	public void setAlphaToAll(int alpha) {
		synchronized (items) {
			for (Indicator ind : items)
				ind.alpha = alpha;
		}
	}

	public boolean isVertical() {
		return getHeight() > getWidth();
	}

	public ParamDialog getParamDialog() {
		if (paramDialog == null)
			paramDialog = new ParamDialog(getContext());
		return paramDialog;
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.argb(80, 96, 125, 139));
		synchronized (items) {
			for (Indicator ind : items) {
				shapePaint.setColor(ind == dragged ? Color.rgb(96, 125, 139) : Color.BLACK);
				shapePaint.setAlpha(ind.alpha);
				rect.set(ind.x - ind.width / 2, ind.y - ind.height / 2, ind.x + ind.width / 2, ind.y + ind.height / 2);
				if (ind.shape == 0)
					canvas.drawCircle(ind.x, ind.y, ind.getRadius(), shapePaint);
				else if (ind.shape == 2)
					canvas.drawRoundRect(rect, ind.cornerRadiusX, ind.cornerRadiusY, shapePaint);
				else
					canvas.drawRect(rect, shapePaint);
				if (ind.label != null)
					canvas.drawText(ind.label, ind.x, ind.y + textPaint.getTextSize() * 0.3f, textPaint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			dragged = null;
			synchronized (items) {
				for (Indicator ind : items) {
					if (ind.contains(x, y))
						dragged = ind;
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (dragged != null) {
				dragged.x += x - lastX;
				dragged.y += y - lastY;
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (dragged != null) {
				for (OnIndicatorChangedListener l : listeners)
					l.onIndicatorChanged(dragged, isVertical());
				dragged = null;
				invalidate();
			}
			break;
		}
		lastX = x;
		lastY = y;
		return true;
	}
}
