/*
 * Builds the trip menu and the save, rename, set-value and send dialogs for a TripStatus, and
 * carries out the action each dialog confirms. The entry methods (saveTrip, renameTrip,
 * setTripDistance, setRealAltitude, sendTrip) create their dialog, store its target in a field
 * such as mCurrentTrip, show it and fill its views with defaults or hints. The button listeners
 * read the dialog's views back and act on the stored target: they write a CSV file, rename, set
 * the total distance, add an altimeter correction point or launch an email intent, then clear that
 * field. Menu list taps are forwarded by position to the TrackDialogReceiver. Unit labels,
 * conversion coefficients and the cached address list stay in fields between calls.
 */
package com.valnozo.core.tracks;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valnozo.core.R;
import com.valnozo.core.board.AddAdapter;
import com.valnozo.core.content.TripStatus;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.tools.AltimeterTool;
import com.valnozo.lib.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Implements DialogInterface.OnClickListener so getTripDialog can pass this object as the list
 * click handler; the taps arrive in onClick with the item position.
 */
public class TrackDialogManager implements DialogInterface.OnClickListener
{
	private static final String TAG = "TrackDialogManager";

	/**
	 * Used for resources, toasts, preferences and starting the email activity; most dialog
	 * builders use the context passed to them instead, but getTripDialog uses this one.
	 */
	Context mContext = null;
	/**
	 * Receives the trip menu choices; onClick checks it for null before each call, so with no
	 * receiver only the dismiss entry has an effect.
	 */
	TrackDialogReceiver mReceiver = null;
	// adapter for Add meter list
	private AddAdapter mTripAdapter;

	/**
	 * Positive button of the save dialog: writes the CSV of mCurrentTrip, then clears the field,
	 * which the next entry method sets again.
	 */
	private OnClickListener onSaveTrackListener = new OnClickListener() 
	{
		public void onClick(DialogInterface dialog, int whichButton) 
		{
			/* User clicked OK so do some stuff */
			saveTrack (dialog);
			mCurrentTrip = null;
			dialog.dismiss();
		}
	};	
	
	/**
	 * Neutral save-and-reset button, present only for manually reset trips. Saving comes first so
	 * the file holds the data before resetData clears it; the null check guards the case where no
	 * trip was set.
	 */
	private OnClickListener onSaveResetTrackListener = new OnClickListener() 
	{
		public void onClick(DialogInterface dialog, int whichButton) 
		{
			/* User clicked OK so do some stuff */
			saveTrack (dialog);
			if (mCurrentTrip != null) mCurrentTrip.resetData();
			mCurrentTrip = null;
			dialog.dismiss();
		}
	};	
	
	private OnClickListener onRenameTrackListener = new OnClickListener() 
	{
		public void onClick(DialogInterface dialog, int whichButton) 
		{
			/* User clicked OK so do some stuff */
			rename (dialog);
			mCurrentTrip = null;
			dialog.dismiss();
		}
	};	
	
	private OnClickListener onSetTrackListener = new OnClickListener() 
	{
		public void onClick(DialogInterface dialog, int whichButton) 
		{
			/* User clicked OK so do some stuff */
			setDistance (dialog);
			mCurrentTrip = null;
			dialog.dismiss();
		}
	};	

	public TrackDialogManager(Context context, TrackDialogReceiver rec)
	{
		mContext = context;
		mReceiver = rec;
	}

	
	/**
	 * Reuses one AddAdapter across calls and only refreshes its four capability flags, so the list
	 * reflects the current state each time the menu is built. Passing this as the adapter listener
	 * routes taps to onClick.
	 */
	public Dialog getTripDialog(boolean canReset, boolean canOpen, boolean canSend, boolean canSet)
	{
		if (mTripAdapter == null)   mTripAdapter = new AddAdapter(mContext, 3);

		mTripAdapter.meterCanReset(canReset);
		mTripAdapter.meterCanOpen(canOpen);
		mTripAdapter.meterCanSend(canSend);
		mTripAdapter.meterCanSet(canSet);
		
		final Resources res = mContext.getResources();
		final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(res.getString(R.string.trip_menu_title));
		builder.setAdapter(mTripAdapter, this);
    
		return builder.create();
	}


	/**
	 * Trip the open save, rename, set or send dialog acts on. Set by the entry method before
	 * show() and cleared by the listeners; since all those dialogs share it, a second entry call
	 * before the first dialog is confirmed replaces the target of both.
	 */
	TripStatus mCurrentTrip = null;
	
	/**
	 * Reads the file name and header checkbox from the save dialog, builds the CSV and writes it
	 * to the main meters folder, not tmp/. The header choice is stored afterwards so saveTrip and
	 * sendTrip preselect it next time. Nothing happens if the name view or the trip is missing,
	 * and the returned path is not used here.
	 */
	public void saveTrack(DialogInterface dialog)
	{
		final TextView fileNameView = (TextView) ((AlertDialog)dialog).findViewById(R.id.fileName);

		if (fileNameView != null && mCurrentTrip != null) {
			CharSequence strFileName = fileNameView.getText();

			CheckBox cb = (CheckBox) ((AlertDialog)dialog).findViewById(R.id.checkBoxAddHeader);
			
	   		boolean addHeader = cb.isChecked();

	   		final String encoding;
	   		String csv = mCurrentTrip.getCSV(mContext, mContext.getResources(), Utils.isPro(mContext, Utils.speedoProPattern), addHeader);
	   		// ASCII-only content is written in the platform default charset; anything else is
	   		// written as UTF-16, which Java encodes big-endian with a byte-order mark.
	   		if (Utils.isPureAscii(csv)) encoding = null;
	   		else encoding = "UTF-16";
	   		saveTrackFile (strFileName, csv, false, encoding);
	   		
	   		// save addHeader flag
	   		final SharedPreferences pref = ProfileManager.getCurrentSharedPreferences(mContext);
			if (pref != null) {
				Editor edit = pref.edit();
				edit.putBoolean("PREF_ADD_HEADER_2CSV", addHeader);
				// commit() writes synchronously, so the flag is stored before the dialog closes.
				edit.commit();
			}
		}
	}
	
	
	/**
	 * Writes the CSV to external storage under valnozo/meters/ (or its tmp/ subfolder) as
	 * "<name>.csv", replacing any existing file. Returns the absolute path on success. Returns
	 * null on any storage or IO failure, and a toast reports the reason.
	 */
	private String saveTrackFile (CharSequence strFileName, String csv, boolean tmpDir, String encoding)
	{
        // Try to save CSV file
        // check SD card storage availability
        boolean storageAvailable;
        boolean storageWritable;
        String state = Environment.getExternalStorageState();

        String res_path = null;
        // Only MEDIA_MOUNTED allows writing; read-only and every other state skip to their own
        // toast and return null.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // Interface stuff saying we can go nuts because we
        	// can both read and write
        	storageAvailable = true;
        	storageWritable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // Interface stuff saying we can at least read the files
        	storageAvailable = true;
        	storageWritable = false;
        } else {
            // Something else is wrong. It may be one of many other states,
        	// but all we need to know is we can neither read nor write
        	storageAvailable = false;
        	storageWritable = false;
        }
        
        Resources res = mContext.getResources();
        if (storageAvailable) {
        	if (storageWritable) {
        		File sdCard = Environment.getExternalStorageDirectory ();
        		File dir;
        		if (tmpDir)
        			dir = new File (sdCard.getAbsolutePath() + "/" +"valnozo/meters/tmp/");
        		else
        			dir = new File (sdCard.getAbsolutePath() + "/" +"valnozo/meters/");
        		// Creates the folder chain on first use; the result is ignored, so a failure
        		// surfaces as FileNotFoundException from the stream below.
        		dir.mkdirs();
        		// The given name gets .csv appended, so Bike-ride-<year>-<month>-<day> becomes
        		// Bike-ride-<year>-<month>-<day>.csv in the chosen folder.
        		File file = new File(dir, strFileName + ".csv");

        		try {
        		    FileOutputStream f = new FileOutputStream(file);

        		    if (encoding != null) {
        		    	f.write(csv.getBytes(encoding));
        		    } else {
        		    	f.write(csv.getBytes());
        		    }
        		    f.close();
        		    // Set only after the write and close succeed, so any exception above leaves
        		    // the result null.
        		    res_path = file.getAbsolutePath();
        		    Toast.makeText(mContext, res.getString(R.string.csv_file_ok), Toast.LENGTH_SHORT).show(); 

        		} catch (FileNotFoundException e) {
        			Toast.makeText(mContext, res.getString(R.string.csv_file_create_error),
                                   Toast.LENGTH_SHORT).show();
        		} catch (IOException e) {
        			Toast.makeText(mContext, res.getString(R.string.csv_file_write_error),
                            Toast.LENGTH_SHORT).show();
        		} 

        	} else 
        		// nonwritable SD card (ro)
        		Toast.makeText(mContext, res.getString(R.string.csv_file_nonwritable_storage),
        				Toast.LENGTH_SHORT).show();
        } else 
        		// no SD card at all
        		Toast.makeText(mContext, res.getString(R.string.csv_file_storage_not_avail), 
        				Toast.LENGTH_SHORT).show();
    
        return res_path;
	}
	
	/**
	 * Builds the save dialog from save_trip_dialog on the given context with Save and Cancel, plus
	 * Save-and-reset when resetPossible. saveTrip fills its views after show(). Cancel only
	 * dismisses and leaves mCurrentTrip set until the next entry method replaces it.
	 */
	public Dialog getSaveResetDialog(Context context, boolean resetPossible)
	{
	 	if (mTripAdapter == null)   mTripAdapter = new AddAdapter(context, 3);
		
		final Resources res = context.getResources();
		final Builder builder = new Builder(context);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final View layout1 = inflater.inflate(R.layout.save_trip_dialog,null);

		builder.setTitle(res.getString(R.string.trip_menu_title));
    
 		builder.setPositiveButton(R.string.dialog_save, onSaveTrackListener);
 		builder.setNegativeButton(R.string.dialog_cancel, new OnClickListener() {   
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}   
		});	
		if (resetPossible) {
			builder.setNeutralButton(R.string.dialog_save_reset, onSaveResetTrackListener);
		}
		builder.setView(layout1);
	   
		return builder.create();
	}

	/**
	 * Sets the typed name on mCurrentTrip and stores the trip under its own key in the current
	 * profile's preferences, then confirms with a toast. The text is used without checks, so an
	 * untouched field applies an empty name: the old name is only a hint, not text.
	 */
	public void rename(DialogInterface dialog) {
		final TextView newName = (TextView) ((AlertDialog)dialog).findViewById(R.id.tripName);

		if (newName != null && mCurrentTrip != null) {
			String strNewName = newName.getText().toString();
			
			mCurrentTrip.setName(strNewName);
	   		
			// save trip
			SharedPreferences pref = ProfileManager.getCurrentSharedPreferences(mContext);
	   		String key = mCurrentTrip.getKey();
	   		if (pref != null && key != null) {
	   			mCurrentTrip.saveAsPref(pref, key, true);
	   		}
			Resources res = mContext.getResources();
			Toast.makeText(mContext, res.getString(R.string.toast_trip_renamed) + " " + strNewName, Toast.LENGTH_SHORT).show(); 

		}
	}

	/**
	 * Parses the entered whole number in display units and divides by distanceCoeff to get meters:
	 * 12 with 0.001 gives 12000, and 10 with 0.000621 gives about 16103. The coefficient comes
	 * from the setTripDistance call that opened the dialog. Decimal or empty input throws
	 * NumberFormatException and leaves the trip unchanged.
	 */
	public void setDistance(DialogInterface dialog) {
		final TextView tripValue = (TextView) ((AlertDialog)dialog).findViewById(R.id.tripValue);

		if (tripValue != null && mCurrentTrip != null) {
			try {
				String strNewDistance = tripValue.getText().toString();
				long newDistance = Long.parseLong(strNewDistance);
			
				mCurrentTrip.setTotalDistance(((double)newDistance) / distanceCoeff);

				// save trip
				SharedPreferences pref = ProfileManager.getCurrentSharedPreferences(mContext);
		   		String key = mCurrentTrip.getKey();
		   		if (pref != null && key != null) {
		   			mCurrentTrip.saveAsPref(pref, key, true);
		   		}
		   		
				Resources res = mContext.getResources();
				Toast.makeText(mContext, res.getString(R.string.toast_trip_resetted) + " " + strNewDistance + " " + strDistanceUnits, Toast.LENGTH_SHORT).show(); 
			} catch (NumberFormatException nfe) {
				
			}
		}
	}

	
	/**
	 * Builds the rename dialog; unlike the save dialog, its Cancel also clears mCurrentTrip.
	 */
	public Dialog getRenameDialog(Context context)
	{
	 	final Resources res = context.getResources();
		final Builder builder = new Builder(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final View layout1 = inflater.inflate(R.layout.rename_dialog,null);

		builder.setTitle(res.getString(R.string.dialog_rename_trip_title));
    
		builder.setPositiveButton(R.string.dialog_rename, onRenameTrackListener);
		builder.setNegativeButton(R.string.dialog_cancel, new OnClickListener() {   
			public void onClick(DialogInterface dialog, int whichButton) {
				mCurrentTrip = null;
				dialog.dismiss();
			}   
		});	

		builder.setView(layout1);
	   
		return builder.create();
	}
	
	
	/**
	 * One layout serves both the distance and the altitude dialogs; the caller supplies the
	 * positive listener and fills the units label. Cancel clears mCurrentTrip but not the
	 * altimeter fields.
	 */
	public Dialog getSetDialog(Context context, OnClickListener clickListener)
	{
	 	final Resources res = context.getResources();
		final Builder builder = new Builder(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final View layout1 = inflater.inflate(R.layout.set_trip_dialog,null);

		builder.setTitle(res.getString(R.string.dialog_set_trip_title));
    
		builder.setPositiveButton(R.string.dialog_set, clickListener);
		builder.setNegativeButton(R.string.dialog_cancel, new OnClickListener() {   
			public void onClick(DialogInterface dialog, int whichButton) {
				mCurrentTrip = null;
				dialog.dismiss();
			}   
		});	

		builder.setView(layout1);
	   
		return builder.create();
	}
	
	
	//Dialog interface handler
	@Override
	public void onClick(DialogInterface dialog, int which) {
		final Resources res = mContext.getResources();
		
		// Position 0 goes to onSaveReset, 1 to onReset, 2 to onOpen, 3 to onSend and 4 to onSet; 5
		// dismisses the menu and any other position does nothing.
		switch (which) {

		case 0: 
			if (mReceiver != null) mReceiver.onSaveReset();
			break;

		case 1: 
			if (mReceiver != null) mReceiver.onReset();
			break;

		case 2:
			if (mReceiver != null) mReceiver.onOpen();
			break;

		case 3: 
			if (mReceiver != null) mReceiver.onSend();
			break;

		case 4: 
			if (mReceiver != null) mReceiver.onSet();
			break;

			
		case 5: 
			dialog.dismiss();
			break;
		}
	}


	/**
	 * Joins the trip name, spaces turned into hyphens, with the device calendar's current date;
	 * Calendar.MONTH counts from 0, hence the +1. A trip named "Bike ride" with no weekly or
	 * monthly reset gives Bike-ride-<year>-<month>-<day>. Weekly resets insert WEEK_OF_YEAR + 1
	 * and monthly resets insert MONTH + 1 before that date part.
	 */
	public String getDefFileName(final TripStatus trip)
	{
		String res;

		Calendar cal = Calendar.getInstance();
		
		if (trip.getReset() == TripStatus.RESET_WEEKLY)  {
			res = trip.getName().replace(" ", "-") + "-" + (cal.get(Calendar.WEEK_OF_YEAR) + 1) + 
					"-" + cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + 
					cal.get(Calendar.DAY_OF_MONTH); 
		} else if (trip.getReset() == TripStatus.RESET_MONTHLY) {
			res = trip.getName().replace(" ", "-") + "-" + (cal.get(Calendar.MONTH) + 1) + 
					"-" + cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + 
					cal.get(Calendar.DAY_OF_MONTH); 
		} else
			res = trip.getName().replace(" ", "-") + "-" + cal.get(Calendar.YEAR) + 
			"-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DAY_OF_MONTH); 

		return res;
	}
	
	
	/**
	 * Opens the save dialog for trip, with the reset button only for RESET_MANUALY trips.
	 * mCurrentTrip is set before show() so the buttons act on this trip, and the views are looked
	 * up after show() because the AlertDialog sets up its content when first shown. Always returns
	 * true.
	 */
	public boolean saveTrip(TripStatus trip, String title, Context context)
	{
		Dialog dlg = getSaveResetDialog(context, (trip.getReset() == TripStatus.RESET_MANUALY));
		
		if (dlg != null) {
			mCurrentTrip = trip;
			dlg.setTitle(title);
			dlg.show();
			
			final TextView pathView = (TextView)dlg.findViewById(R.id.filePath);
			// Display text only; saveTrackFile builds the real path from the external storage
			// directory.
			if (pathView != null) pathView.setText("sd/valnozo/meters/");
			
			Calendar cal = Calendar.getInstance();
			final TextView fileNameView = (TextView)dlg.findViewById(R.id.fileName);
			if (fileNameView != null) fileNameView.setText(getDefFileName(trip));
			
			// retrieve addHeader flag
			boolean addHeader = false;
			final SharedPreferences pref = ProfileManager.getCurrentSharedPreferences(mContext);
			if (pref != null) {
				// default: add header to CSV
				addHeader = pref.getBoolean("PREF_ADD_HEADER_2CSV", true);
			}

			final CheckBox cb = (CheckBox)dlg.findViewById(R.id.checkBoxAddHeader);
			// The save layout has to contain this checkbox, as its result is used without a null
			// check.
			cb.setChecked(addHeader);
		}
		return true;
	}
	
	
	/**
	 * Shows the old name as a hint, so the field starts empty and the user types the whole new
	 * name. Always returns true.
	 */
	public boolean renameTrip(TripStatus trip, String oldName, Context context)
	{
		Dialog dlg = getRenameDialog(context);
		
		if (dlg != null) {
			mCurrentTrip = trip;
			dlg.show();
			
			final TextView nameView = (TextView)dlg.findViewById(R.id.tripName);
			if (nameView != null) nameView.setHint(oldName);
		}
		return true;
	}

	// distance units string
	private String strDistanceUnits = "km";
	// coefficient to convert from meter to distance units 
	private double distanceCoeff = 0.001;
	
	/**
	 * Picks display units from PREF_DISTANCE_UNITS, stored as a string and parsed as int; an unset
	 * key reads "1" and selects case 1. The label and coefficient stay in fields so setDistance
	 * can convert the reply, and without preferences the previous call's values (initially km and
	 * 0.001) are kept. Always returns true.
	 */
	public boolean setTripDistance(TripStatus trip, Context context)
	{
		SharedPreferences pref = ProfileManager.getCurrentSharedPreferences(mContext);
		if (pref != null) {
			int mDistUnits = Integer.parseInt(pref.getString("PREF_DISTANCE_UNITS", "1"));		
			
	    	Resources resources = context.getResources();

	    	// change distance units
	    	switch (mDistUnits)
	    	{
	    	case 1:
	    		strDistanceUnits = resources.getString(R.string.dist_units_miles_f);
	    		distanceCoeff = 0.000621;
	    		break;
	    		
	    	case 2:
	    		strDistanceUnits = resources.getString(R.string.dist_units_miles_y);
	    		distanceCoeff = 0.000621;
	    		break;
	    		
	    	case 3:
	    		strDistanceUnits = resources.getString(R.string.dist_units_naval);
	    		distanceCoeff = 0.00054;
	    		break;
	    		
	    	case 0:
	    	default:
	    		strDistanceUnits = resources.getString(R.string.dist_units_km);
	    		distanceCoeff = 0.001;
	    		break;
	    	}
		}

		Dialog dlg = getSetDialog(context, onSetTrackListener);
		if (dlg != null) {
			mCurrentTrip = trip;
			dlg.show();
			
			final TextView tripValue = (TextView)dlg.findViewById(R.id.tripValue);
			// Shows the current total in display units, e.g. 12000 m times 0.001 gives "12.0".
			if (tripValue != null) tripValue.setHint(Double.toString(trip.getTotalDistance() * distanceCoeff));

			final TextView unitsView = (TextView)dlg.findViewById(R.id.textDistUnits);
			if (unitsView != null) unitsView.setText(strDistanceUnits);
		}
		return true;
	}

	// elevation units string
	private String strElevationUnits = "m";
	// coefficient to convert from meter to elevation units 
	private double altCoeff = 1;
	
	/**
	 * Target of the open altitude dialog, set by setRealAltitude and cleared by
	 * onSetAltitudeListener.
	 */
	private AltimeterTool mAltimeter = null;
	private Location      mAltCorrectionLoc = null;
	
	/**
	 * The entered whole number is rounded to whole meters: 330 ft with altCoeff 3.281 is about
	 * 100.58, stored as 101. Both fields are cleared whether or not a point was added, so the next
	 * confirmation needs a fresh setRealAltitude call.
	 */
	private OnClickListener onSetAltitudeListener = new OnClickListener() 
	{
		public void onClick(DialogInterface dialog, int whichButton) 
		{
			final TextView tripValue = (TextView)((AlertDialog)dialog).findViewById(R.id.tripValue);

			if (mAltimeter != null && mAltCorrectionLoc != null) {	
				String strNewAltitude = tripValue.getText().toString();

				try {
					long newAltitude = Math.round(Long.parseLong(strNewAltitude) / altCoeff);
					// The value entered is in display units, so dividing by altCoeff turns it
					// back into meters.
					mAltimeter.addCorrectionPoint(mAltCorrectionLoc, newAltitude);
				} catch (NumberFormatException nfe) {
					// no valid altitude entered, keep altimeter as is
				}
			}
			mAltimeter = null;
			mAltCorrectionLoc = null;
		}
	};	

	/**
	 * Maps the distance setting to elevation units: 1 and 2 use feet at 3.281 per meter, 0, 3 and
	 * any other value use meters. The location is stored even without a dialog; the altimeter only
	 * when one is shown, and the listener needs both. Always returns true.
	 */
	public boolean setRealAltitude(AltimeterTool altimeter, Location loc, Context context)
	{
		SharedPreferences pref = ProfileManager.getCurrentSharedPreferences(mContext);
		if (pref != null) {
			int mDistUnits = Integer.parseInt(pref.getString("PREF_DISTANCE_UNITS", "1"));		
			
	    	Resources resources = context.getResources();

	    	// change elevation units
	    	switch (mDistUnits)
	    	{		    		
	    	case 1:
	    	case 2:
	    		// FOOT
	    		strElevationUnits = resources.getString(R.string.elevation_units_feet);
	    		altCoeff = 3.281;
	    		break;
	    		
	    	case 0:
	    	case 3:	    		
	    	default:
	    		// METER
	    		strElevationUnits = resources.getString(R.string.elevation_units_meters);
	    		altCoeff = 1;
	    		break;
	    	}
		}

		Dialog dlg = getSetDialog(context, onSetAltitudeListener);
		mAltCorrectionLoc = loc;

		if (dlg != null) {
			mAltimeter = altimeter;
			dlg.show();
			
			final TextView tripValue = (TextView)dlg.findViewById(R.id.tripValue);
			// The int cast truncates, so 100.7 m shown in feet is 330.4 and appears as 330.
			if (tripValue != null) tripValue.setHint(String.valueOf((int)(altimeter.getAltitude() * altCoeff)));

			final TextView unitsView = (TextView)dlg.findViewById(R.id.textDistUnits);
			if (unitsView != null) unitsView.setText(strElevationUnits);
		}
		return true;
	}

	/**
	 * Handles Send: stores both checkbox choices, remembers the address, builds the CSV and writes
	 * it to meters/, or to meters/tmp/ when saving locally is off, then starts an ACTION_SEND
	 * intent.
	 */
	private OnClickListener onSendTrackListener = new OnClickListener() 
	{
		public void onClick(DialogInterface dialog, int whichButton) 
		{
			final AutoCompleteTextView addrView = (AutoCompleteTextView) ((AlertDialog)dialog).findViewById(R.id.address);
			
			if (addrView != null && mCurrentTrip != null) {
				final CheckBox cb = (CheckBox) ((AlertDialog)dialog).findViewById(R.id.checkBoxAddHeader);
		   		boolean addHeader = cb.isChecked();
		   		
		   		final CheckBox cbSaveLocally = (CheckBox) ((AlertDialog)dialog).findViewById(R.id.checkBox1);
		   		boolean saveLocally = cbSaveLocally.isChecked();
				
				// save addHeader flag
		   		SharedPreferences pref = ProfileManager.getCurrentSharedPreferences(mContext);
				if (pref != null) {
					Editor edit = pref.edit();
					edit.putBoolean("PREF_ADD_HEADER_2CSV", addHeader);
					edit.putBoolean("PREF_SAVE_CSV_LOCALLY", saveLocally);
					edit.commit();
				}
				
				// Trimmed and lower-cased so the duplicate check in saveStringsInPref treats
				// differently typed forms of one address as equal.
				String address = addrView.getText().toString().trim().toLowerCase();
				// save address to list
				saveStringsInPref (mContext, "send_adr_list", address);
				// single recipient
				String[] addresses = {address};
								
		   		String subj = "";
		   		TextView subjView = (TextView) ((AlertDialog)dialog).findViewById(R.id.subjectText);
		   		if (subjView != null) subj = subjView.getText().toString();
		   		
		   		// ----------------------------------------------------------
		   		Resources res = mContext.getResources();
		   		final String encoding;
		   		
		   		String csv = mCurrentTrip.getCSV(mContext, res, Utils.isPro(mContext, Utils.speedoProPattern), addHeader);
		   		
		   		// The attachment is named like the save dialog's default, not after the subject
		   		// the user may have edited.
		   		String fileName = getDefFileName(mCurrentTrip);
		   		
		   		String mimeType = "text/plain";
		   		String mimeTypeAttach = "text/csv";
		   		// Non-ASCII CSV is written as UTF-16 and the charset is added to both MIME types,
		   		// e.g. text/csv; charset=UTF-16.
		   		if (Utils.isPureAscii(csv)) {
		   			encoding = null;
		   		} else {
		   			encoding = "UTF-16";  		    			    		
		   			mimeType = mimeType + "; charset=" + encoding;
		   			mimeTypeAttach = mimeTypeAttach + "; charset=" + encoding;
		   		}
		   		String path = saveTrackFile (fileName, csv, !saveLocally, encoding);
		   		
		   		Intent email = new Intent(android.content.Intent.ACTION_SEND);  
		   		email.setType(mimeType);
		   		
		   		// prefer the G-mail client if it is installed
		   		// 1. get all apps from PM
		   		PackageManager pm = mContext.getPackageManager();  
		   		List<ResolveInfo> matches = pm.queryIntentActivities(email, 0);
		   		// 2. find one and set it's class name
		   		ResolveInfo best = null;
		  	    // A package ending in .gm or an activity name containing gmail qualifies; when
		  	    // several match, the last one in the list wins. Without a match no class is set
		  	    // and the system resolves the intent.
		  	    for (final ResolveInfo info : matches) {  
		  	        if (info.activityInfo.packageName.endsWith(".gm") ||   
		  	        	info.activityInfo.name.toLowerCase().contains("gmail")) {
		  	            best = info; 
		  	        }
		  	    }
		  	    if (best != null) {  
		  	        email.setClassName(best.activityInfo.packageName, best.activityInfo.name);
		  	    }
		   		
		   		email.putExtra(android.content.Intent.EXTRA_STREAM, 
		   				Uri.parse("file://" + path));  

		   		// set TO address
		   		email.putExtra(android.content.Intent.EXTRA_EMAIL, addresses);  
		   		
		   		// set SUBJECT
		   		email.putExtra(android.content.Intent.EXTRA_SUBJECT, subj);
		   		// With a saved file the CSV goes as an attachment and the body repeats the
		   		// subject; when saving failed the whole CSV becomes the plain-text body.
		   		if (path != null) {
		   			email.setType(mimeTypeAttach);
		   			// set TEXT
		 	   		email.putExtra(android.content.Intent.EXTRA_TEXT, subj);
		 	   		
		   		} else {  		    		
		   			email.setType(mimeType);
		   			// set TEXT
		   			email.putExtra(android.content.Intent.EXTRA_TEXT, csv);
		   		}

		   		mContext.startActivity(email);		
		   		
			}
			mCurrentTrip = null;
			// Dropping the cache makes the next sendTrip reload the list from preferences, where
			// saveStringsInPref has just put the new address first; the in-memory list itself was
			// not updated.
			lastSendAddresses = null;
			dialog.dismiss();
		}
	};	

	/**
	 * Send dialog from send_trip_dialog; Cancel only dismisses, so mCurrentTrip stays set until
	 * the next entry method replaces it.
	 */
	public Dialog getSendDialog(Context context)
	{
	 	final Resources res = context.getResources();
		final Builder builder = new Builder(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final View layout1 = inflater.inflate(R.layout.send_trip_dialog,null);

		builder.setTitle(res.getString(R.string.dialog_send_trip_title));
    
 		builder.setPositiveButton(R.string.dialog_send, onSendTrackListener);
 		builder.setNegativeButton(R.string.dialog_cancel, new OnClickListener() {   
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}   
		});	

		builder.setView(layout1);
	   
		return builder.create();
	}

	
	/**
	 * Same buttons and listener as getSendDialog with another layout, so the listener reads it
	 * through the same ids: address, subjectText, checkBoxAddHeader and checkBox1.
	 */
	public Dialog getSendTrackDialog(Context context)
	{
	 	final Resources res = context.getResources();
		final Builder builder = new Builder(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final View layout1 = inflater.inflate(R.layout.send_track_dialog,null);

		builder.setTitle(res.getString(R.string.dialog_send_track_title));
    
 		builder.setPositiveButton(R.string.dialog_send, onSendTrackListener);
 		builder.setNegativeButton(R.string.dialog_cancel, new OnClickListener() {   
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}   
		});	

		builder.setView(layout1);
	   
		return builder.create();
	}


	/**
	 * Prefills the send dialog: suggestions from the cached address list, loaded on first use, a
	 * touch handler for the field's icon, the default file name as subject, and both checkboxes
	 * from preferences, each defaulting to true. Always returns true.
	 */
	public boolean sendTrip(TripStatus trip, Context context)
	{
		Dialog dlg = getSendDialog(context);
		
		if (dlg != null) {
			if(lastSendAddresses == null) {
				lastSendAddresses = getStringsFromPref (context, "send_adr_list");
			}
			mCurrentTrip = trip;
			dlg.show();		

			AutoCompleteTextView textView = (AutoCompleteTextView) dlg.findViewById(R.id.address);
		
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.address_list_item, lastSendAddresses);
		    textView.setAdapter(adapter);

		    // Touching the right compound drawable (index 2) opens the suggestion list. Its bounds
		    // are moved to the right edge, centered vertically, then grown by 10 px on each side:
		    // in a 300x60 field a 40x40 icon with bounds at (0,0) covers x 250 to 310, y 0 to 60.
		    // The flag keeps the matching ACTION_UP consumed; other touches return false and reach
		    // the field.
		    textView.setOnTouchListener(new OnTouchListener() {
		        boolean inDrawable = false;
		        
		        @Override
		        public boolean onTouch(View v, MotionEvent event) {
		            AutoCompleteTextView view = (AutoCompleteTextView) v;
		            Drawable[] drawables = view.getCompoundDrawables();
		            int action = event.getAction();
		            if (action == MotionEvent.ACTION_DOWN) {
		                int actionX = (int) event.getX();
		                int actionY = (int) event.getY();
		                if (drawables[2] != null) {
		                    Rect bounds = drawables[2].copyBounds();
		                    bounds.offset(view.getWidth() - bounds.width(), view.getHeight() / 2 - bounds.height() / 2);
		                    bounds.inset(-10, -10);
		                    if (bounds.contains(actionX, actionY)) {
		                        inDrawable = true;
		                        view.showDropDown();
		                        return true;
		                    }
		                }
		            }
		            if (action == MotionEvent.ACTION_UP && inDrawable) {
		                inDrawable = false;
		                return true;
		            }
		            return inDrawable;
		        }
		    });
					
			// calculate def file name for email defSubject
			EditText subjectView = (EditText) dlg.findViewById(R.id.subjectText);
			subjectView.setText(getDefFileName(trip));				
			
			// retrieve addHeader flag
			boolean addHeader = false;
			boolean saveLocally = false;
			SharedPreferences pref = ProfileManager.getCurrentSharedPreferences(mContext);
			if (pref != null) {
				// default: add header to CSV
				addHeader = pref.getBoolean("PREF_ADD_HEADER_2CSV", true);
				
				// default: save locally
				saveLocally = pref.getBoolean("PREF_SAVE_CSV_LOCALLY", true);
			}

			CheckBox cb = (CheckBox)dlg.findViewById(R.id.checkBoxAddHeader);
			cb.setChecked(addHeader);
			
			CheckBox cbSaveLocally = (CheckBox)dlg.findViewById(R.id.checkBox1);
			cbSaveLocally.setChecked(saveLocally);
		}
		return true;
	}
	
	/**
	 * Cached recipient addresses in stored order, newest first; shared by sendTrip and
	 * saveStringsInPref and cleared after each send.
	 */
	List<String> lastSendAddresses = null;
	
    /**
     * Reads a list kept in the preference file named id as a count under "num" and items under
     * "0", "1" and so on. Empty or missing items are skipped, so num=3 with item "1" empty yields
     * two entries; with nothing stored the list is empty.
     */
    private List<String> getStringsFromPref(Context context, String id) {

    	List<String> res = new ArrayList<String>();
    	
        SharedPreferences pref = context.getSharedPreferences(id, Context.MODE_PRIVATE);
       
        if (pref == null) {
            return res;
        }
        
        int n = pref.getInt("num", 0);
        if (n > 0) {
        	for (int i = 0; i < n; i++) {
        		String s = pref.getString(Integer.toString(i), "");
        		if(s.length() > 0)
        			res.add(s);
        	}
        }
        return res;
    }
    
	
    /**
     * Puts str at the front of the stored list unless an equal string is already cached, and then
     * returns without writing. The file is rewritten from the cached list: with ["a", "b"] and new
     * "c" it stores num=3, "0"="c", "1"="a", "2"="b".
     */
    private void saveStringsInPref(Context context, String id, String str) {
    	List<String> strarray;

    	if (lastSendAddresses == null) {
    		lastSendAddresses = getStringsFromPref(context, "send_adr_list");
    	}
    	strarray = lastSendAddresses;
    
    	if (strarray != null) {
    		for (String s : strarray) {
    			if(s.equals(str)) {
    				return;
    			}
    		}
    		SharedPreferences pref = context.getSharedPreferences(id, Context.MODE_PRIVATE);
    		if (pref != null) {
    			Editor edit = pref.edit();

    			edit.putInt("num", strarray.size()+1);
    			edit.putString( "0", str);
    			int i = 1;
    			for (String s : strarray) {
    				edit.putString(Integer.toString(i), s);
    				i++;
    			} 
    			edit.commit();
    		}
    	}
    }
		
}
