package com.valnozo.core.tracks.track2;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.valnozo.core.AnimRes;
import com.valnozo.core.IdRes;
import com.valnozo.core.LayoutRes;
import com.valnozo.core.MenuRes;
import com.valnozo.core.StringRes;
import com.valnozo.lib.ColorUtils;
import com.valnozo.lib.util.Platform;
import com.valnozo.toolcore.config.TintUtils;

/**
 * Screen listing stored tracks; the menu actions are forwarded to the fragment that owns the
 * selection.
 */
public class Tracks2Activity extends AppCompatActivity {
	
	/**
	 * Set in onCreateOptionsMenu, so updateMenuState must not run before the options menu has been
	 * created.
	 */
	Menu	menu;
	
	private void tintMenuIcon(Menu menu, int color, int itemID) {
		MenuItem item = menu.findItem(itemID);
		Drawable drawable = item.getIcon();
		TintUtils.tint(drawable, color);
	}

	/**
	 * Export and delete need at least one selected track; edit needs exactly one. Disabled items
	 * are tinted light gray, enabled ones white.
	 */
	public void updateMenuState(final int selectedItems) {
        menu.findItem(IdRes.export).setEnabled(selectedItems > 0);
        menu.findItem(IdRes.edit).setEnabled(selectedItems == 1);
        menu.findItem(IdRes.delete).setEnabled(selectedItems > 0);
        
        if (selectedItems > 0) {
        	tintMenuIcon(menu, Color.WHITE, IdRes.export);
        	tintMenuIcon(menu, Color.WHITE, IdRes.delete);
        }
        else {
        	tintMenuIcon(menu, Color.LTGRAY, IdRes.export);
        	tintMenuIcon(menu, Color.LTGRAY, IdRes.delete);
        }
        if (selectedItems == 1) 
        	tintMenuIcon(menu, Color.WHITE, IdRes.edit);
        else
        	tintMenuIcon(menu, Color.LTGRAY, IdRes.edit);
	}

	public void showHelp() {
		AlertDialog diagrama = new AlertDialog.Builder(this).setTitle(StringRes.help_title).setMessage(StringRes.help_tracks).setPositiveButton(StringRes.dialog_close, new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create();      
		diagrama.show(); 
	}

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_tracks2);

        Toolbar toolbar = (Toolbar) findViewById(IdRes.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            Log.d("Tracks2Activity", "bar found");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        this.menu = menu;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(MenuRes.tracks_menu, menu);
        
        // The mail export entry is dropped when the export feature is off; the other items stay.
        if (!ColorUtils.isFeatureEnabled(getApplicationContext(), ColorUtils.FEATURE_EXPORT))
        	this.menu.removeItem(IdRes.export2mail);
        
        tintMenuIcon(menu, Color.WHITE, IdRes.export);
        tintMenuIcon(menu, Color.WHITE, IdRes.edit);
        tintMenuIcon(menu, Color.WHITE, IdRes.delete);
        
        // No track is selected when the menu is first built, so export, edit and delete start
        // disabled.
        updateMenuState(0);
        return true;
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	boolean found = false;
    	
    	final int itemId = item.getItemId();
    	
    	// The fragment can be missing, so each action below checks for null before calling it.
    	Tracks2ActivityFragment fragment = (Tracks2ActivityFragment)getFragmentManager().findFragmentById(IdRes.fragment);

    	// Up navigation closes the screen but leaves found false, so the superclass still sees the
    	// item.
    	if (itemId == android.R.id.home) {
    		finish();
    	}
    	        
        if (itemId == IdRes.export) {
            found = true;
            
            if (null != fragment)
            	fragment.showExportDialog();
        } else if (itemId == IdRes.export2mail) {
            found = true;
            
            if (null != fragment)
            	fragment.showShareDialog();
        } else if (itemId == IdRes.edit) {
            found = true;

            if (null != fragment)
            	fragment.editSelectedTrack();
        } else if (itemId == IdRes.delete) {
            found = true;
            
            if (null != fragment)
            	fragment.deleteSelectedTracks();
        } else if (itemId == IdRes.help) {
            found = true;
            showHelp();
        } else if (itemId == IdRes.settings) {
            found = true;
            Intent prefsIntent = new Intent(this, Tracks2SettingsActivity.class);
            // Launch failures of any kind end in the same short toast instead of crashing the menu
            // handler.
            try {
                startActivity(prefsIntent);
                Platform.getInstance().getCompat().overridePendingTransition(this, AnimRes.zoom_enter, AnimRes.zoom_exit);
            } catch (ActivityNotFoundException e) {
                Toast .makeText(this, getResources().getString(StringRes.unable_to_launch_act), Toast.LENGTH_SHORT).show();
            } catch (SecurityException se) {
                Toast.makeText(this, getResources().getString(StringRes.unable_to_launch_act), Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
            	Toast.makeText(this, getResources().getString(StringRes.unable_to_launch_act), Toast.LENGTH_SHORT).show();	
            }
        }
        
        // Unhandled items, including home, go to the superclass for its default handling.
        if (!found)
        	found = super.onOptionsItemSelected(item);
        
    	return found;
    }
}
