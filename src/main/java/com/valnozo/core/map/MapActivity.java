package com.valnozo.core.map;

import com.valnozo.core.R;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.valnozo.core.AppInfo;
import com.valnozo.core.track.cache.TrackStore;

public class MapActivity extends AppCompatActivity {
	
	MapFragment			mapFragment = null;
	private int			trackId = -1;
	
	@Override
	public void onCreate (Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.map_activity);
		
        // Track to show, if one was passed in the intent
        Intent intent = getIntent();
        if (intent!=null)
        	trackId = intent.getIntExtra("track", -1);
        
        // Only when the layout has a fragment_container is a MapFragment created here; otherwise
        // mapFragment stays null and no pending track is passed on.
        if (findViewById(R.id.fragment_container) != null) {

            // On recreation the fragment manager restores the old fragment, so adding another
            // would stack a second map; mapFragment stays null then.
            if (savedInstanceState != null) {
                return;
            }
            // Create a new Fragment to be placed in the activity layout
            mapFragment = new MapFragment();

            // In case this activity was started with special instructions from an
            // Intent, pass the Intent's extras to the fragment as arguments
            mapFragment.setArguments(getIntent().getExtras());

            // Add the fragment to the 'fragment_container' container
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, mapFragment).commit();
        }
	}
	
    @Override
    protected void onResume() {
		AppInfo.setActivityVisible(this, true);
        // -1 is the "no track" value from the intent default, so nothing is set pending unless a
        // track id came in.
        if (mapFragment != null && trackId != -1) {
        	mapFragment.setPendingTrack(trackId);
        }
        if (trackId!=-1) {
        	setTitle(TrackStore.getTrack(trackId).getName());
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Visibility is switched on in onResume and off here, so it is counted only while the map is
        // in the foreground.
        super.onPause();
		AppInfo.setActivityVisible(this, false);
    }
}
