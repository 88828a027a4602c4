/*
 * Hosts the track list fragment under a toolbar and turns options-menu picks into calls on it:
 * export, share, edit and delete go to the fragment found by R.id.fragment, while help and
 * settings are handled here. The fragment reports its selection size back through updateMenuState,
 * which enables and tints the icons. That makes the menu field stored in onCreateOptionsMenu
 * shared state that must exist before any such call.
 */
package com.valnozo.core.tracks.track2;

import com.valnozo.core.R;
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

import com.valnozo.lib.ColorUtils;
import com.valnozo.util.AppGlobals;

public class Tracks2Activity extends AppCompatActivity {
	
	/**
	 * Set in onCreateOptionsMenu; updateMenuState reads it, so it is only usable once the menu has
	 * been created.
	 */
	Menu	menu;
	
	/**
	 * Tints the item's icon drawable in place; the item must be in the menu and must have an icon.
	 */
	private void tintMenuIcon(Menu menu, int color, int itemID) {
		MenuItem item = menu.findItem(itemID);
		Drawable drawable = item.getIcon();
		drawable.setTint(color);
	}

	/**
	 * Export and delete work on any non-empty selection, edit only on exactly one track; e.g. 2
	 * selected leaves export and delete enabled and white, with edit disabled and light gray.
	 */
	public void updateMenuState(final int selectedItems) {
        menu.findItem(R.id.export).setEnabled(selectedItems > 0);
        menu.findItem(R.id.edit).setEnabled(selectedItems == 1);
        menu.findItem(R.id.delete).setEnabled(selectedItems > 0);
        
        if (selectedItems > 0) {
        	tintMenuIcon(menu, Color.WHITE, R.id.export);
        	tintMenuIcon(menu, Color.WHITE, R.id.delete);
        }
        else {
        	tintMenuIcon(menu, Color.LTGRAY, R.id.export);
        	tintMenuIcon(menu, Color.LTGRAY, R.id.delete);
        }
        if (selectedItems == 1) 
        	tintMenuIcon(menu, Color.WHITE, R.id.edit);
        else
        	tintMenuIcon(menu, Color.LTGRAY, R.id.edit);
	}

	public void showHelp() {
		AlertDialog diagrama = new AlertDialog.Builder(this).setTitle(R.string.help_title).setMessage(R.string.help_tracks).setPositiveButton(R.string.dialog_close, new DialogInterface.OnClickListener() {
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
        setContentView(R.layout.activity_tracks2);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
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
        inflater.inflate(R.menu.tracks_menu, menu);
        
        // Without the export feature the mail-share item is removed, leaving the plain export item
        // as the only export action.
        if (!ColorUtils.isFeatureEnabled(getApplicationContext(), ColorUtils.FEATURE_EXPORT))
        	this.menu.removeItem(R.id.export2mail);
        
        // Icons start white, and the updateMenuState(0) call right after grays and disables the
        // selection-dependent ones, since nothing is selected yet.
        tintMenuIcon(menu, Color.WHITE, R.id.export);
        tintMenuIcon(menu, Color.WHITE, R.id.edit);
        tintMenuIcon(menu, Color.WHITE, R.id.delete);
        
        updateMenuState(0);
        return true;
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	boolean found = false;
    	
    	final int itemId = item.getItemId();
    	
    	// Null when the fragment is not present; the fragment actions below then do nothing but
    	// still count as handled.
    	Tracks2ActivityFragment fragment = (Tracks2ActivityFragment)getFragmentManager().findFragmentById(R.id.fragment);

    	// Up navigation closes this screen; found stays false, so the item is also passed to the
    	// superclass below.
    	if (itemId == android.R.id.home) {
    		finish();
    	}
    	        
        if (itemId == R.id.export) {
            found = true;
            
            if (null != fragment)
            	fragment.showExportDialog();
        } else if (itemId == R.id.export2mail) {
            found = true;
            
            if (null != fragment)
            	fragment.showShareDialog();
        } else if (itemId == R.id.edit) {
            found = true;

            if (null != fragment)
            	fragment.editSelectedTrack();
        } else if (itemId == R.id.delete) {
            found = true;
            
            if (null != fragment)
            	fragment.deleteSelectedTracks();
        } else if (itemId == R.id.help) {
            found = true;
            showHelp();
        } else if (itemId == R.id.settings) {
            found = true;
            Intent prefsIntent = new Intent(this, Tracks2SettingsActivity.class);
            try {
                startActivity(prefsIntent);
                // Requested right after startActivity, since a pending transition applies to the
                // activity just launched.
                AppGlobals.ActivityTransitions.getInstance().getDelegate().overridePendingTransition(this, R.anim.zoom_enter, R.anim.zoom_exit);
            } catch (ActivityNotFoundException e) {
                Toast .makeText(this, getResources().getString(R.string.unable_to_launch_act), Toast.LENGTH_SHORT).show();
            } catch (SecurityException se) {
                Toast.makeText(this, getResources().getString(R.string.unable_to_launch_act), Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
            	Toast.makeText(this, getResources().getString(R.string.unable_to_launch_act), Toast.LENGTH_SHORT).show();	
            }
        }
        
        // Only ids not matched above, plus home, reach the default handling.
        if (!found)
        	found = super.onOptionsItemSelected(item);
        
    	return found;
    }
}
