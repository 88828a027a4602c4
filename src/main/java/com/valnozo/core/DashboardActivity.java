/*
 * Shows a dashboard workspace and swaps it for an app or shortcut list view. onCreate starts the
 * observer's loader and applies window preferences before setting content. The observer watches
 * only between onResume and onPause. mCurrentMode records which view is shown, so Back returns
 * from a list to the dashboard, else lets the workspace go back. When nothing handles Back, the
 * activity finishes with a zoom transition.
 */
package com.valnozo.core;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.valnozo.core.appservices.CellNode;
import com.valnozo.core.appservices.DashboardAdapter;
import com.valnozo.core.appservices.DashboardObserver;
import com.valnozo.core.board.AppsView;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.lib.UlysseConstants;
import com.valnozo.lib.util.ApiFeatures;

public class DashboardActivity extends Activity {

	public static final int REQUEST_PICK_SHORTCUT = 0;
	/**
	 * The one request code onActivityResult acts on, handing the result Intent to the workspace.
	 */
	public static final int REQUEST_CREATE_SHORTCUT = 1;

	DashboardWorkspace mDashView = null;
	AppsView mView = null;
	
	DashboardObserver mAppObserver = null;
	DashboardAdapter mAdapter = null;
	
	private static final int DASHBOARD_MODE = 0;
	private static final int APPS_LIST_MODE = 1;
	private int mCurrentMode = DASHBOARD_MODE;

    private boolean fullScreen = true;	// full screen default
    private boolean fixOrienation = true;
    private int lastKnownOrientation = 0;
    public int clrUI = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mAppObserver = new DashboardObserver(this);
		mAdapter = (DashboardAdapter) mAppObserver.getAdapter();
		mAppObserver.startDashboardLoader();

		// requestWindowFeature has to come before setContentView, and updatePreferences sets the
		// full-screen flags in the same window setup.
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		updatePreferences();
		
		mDashView = new DashboardWorkspace(this, mAppObserver, mAdapter);
		setContentView(mDashView);
	}

	@Override
	public void onResume() {
		super.onResume();
		mAppObserver.startObserving();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and other request codes are ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CREATE_SHORTCUT:
                    mDashView.createShortcut(data);
                    break;
            }
        }
	}	
	
	@Override
	protected void onPause() {
        if (mAppObserver != null) mAppObserver.stopObserving();
        super.onPause();
	}


	public void showShortcutList() {
		// One AppsView is built lazily and shared by both lists; each load call refills it.
		if (mView == null) mView = new AppsView(this, mAppObserver);
		mView.loadShortcutData();
		setContentView(mView);
		mCurrentMode = APPS_LIST_MODE;
	}

	public void showAppsList() {
		if (mView == null) mView = new AppsView(this, mAppObserver);
		mView.loadAppData();
		
		setContentView(mView);
		mCurrentMode = APPS_LIST_MODE;
	}

	public void createShortcut(CellNode cellNode) {
		// The dashboard comes back only if the workspace accepted the shortcut.
		if (mDashView.createShortcut(cellNode)) {
			setContentView(mDashView);
			mDashView.addDashItemView(cellNode);
			mCurrentMode = DASHBOARD_MODE;
		}
	}
	
	public void createFolder(String folderName) {
		CellNode folderNode = mDashView.createFolder(folderName);
		if (folderNode != null) {
			mDashView.addDashItemView(folderNode);
		}
	}

	public void removeShortcut(CellNode cellNode) {
		mDashView.removeShortcut(cellNode);		
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {	
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	if (mView != null && mCurrentMode == APPS_LIST_MODE) {
        		setContentView(mDashView);
        		mCurrentMode = DASHBOARD_MODE;
        		handled = true;
        	} else handled = mDashView.goBack();
        	// Back that neither the list nor the workspace used closes the activity and returns
        	// false.
        	if (!handled) {
        		finish();
        		ApiFeatures.getInstance().getOsAdapter().overrideActivityTransition(this, R.anim.zoom_enter, R.anim.zoom_exit);
        	}
        }
        
        return handled;
    }
    
    
    
	
    private void updatePreferences() {
    	SharedPreferences pref = ProfileManager.getCurrentSharedPreferences(this);

    	if (pref != null) {

    		// A missing key gives true, matching the field defaults.
    		fullScreen = pref.getBoolean("PREF_FULL_SCREEN", true);
    		boolean isFixed = fixOrienation;
    		
    		fixOrienation = pref.getBoolean("PREF_FIX_ORIENTATION", true);

    		lastKnownOrientation = pref.getInt("PREF_LAST_ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    		
            clrUI = pref.getInt("PREF_BASE_UI_COLOR", UlysseConstants.DEF_UI_COLOR);

    	} 

    	// With no preferences the fields keep their initial values, so full screen stays on.
    	if (fullScreen) {
    		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	} else {
    		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	}
    }

}
