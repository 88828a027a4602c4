/*
 * Adapts the osmdroid MapView to the INMapView interface by handing out OsmMapControllerImpl
 * wrappers, adding track overlays and holding one deferred zoom span. The span is stored through
 * delayedZoom, applied with the osmdroid controller after the next layout pass, and then cleared.
 * Most lifecycle and map-option methods from the interface have empty bodies.
 */
package com.valnozo.core.map;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.valnozo.lib.track.Track;
import com.valnozo.toolcore.geometry.NGeoBounds;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.views.MapView;

public class OsmMapViewImpl extends MapView implements INMapView {

	TrackOverlay mTrackOverlay = null;
	Context mContext;
	
	/**
	 * A value of -1 marks no pending zoom; onLayout acts only when both spans are positive.
	 */
	private int mLatSpanE6 = -1;
	private int mLonSpanE6 = -1;
	
	
	/**
     * Constructor used by XML layout resource.
     */
	public OsmMapViewImpl(final Context context, final AttributeSet attrs) {
		// Instances inflated from layout XML use 256-pixel tiles and a default resource proxy.
		super( context, 256, new DefaultResourceProxyImpl(context), null, null, attrs );
		mContext = context;
	}
	
    /**
     * Standard Constructor.
     */
    public OsmMapViewImpl(final Context context, final int tileSizePixels) {
        super(context, tileSizePixels, new DefaultResourceProxyImpl(context));
        mContext = context;
    }

    /**
     * Standard Constructor.
     */
    public OsmMapViewImpl(final Context context, final int tileSizePixels, final ResourceProxy resourceProxy) {
        super(context, tileSizePixels, resourceProxy, null);
        mContext = context;
    }

    /**
     * Standard Constructor.
     */
    public OsmMapViewImpl(final Context context, final int tileSizePixels, final ResourceProxy resourceProxy, final MapTileProviderBase aTileProvider) {
        super(context, tileSizePixels, resourceProxy, aTileProvider, null);
        mContext = context;
    }

    /**
     * Standard Constructor.
     */
    public OsmMapViewImpl(final Context context, final int tileSizePixels, final ResourceProxy resourceProxy, final MapTileProviderBase aTileProvider, final Handler tileRequestCompleteHandler) {
        super(context, tileSizePixels, resourceProxy, aTileProvider, tileRequestCompleteHandler, null);
        mContext = context;
    }

    
    
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The superclass lays out first, so the pending zoom runs against the new size.
		super.onLayout(changed, l, t, r, b);
		if (mLatSpanE6 > 0 && mLonSpanE6 > 0) {
			getController().zoomToSpan(mLatSpanE6, mLonSpanE6);
			// Reset so each stored span is applied only once.
			mLatSpanE6 = -1;
			mLonSpanE6 = -1;
		}
	}
	
	@Override
	public INMapController getNController() {
		// Returns a new wrapper on each call, passing this view so the wrapper can read the
		// projection and defer zooms here.
		return new OsmMapControllerImpl(getController(), this);
	}

	
	@Override
	public int addTrack (Track track) {
		// Each call adds another overlay to the list while the field keeps only the latest one;
		// the method always returns 0.
		mTrackOverlay = new TrackOverlay(mContext, track);
		getOverlays().add(mTrackOverlay);
		return 0;
	}
	
	@Override
	public void removeTrack () {
		
	}

	@Override
	public View getView() {
		return this;
	}

	
	/**
	 * Only stores the span; nothing happens until the next onLayout, and non-positive values are
	 * never applied.
	 */
	public void delayedZoom(int latSpanE6, int lonSpanE6) {
		mLatSpanE6 = latSpanE6;
		mLonSpanE6 = lonSpanE6;
	}


	@Override
	public void setMapType(int type) {
		
	}


	@Override
	public NGeoBounds getViewBounds() {
		return null;
	}


	@Override
	public void setTrafficEnabled(boolean enabled) {
		
	}

	@Override
	public void setMapEventsListener(IMapEvents listener) {
		
	}


	@Override
	public void removeMapEventsListener() {
		
	}


	@Override
	public void showSpeedInfo(Location pt, String title, String snippet) {
		
	}


	@Override
	public void showElevationInfo(Location pt, String title, String snippet) {
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
	}


	@Override
	public void onDestroy() {
		
	}


	@Override
	public void onLowMemory() {
		
	}


	@Override
	public void onPause() {
		
	}


	@Override
	public void onResume() {
		
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		
	}

	
}
