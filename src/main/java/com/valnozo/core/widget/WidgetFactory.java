/*
 * Maps a layout number and theme variant to one of several ItemView implementations, built with
 * the context and item position.
 */
package com.valnozo.core.widget;

import android.content.Context;

import com.valnozo.core.screenshot.ScreenshotItemView;
import com.valnozo.core.screenshot.ShotListItemView;
import com.valnozo.core.track.cache.TrackItemView;
import com.valnozo.core.track.cache.TrackView;
import com.valnozo.core.track.db.TripListControlView;
import com.valnozo.core.track.db.TripListItemView;

public class WidgetFactory {
	
	/**
	 * 
	 * @param layout  - layout num
	 * @param item - position in the parent container
	 * @param theme  - theme variant
	 */
	
	public static ItemView create(int layout, Context ctx, int item, int theme) {
		
		// Returned as null for any layout but 0, 1 and 3 and for any theme other than 0 or 1; for
		// example, layout 1 with theme 1 gives a TripListControlView.
		ItemView rc = null;
		
		switch (layout) 
		{
		case 0: // track list
			if (theme == 0) 
				rc = new TrackItemView(ctx, item);
			else if (theme == 1) 
				rc = new TrackView(ctx, item);
			break;
		
		case 1: // trip list
			if (theme == 0) 
				rc = new TripListItemView(ctx, item);
			else if (theme == 1) 
				rc = new TripListControlView(ctx, item);
			break;
			
		case 3: // screenshots
			if (theme == 0) 
				rc = new ShotListItemView(ctx, item);
			else if (theme == 1) 
				rc = new ScreenshotItemView(ctx, item);
			break;
		
		}
		
		
		return rc;
	}

}
