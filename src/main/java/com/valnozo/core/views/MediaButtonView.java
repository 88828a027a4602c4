/*
 * Extends a Button so it can paint a filled circle behind its text while checked and a
 * half-transparent black circle over everything while dimmed. Each setter stores its flag and
 * calls invalidate so the change shows on the next draw. onDraw computes one circle radius from
 * the view size and padding and uses it for both circles.
 */
package com.valnozo.core.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;

import com.valnozo.toolcore.theme.ThemeManager;

public class MediaButtonView extends Button {

	private boolean pressedOutline = true;
	private int defaultTextColor = ThemeManager.PRIM_TEXT_COLOR;
	
	Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	int cornerRadius=18;
	private boolean dimmed = false;
	private boolean checked = false;

	private final Context context;

	public MediaButtonView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		this.context = context;
	}

	public MediaButtonView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public MediaButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public MediaButtonView(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int widgetWidth = getMeasuredWidth();
		int widgetHeight = getMeasuredHeight();

		int x = widgetWidth/2;
		int y = widgetHeight/2;

		// Full padding is subtracted from half the size. For example, a 200x120 view with 10 px
		// padding on every side gives 80 and 40, so the radius is 40.
		int meausreWidth = x - (getPaddingLeft() + getPaddingRight());
		int measureHeight = y - (getPaddingTop() + getPaddingBottom());
		int border = meausreWidth < measureHeight ? meausreWidth : measureHeight;

		float arrowSize = border/7.0f;

		overlayPaint.setStyle(Paint.Style.FILL);

		// The circle takes the current text colour, and the text is drawn black on top of it. The
		// saved ColorStateList is restored after super.onDraw, so the state-dependent colours come
		// back.
		int textColor = getCurrentTextColor();
		ColorStateList textColors = getTextColors();
		if (checked) {
			overlayPaint.setColor(textColor);
			canvas.drawCircle(x, y, border, overlayPaint);
			setTextColor(Color.BLACK);
		}

		// Drawing the text between the two circles puts it over the check circle but under the
		// dimming circle.
		super.onDraw(canvas);

		setTextColor(textColors);

		if (dimmed) {
// draw dimming circle
			overlayPaint.setColor(Color.argb(128, 0, 0, 0));
			overlayPaint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(x, y, border, overlayPaint);
		}


	}

	public void setDimmed (boolean dim) {
		dimmed = dim;
		invalidate();
	}
	
	public boolean getDimmed() {
		return dimmed;
	}

	public void setCheck(boolean check) {
		checked = check;
		invalidate();
	}

	public boolean getCheck() {
		return checked;
	}

}
