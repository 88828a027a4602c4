/*
 * Inflates a layout of track figures and binds each TrackParam to the view with its id, so callers
 * can set the value text later through the param.
 */
package com.valnozo.core.map;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.List;

public class TrackParamsLayout extends FrameLayout {

	private LayoutInflater inflater;
	private final Context context;
	
	HashMap<Integer, TrackParam> paramsById = new HashMap<Integer, TrackParamsLayout.TrackParam>();
	
	public static class TrackParam {
		public final int viewId;
		public  View valueView;
		
		public TrackParam(final int id) {
			viewId = id;
		}
	}
	
	public TrackParamsLayout(Context context) {
		super(context);
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * A param whose id is not in the layout gets a null valueView; params sharing an id replace
	 * each other in paramsById.
	 */
	public void inflateLayout(int layoutId, List<TrackParam> params) {
		inflater.inflate(layoutId, this);
		
		for (TrackParam trackParam : params) {
			trackParam.valueView = findViewById(trackParam.viewId);
			paramsById.put(trackParam.viewId, trackParam);
		}
	}
}
