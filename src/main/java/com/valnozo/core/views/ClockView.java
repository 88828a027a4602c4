/*
 * Draws a rounded rectangle filled with a vertical blue-to-black gradient and, on top of it, the
 * current local time as 24-hour hours and minutes. onMeasure rebuilds the gradient and paints each
 * time the view is measured. drawFrame reads the system clock on every call, so the text is only
 * as fresh as the last redraw. Touches and long presses are ignored.
 */
package com.valnozo.core.views;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.MotionEvent;

import com.valnozo.util.ToolView;

import java.util.Locale;
import java.util.TimeZone;

public class ClockView extends ToolView {

	private static String tag = "ClockView";

	float scale = 1.0f;
	
	protected float cornerRadius;
    protected RectF bounds = new RectF();
    
    Paint backgroundPaint = new Paint();
    Paint textPaint = new Paint();
    
    LinearGradient gradient;


    private boolean nightMode;
    
	private Typeface typeface;
	
    
    protected ClockView() {
        super(null);
    }
    

    @Override
    protected void drawStatic(Canvas c) {
    }

    protected void initPaints(Resources res) {
        backgroundPaint.setColor(0xFFFFFFFF);
        backgroundPaint.setStyle(Style.FILL);
        backgroundPaint.setStrokeWidth(2);
        
        if (typeface == null)
    		typeface = Typeface.create("sans", Typeface.BOLD);

        textPaint.setTypeface(typeface);
        textPaint.setColor(0xffffffff);
        textPaint.setStyle(Style.FILL);
        textPaint.setTextAlign(Align.LEFT);
        textPaint.setTextSize(10*scale);

        cornerRadius = 7*scale;
    }

    protected void initGradient(Resources res) {
        gradient = null;
        // The gradient runs from the top edge down to the height minus two corner radii and is
        // clamped, so everything below that point is solid black.
        gradient = new LinearGradient(0, 0, 0, getMeasuredHeight() - cornerRadius*2, Color.rgb(0, 120, 171), Color.BLACK, Shader.TileMode.CLAMP);
        backgroundPaint.setShader(gradient);
    }
    
    @Override
    protected void drawFrame(Canvas c) {
        int w2 = getMeasuredWidth() / 2;
        int h2 = getMeasuredHeight() / 2;
        
        bounds.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
        c.drawRoundRect(bounds, cornerRadius, cornerRadius, backgroundPaint);
        
        textPaint.setTextSize(14*scale);
        textPaint.setTextAlign(Align.LEFT);
        
        long time = System.currentTimeMillis();
        // The default zone's offset is taken for this instant, so daylight saving is included, and
        // dividing by 1000 gives local seconds since the epoch; at 13:05:07 local time this yields
        // seconds 7, minutes 5 and hours 13.
        long localTime = (time + TimeZone.getDefault().getOffset(time))/1000;
        long seconds = localTime%60;
        long minutes = (localTime/60)%60;
        long hours = (localTime/3600)%24;
        
        // Even seconds use a colon and odd seconds use a period, so the separator flips each
        // second when frames are drawn once per second; the 13:05:07 example gives "13.05".
        String text = (seconds%2 == 0) ? String.format(Locale.US, "%d:%02d", hours, minutes) : String.format(Locale.US, "%d.%02d", hours, minutes);
        
        textPaint.setTextAlign(Align.CENTER);
        textPaint.setTextSize(24*scale);
        // The text is centred at 0.8 of the half width, which is 80 for a 200 px wide view, and
        // its baseline sits one text size below the top.
        c.drawText(text, w2*0.8f, textPaint.getTextSize(), textPaint);
    }
    
    @Override
    protected boolean handleTouch(MotionEvent ev) {
        return false;
    }

    @Override
    protected void onLongPress() {
    }

    @Override
    public void refresh() {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Resources res = getResources();
        initGradient(res);
        initPaints(res);
    }
    
    @Override
    public void setNightMode(boolean val) {
        nightMode = val;
        // Stores the flag and then calls the inherited reset().
        reset();
    }
    
    @Override
    public void setBorderWidth(float borderWidth) {
    	// no border, actually
    }
}
