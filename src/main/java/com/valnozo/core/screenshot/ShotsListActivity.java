package com.valnozo.core.screenshot;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.valnozo.core.AppInfo;
import com.valnozo.core.PermissionsChecker;

public class ShotsListActivity extends FragmentActivity {
	ShotsListFragment listFragment = null;
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		FrameLayout root = new FrameLayout(this);
		// Fixed id so the fragment transaction below can target this container.
		root.setId(10101010);
		setContentView(root, new FrameLayout.LayoutParams
				(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// On recreation the fragment manager restores the fragment, so adding it again would
		// duplicate it; listFragment is then looked up from the container instead.
		if (savedInstanceState == null) {	
		    // During initial setup, plug in the list fragment.
		    listFragment = new ShotsListFragment();
		   
		    // Add the fragment to the root FrameLayout
		    getSupportFragmentManager().beginTransaction()
		            .add(10101010, listFragment).commit();
		} else {
		    listFragment = (ShotsListFragment) getSupportFragmentManager().findFragmentById(10101010);
		}
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		// The activity counts as visible only while it is in the foreground; onPause clears it.
		AppInfo.setActivityVisible(this, true);
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			PermissionsChecker.showWriteStorageRationale(this);
		}
	}

	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		for (int i = 0; i < permissions.length; i++) {
			// Reloads only when the write-storage permission was granted and the fragment
			// is present.
			if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
					(grantResults[i] == PackageManager.PERMISSION_GRANTED) && listFragment != null) {
				listFragment.reloadShots();
			}
		}
	}
	
	
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		AppInfo.setActivityVisible(this, false);
	}
}
