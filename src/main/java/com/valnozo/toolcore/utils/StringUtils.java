package com.valnozo.toolcore.utils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.Locale;
import java.util.TimeZone;

public class StringUtils {
/**
 * Shared scratch Rect; findFontSize locks on it so concurrent callers do not overwrite each
 * other's bounds.
 */
static final Rect rcWork = new Rect();

public static final boolean isNonEmpty(String s) {
	return s != null && !s.isEmpty();
}

public static final String timeToString(long time, boolean use24) {
	TimeZone tz = TimeZone.getDefault();
	// Shifts to local wall time using the offset in effect at that instant, then drops
	// milliseconds before splitting into units.
	long l = (time + tz.getOffset(time)) / 1000;
	long sec = l % 60;
	long min = (l / 60) % 60;
	long hour = (l / 3600) % 24;
	String samp = "am";
	if (!use24) {
		if (hour >= 12) {
			samp = "pm";
		}
		// Converts to 12-hour form: hour 0 shows as 12 am, 13 as 1 pm.
		if (hour < 1) {
			hour = 12;
		} else if (hour > 12) {
			hour -= 12;
		}
	}

	String sDrawText;
	
	if(use24){
		sDrawText = String.format(Locale.US, "%d:%02d:%02d", hour, min, sec);
	} else {
		sDrawText = String.format(Locale.US, "%d:%02d:%02d %s", hour, min, sec, samp);
	}	
	
	return sDrawText;
}

/**
* Calculates the text size (textSize) with respect to the given parent width (maxWidth)
* 
* @param text The text that will have its text size calculated
* @param textSize The original text size used by the provided text
* @param maxWidth The maximum width of the text draw area
* @param p - Paint instance that will be used to measure the text width
* @return The forced text size
*/
public static float findFontSize(String text, float textSize, int maxWidth, Paint p, int from, int to) {

	synchronized(rcWork) {
		p.setTextSize(textSize);
		p.getTextBounds(text, from, to, rcWork);
		// Only shrinks, scaling by the overflow ratio: 300 px text in 200 px gives 2/3 of the
		// size.
		if(maxWidth < rcWork.width()) {
			textSize *= (float)maxWidth / rcWork.width();
		}
		return textSize;
	}
}

public static float findFontSize(String text, float textSize, int maxWidth, Paint p) {
	return findFontSize(text, textSize, maxWidth, p, 0, text.length());
}

/**
* Draws the provided text paragraph on the given canvas using the provided paint object.
* 
* @param canvas
* @param x the center part of the rendering textArea
* @param y the center part of the rendering textArea 
* @param maxWidth The maximum width for the provided paragraph
* @param text The text to be rendered
* @param textPaint The paint object that will be used to render the text
*/
public static void drawMultilineText(Canvas canvas, int x, int y, int maxWidth,
		String text, Paint textPaint) {

if ((text == null) || (text.length() == 0))
	return;

textPaint.setTextAlign(Paint.Align.CENTER);

float textSize = textPaint.getTextSize();

int startPos = 0;
// Starting the search at 1 means a newline in position 0 does not split the text.
int pos = text.indexOf('\n', 1);
// avoid the first pos with 0 - this is a partial line break

if(pos == -1){
	float size = findFontSize(text, textSize, maxWidth, textPaint);
	if(size < textSize)
		textPaint.setTextSize(size);
	
	canvas.drawText(text, startPos, text.length(), x, y, textPaint);
	
	if(size < textSize)
		textPaint.setTextSize(textSize);
} else {
	float size = findFontSize(text, textSize, maxWidth, textPaint, startPos, pos);
	if(size < textSize)
		textPaint.setTextSize(size);
	
	// Only the first newline splits; two lines are centered a half text size above and below y.
	canvas.drawText(text, startPos, pos, x, y - textPaint.getTextSize()/2, textPaint);

	startPos = pos + 1;
	// The second line starts from the first line's size, so it is never larger than the first.
	size = findFontSize(text, textPaint.getTextSize(), maxWidth, textPaint, startPos, text.length());
	if(size < textPaint.getTextSize())
		textPaint.setTextSize(size);
	canvas.drawText(text, startPos, text.length(), x, y + textPaint.getTextSize()/2, textPaint);
	
	// Restores the caller's paint size.
	textPaint.setTextSize(textSize);
}								
}

}
