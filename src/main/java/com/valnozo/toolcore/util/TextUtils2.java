package com.valnozo.toolcore.util;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.TimeZone;

public class TextUtils2 {
	
	/**
	 * Shared scratch rectangle for measureTextSize; access is serialized on it so concurrent
	 * callers don't overwrite each other's bounds.
	 */
	static final Rect bounds = new Rect();
	
    public static final boolean isNotEmpty(String s) {
    	return s != null && !s.isEmpty();
    }
	
	
	/**
	 * Returns a string value formatted as clock (HH:MM:SS)
	 */
	public static final String formatClockTime(long timestamp, boolean use24h) {
		int rawoffset = TimeZone.getDefault().getOffset(timestamp);
		// Shifts to local wall time before splitting, so the fields are local. Example: 3,600,000
		// ms at UTC+2 gives since = 10800 s, i.e. 3:00:00.
		long since = (timestamp + rawoffset)/1000;
		long seconds = since % 60;
		long minutes = (since/60) % 60;
		long hours = (since/60/60) % 24;
		
		String ampm = "am";
		
		if(!use24h) {
			if (hours >= 12)
				ampm = "pm";
	       	// Midnight hour 0 shows as 12 am; hours 13..23 become 1..11 pm, while 12 stays 12 pm.
	       	if (hours < 1) 
	       		hours = 12;
	       	else if (hours > 12) 
	       		hours -= 12;
		}
		
		if(use24h)
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		else
			return String.format(Locale.US, "%d:%02d:%02d %s", hours, minutes, seconds, ampm);
	}

	/**
	 * Returns a string value formatted as short clock time (HH:MM)
	 */
	public static final String formatShortTime(long timestamp, boolean use24h) {
		int rawoffset = TimeZone.getDefault().getOffset(timestamp);
		long since = (timestamp + rawoffset)/1000;
		long minutes = (since/60) % 60;
		long hours = (since/60/60) % 24;
		
		String ampm = "am";
		if(!use24h) {
			if (hours >= 12) ampm = "pm";
	       	// Same 12-hour mapping as formatClockTime: 0 becomes 12, 13..23 drop by 12.
	       	if (hours >= 1 && hours > 12) hours -= 12;
	       	if (hours < 1) hours = 12;
		}
		
		if(use24h)
			return String.format(Locale.US, "%d:%02d", hours, minutes);
		else
			return String.format(Locale.US, "%d:%02d %s", hours, minutes, ampm);
	}

	
	/**
	 * Returns a string value formatted as duration (HH:MM:SS)
	 */
	public static final String formatDuration(long millis) {
		long since = (millis)/1000;
		long seconds = since % 60;
		long minutes = (since/60) % 60;
		// Hours wrap at 24, so a duration of 25 h prints as 1:00:00.
		long hours = (since/60/60) % 24;
		
		return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
	}

	/**
	 * Returns a string value formatted as duration (H:MM)
	 */
	public static final String formatHoursMinutes(long millis) {
		long since = (millis)/1000;
		long minutes = (since/60) % 60;
		// Hours wrap at 24 here too; 90,000,000 ms (25 h) prints as 1:00.
		long hours = (since/60/60) % 24;
	
		return String.format(Locale.US, "%d:%02d", hours, minutes);
	}

	/**
	 * Returns a string value formatted as seconds (:SS)
	 */
	public static final String formatSeconds(long millis) {
		long seconds = (millis/1000) % 60;
	
		return String.format(Locale.US, ":%02d", seconds);
	}

	/**
	 * Returns a text size at which the given range of the text fits the specified width
	 */
	public static float measureTextSize(String text, float startSize, int maxWidth, Paint paint, int from, int to) {
		float newSize = startSize;
		
		// Locks the shared bounds rect; the Paint's text size is left at startSize afterwards.
		synchronized (bounds) {
			bounds.set(0, 0, 1, 1);
			
			paint.setTextSize(startSize);
			paint.getTextBounds(text, from, to, bounds);
			int w = bounds.width();
	        if (maxWidth < w) {
	            // Scales size linearly by width ratio. Example: 200 px wide at size 40 with
	            // maxWidth 100 gives 20. Never grows the size, only shrinks it.
	            newSize = (((float)maxWidth)*startSize)/w;
	        }
		}
        return newSize;
	}

	/**
	 * Returns a text size at which the whole text fits the given width
	 */
	public static float fitTextSize(String text, float startSize, int maxWidth, Paint paint) {
		// Throws NullPointerException on a null text, since length() is called first.
		return measureTextSize(text, startSize, maxWidth, paint, 0, text.length());
	}

	/**
	 * Draws the text centered at x, shrinking lines that don't fit the width
	 */
	static public void drawCenteredText(Canvas canvas, int x, int y, int width, String text, Paint paint) {

		if(text == null || text.length() == 0)
			return;
		
		paint.setTextAlign(Paint.Align.CENTER);
		
		float textSize = paint.getTextSize();
		
		// Search starts at 1, so a newline at index 0 alone doesn't switch to multi-line mode.
		int idx = text.indexOf('\n', 1);
		
		if(idx == -1) {
			float newSize = fitTextSize(text, textSize, width, paint);
			if(newSize < textSize)
				paint.setTextSize(newSize);			
			// No carriage returns
			canvas.drawText(text, 0, text.length(), x, y, paint);
			if(newSize < textSize) {
				// restore previous text size
				paint.setTextSize(textSize);
			}
			
		} else {
			// there are carriage returns
			int numLines = 0;
			// Counts every newline, including one at index 0, to size the block for vertical
			// centering.
			int pos = text.indexOf('\n');
			while(pos != -1) {
				numLines++;
				pos++;
				pos = text.indexOf('\n', pos);
			}
			// Raises the first baseline by half the newline count times the text size. Example: 2
			// newlines at size 20 starts 20 px above y.
			int baseline = (int)(y - numLines*textSize/2.0);
			// draw each line, shrinking the text size when it doesn't fit
			int idx0 = 0;
			while(idx != -1) {
				
				// Once a line shrinks the paint, later lines are measured from the original size
				// but drawn at whatever was set last unless they shrink further.
				float newSize = measureTextSize(text, textSize, width, paint, idx0, idx);				
				if(newSize < textSize)
					paint.setTextSize(newSize);
				
				canvas.drawText(text, idx0, idx, x, baseline, paint);
				
				idx0 = idx + 1;
				idx = text.indexOf('\n', idx0);
				// Line spacing always uses the original size, even for shrunk lines.
				baseline += textSize;
			}
			
			float newSize = measureTextSize(text, paint.getTextSize(), width, paint, idx0, text.length());
			if(newSize < paint.getTextSize())
				paint.setTextSize(newSize);
			
			canvas.drawText(text, idx0, text.length(), x, baseline, paint);
			// Restores the caller's text size; the paint's alignment stays CENTER.
			paint.setTextSize(textSize);
		}
	}

	/**
	 * Reads the whole stream as text; a null codePage means UTF-8. The stream isn't closed here.
	 */
	public static String readStream(InputStream is, String codePage) throws IOException {
		char[] buf = new char[416];
		
		if(codePage == null)
			codePage = "UTF-8";
		
	    InputStreamReader _in = new InputStreamReader(is, codePage);
	    StringWriter _out = new StringWriter();
	    int len;
	    while (-1 != (len = _in.read(buf))) {
	      _out.write(buf, 0, len);
	    }
	    
	    return _out.toString();
	}

	public static String bytesToString(byte[] bytes, String codePage)
			throws UnsupportedEncodingException {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(bytes, 0, bytes.length);
			// Throws UnsupportedEncodingException for an unknown codePage name.
			return baos.toString(codePage);
		}

}
