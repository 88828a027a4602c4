/*
 * Hosts the overlay apps list fragment behind a toolbar whose menu has delete and help actions.
 * The fragment's add button calls pickApplication, which opens the system activity picker with
 * request code 6 and shows a modal progress dialog. onActivityResult, or the failure path of
 * startActivitySafely, dismisses that dialog, and a picked app's intent is passed to the
 * fragment's handleIntent. The fragment calls updateDeleteButton with its selection count, and the
 * delete menu action calls back into the fragment's deleteSelected. On creation it also writes the
 * setup-mode preference flag as false.
 */
package com.valnozo.core.overlay.preferences;

import com.valnozo.core.R;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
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

import com.valnozo.core.preferences.AppPreferences;
import com.valnozo.toolcore.config.TintUtils;

public class Overlay2AppsListActivity extends AppCompatActivity {

    /**
     * Set in onCreateOptionsMenu. updateDeleteButton dereferences it, so it must not be called
     * before the menu exists.
     */
    Menu menu;

    private ProgressDialog progressDialog = null;

    /**
     * The fragment is looked up by its layout id on each call. A null intent or a missing fragment
     * makes this a no-op.
     */
    private void forwardActivityResult(Intent data) {
        if (data == null)
            return;

        Overlay2AppsListActivityFragment tracksFragment = (Overlay2AppsListActivityFragment) getFragmentManager()
                .findFragmentById(R.id.fragment);

        if (tracksFragment != null)
            tracksFragment.handleIntent(data);
    }


    /**
     * Tints the icon drawable in place, so the item must exist in the menu and carry an icon.
     */
    private void tintMenuItem(Menu menu, int color, int itemId) {
        MenuItem item = menu.findItem(itemId);
        Drawable drawable = item.getIcon();
        TintUtils.tint(drawable, color);
    }


    /**
     * For example, num 0 disables delete and greys it, while num 3 enables it and tints it white.
     */
    public void updateDeleteButton(int num) {
        MenuItem item = menu.findItem(R.id.delete);
        item.setEnabled(num > 0);
        if (num > 0) {
            tintMenuItem(menu, Color.WHITE, R.id.delete);
        } else {
            tintMenuItem(menu, Color.LTGRAY, R.id.delete);
        }
    }


    /**
     * ACTION_PICK_ACTIVITY with a MAIN/LAUNCHER intent as its extra asks the system to list
     * launchable apps. The chosen one comes back as the result intent.
     */
    public void pickApplication() {
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        Intent pickIntent = new Intent(Intent.ACTION_PICK_ACTIVITY);
        pickIntent.putExtra(Intent.EXTRA_INTENT, mainIntent);
        pickIntent.putExtra(Intent.EXTRA_TITLE, getText(R.string.title_select_application));

        Resources res = getResources();
        // Indeterminate and not cancelable, so it stays up until onActivityResult or the failure
        // path in startActivitySafely dismisses it.
        progressDialog = ProgressDialog.show(Overlay2AppsListActivity.this,
                res.getString(R.string.progress_dlg_working), res.getString(R.string.progress_dlg_collect_data), true, false);

        // request code 6: application picked
        startActivitySafely(pickIntent, 6);
    }

    public void showHelpDialog() {
        new AlertDialog.Builder(this).setTitle(R.string.help_title)
                .setMessage(R.string.help_overlays)
                .setPositiveButton(R.string.dialog_close, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    /**
     * If no activity can start, a toast is shown and the progress dialog from pickApplication
     * is dismissed here because onActivityResult is never called.
     */
    void startActivitySafely(Intent intent, int reqCode) {
        try {
            startActivityForResult(intent, reqCode);
        } catch (ActivityNotFoundException e) {
            if (progressDialog != null)
                progressDialog.dismiss();
            progressDialog = null;
            Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
        } catch (SecurityException e) {
            if (progressDialog != null)
                progressDialog.dismiss();
            progressDialog = null;
            Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
            Log.e("Overlay2AppsListAct", "Launcher does not have the permission to launch " + intent +
                    ". Make sure to create a MAIN intent-filter for the corresponding activity " +
                    "or use the exported attribute for this activity.", e);
        }
    }


    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Dismissed whatever the result code, so a cancelled pick also clears the dialog.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // Only a successful result for the pick request is forwarded. Any other request code or
        // result is ignored.
        if (resultCode == RESULT_OK && requestCode == 6)
            forwardActivityResult(data);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_overlay2_apps_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        // Disable app setup mode flag
        SharedPreferences prefs = AppPreferences.getAppPreferences(this);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("PREF_IN_APPSETUP_MODE", false);
                editor.commit();
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        this.menu = menu;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.overlays_menu, menu);

        // Delete is tinted white here and then set again by updateDeleteButton(0) below, which
        // disables it and greys it because nothing is selected at start.
        tintMenuItem(menu, Color.WHITE, R.id.delete);
        tintMenuItem(menu, Color.WHITE, R.id.help);

        updateDeleteButton(0);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final int id = item.getItemId();


        Overlay2AppsListActivityFragment listFragment = (Overlay2AppsListActivityFragment) getFragmentManager()
                .findFragmentById(R.id.fragment);


        // After finishing, control goes on to the checks below. The home id matches neither, so
        // the call ends in the superclass handler.
        if (id == android.R.id.home) {
            finish();
        }


        if (id == R.id.delete) {
            if (listFragment != null) {
                listFragment.deleteSelected();
            }
            // Reports the delete action as handled even when the fragment is not found.
            return true;

        }  else if (id == R.id.help) {
            showHelpDialog();
            return true;

        } else {
            return super.onOptionsItemSelected(item);
        }
    }


}
