/*
 * Builds and runs the trip dialogs: a menu, save as CSV, rename, set distance and send by email.
 * Each show method builds its dialog through the matching create method, stores the trip in
 * currentTrip, shows the dialog and then fills its views. The button listeners read those views,
 * act on currentTrip and set it back to null. Saving and sending both build the CSV from
 * TripStatus.toCsv and write it through writeCsvFile. The header, save-locally and address choices
 * are kept in SharedPreferences. Menu row clicks go through onClick to a SelectionListener.
 */
package com.valnozo.core.trip;

import com.valnozo.core.R;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valnozo.util.AppUtils;
import com.valnozo.core.PermissionsChecker;
import com.valnozo.core.arrow.TripMenuAdapter;
import com.valnozo.core.data.TripStatus;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.sensors.AltitudeTracker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Only one pending trip is held at a time, in currentTrip, so showing a second dialog before the
 * first is answered replaces the trip the first dialog's buttons will act on.
 */
public class TripDialogs implements DialogInterface.OnClickListener{
	/**
	 * Used for resources, preferences, toasts, file writing and starting the mail activity; the
	 * create and show methods inflate with the context they are passed, but still read preferences
	 * through this field.
	 */
	Context context = null;
	SelectionListener menuListener = null;
	RenameListener renameListener = null;
	private TripMenuAdapter menuAdapter;

	/**
	 * Called after a confirmed rename; renameClick then drops it, so it fires at most once per
	 * showRenameDialog.
	 */
	public interface RenameListener {
		void onRenamed();
	}
	
	public TripDialogs(Context ctx) {
		context = ctx;
	}
	
	public TripDialogs(Context ctx, SelectionListener listener) {
		context = ctx;
		menuListener = listener;
	}
	
	/**
	 * Each flag enables the matching entry of the menu; save is always offered. Clicks are routed
	 * to onClick in this class.
	 */
	public Dialog createTripMenu(boolean addSave, boolean addReset, boolean addRename, boolean addSet, boolean addSend) {
		// Kept in a field because onClick maps the clicked position back to that row's item
		// through getItem.
		menuAdapter = new TripMenuAdapter(context, 3);
		
		menuAdapter.setResetEnabled(addReset);
		menuAdapter.setRenameEnabled(addRename);
		menuAdapter.setSetEnabled(addSet);
		menuAdapter.setSendEnabled(addSend);
        
        Resources res = context.getResources();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(res.getString(R.string.trip_menu_title));
		// Passing this routes each row tap to onClick(dialog, position) below.
		builder.setAdapter(menuAdapter, this);	
		
		return builder.create();
	}
	
	/**
	 * saveTripCsv does nothing without a current trip, so clearing it here makes a later click
	 * without a new show call a no-op.
	 */
	private DialogInterface.OnClickListener saveClick = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
        	saveTripCsv(dialog);
        	currentTrip = null;
        	dialog.dismiss();
        }
    };
    
    /**
     * Reads the name from the dialog's fileName view and does nothing if that view or the trip is
     * missing. The header checkbox both shapes the CSV and is stored as the default that
     * showSaveDialog ticks next time.
     */
    public void saveTripCsv(DialogInterface dialog) {
    	TextView tv = (TextView)((AlertDialog)dialog).findViewById(R.id.fileName);
		if(tv != null && currentTrip != null) {
			CharSequence fileName = tv.getText();
			CheckBox addSpeedCb = (CheckBox)((AlertDialog)dialog).findViewById(R.id.checkBoxAddHeader);
			boolean addHeader = addSpeedCb.isChecked();
			Resources res = context.getResources();
			String csv = currentTrip.toCsv(context, res, AppUtils.isInProcess(context, AppUtils.packageName), addHeader);
			String encoding = null;
			// Text that is not pure ASCII is written as UTF-16; otherwise encoding stays null and
			// getBytes uses the platform default charset.
			if(!AppUtils.canEncodeAscii(csv)) {
				encoding = "UTF-16";
			}
			writeCsvFile(fileName, csv, false, encoding);
			SharedPreferences options = ProfileManager.getCurrentPrefs(context);
			if(options != null) {
				SharedPreferences.Editor editor = options.edit();
				editor.putBoolean("PREF_ADD_HEADER_2CSV", addHeader);
				editor.commit();
			}
		}
    }
    
    
    /**
     * Returns the absolute path on success and null on any failure, with a toast in every case.
     * sendClick relies on the null to fall back to inline text. isMail picks the tmp subfolder.
     * For example, the name Work is written to valnozo/meters/Work.csv under the external storage
     * root.
     */
    private String writeCsvFile(CharSequence fileName, String csv, boolean isMail, String encoding) {
    	String filePath = null;
  		
  		String state = Environment.getExternalStorageState();
  		boolean externalStorageAvailable = false;
  	    boolean externalStorageWriteable = false;
  	    // Read-only media counts as available but not writable, so the user gets a toast that
  	    // differs from the one for missing storage.
  	    if (Environment.MEDIA_MOUNTED.equals(state)) {
  	        // We can read and write the media
  	        externalStorageAvailable = externalStorageWriteable = true;
  	    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
  	        // We can only read the media
  	        externalStorageAvailable = true;
  	        externalStorageWriteable = false;
  	    } else {
  	        // Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write
  	    	externalStorageAvailable = externalStorageWriteable = false;
  	    }
  	    
  	    Resources res = context.getResources();
  	    
    	if(externalStorageAvailable) {
    		if (externalStorageWriteable) {
    			File storePath = Environment.getExternalStorageDirectory();
    			File dir;
    			if(isMail)
    				dir = new File(storePath.getAbsolutePath() + "/valnozo/meters/tmp/");
    			else
    				dir = new File(storePath.getAbsolutePath() + "/valnozo/meters/"); 
    			
    			// The result of mkdirs is not checked; if the folder can't be made, opening the
    			// stream throws FileNotFoundException, which is caught below.
    			dir.mkdirs();
    			File file = new File(dir, fileName + ".csv");
    			try{
    				// A file with the same name is truncated and overwritten, not appended to.
    				FileOutputStream fOut = new FileOutputStream(file);
    				if(encoding != null)
    					fOut.write(csv.getBytes(encoding));
    				else
    					fOut.write(csv.getBytes());
    				fOut.close();
    				filePath = file.getAbsolutePath(); 
    				Toast.makeText(context, res.getString(R.string.csv_file_ok), Toast.LENGTH_SHORT).show();
    			} catch (FileNotFoundException fnfex) { 
    				Toast toast = Toast.makeText(context, res.getString(R.string.csv_file_create_error), Toast.LENGTH_SHORT);
    				toast.show();
    			}
    			catch (IOException iex) {
    				Toast toast = Toast.makeText(context, res.getString(R.string.csv_file_write_error), Toast.LENGTH_SHORT);
    				toast.show();
    			} 
    		} else {
    			Toast toast = Toast.makeText(context, res.getString(R.string.csv_file_nonwritable_storage), Toast.LENGTH_SHORT);
				toast.show();
    		}
    	} else {
    		Toast toast = Toast.makeText(context, res.getString(R.string.csv_file_storage_not_avail), Toast.LENGTH_SHORT);
			toast.show();
    	}
    	
    	return filePath;
    }
    
    /**
     * The neutral save-and-reset button is added only when showReset is true. The fields in
     * save_trip_dialog are filled by showSaveDialog after show(), once the view is attached.
     */
    public Dialog createSaveDialog(Context context, boolean showReset) {
    	if(menuAdapter == null)
    		menuAdapter = new TripMenuAdapter(context, 3);
		
        Resources res = context.getResources();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dv = inf.inflate(R.layout.save_trip_dialog, null);
    	
		builder.setTitle(res.getString(R.string.trip_menu_title));
		builder.setPositiveButton(R.string.dialog_save, saveClick);
		builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	dialog.dismiss();
            }
        });
        if(showReset)
        	builder.setNeutralButton(R.string.dialog_save_reset, saveResetClick);
        builder.setView(dv);
		
		return builder.create();
    }
    
    /**
     * Saves before resetting, so the CSV holds the trip's values from before the reset.
     */
    private DialogInterface.OnClickListener saveResetClick = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
        	saveTripCsv(dialog);
        	if(currentTrip != null)
        		currentTrip.reset();
        	currentTrip = null;
        	dialog.dismiss();
        }
    };
    
    /**
     * The listener is told only after renameTrip has set and stored the new name.
     */
    private DialogInterface.OnClickListener renameClick = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
        	renameTrip(dialog);

        	if(renameListener != null) {
        		renameListener.onRenamed();
        		renameListener = null;
        	}
        	currentTrip = null;
        	dialog.dismiss();
        }
    };
 
    private DialogInterface.OnClickListener resetClick = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
        	resetTripValue(dialog);
        	currentTrip = null;
        	dialog.dismiss();
        }
    };
    
    /**
     * Set by every show method, read by the button listeners, and set back to null once a button
     * has handled it.
     */
    TripStatus currentTrip = null;
    /**
     * Multiplier from stored meters to the display unit. showSetDialog overwrites it from
     * preferences, and resetTripValue divides by it to convert back.
     */
    private double distanceFactor = 0.001; // translate meters to kilometers
    private String distanceUnits = "km";
    
    /**
     * The name is taken as typed, so an empty field sets an empty name; the old title is only a
     * hint and is not used. It is stored only when preferences and a trip id both exist, but the
     * toast shows either way.
     */
    public void renameTrip(DialogInterface dialog) {
    	TextView tv = (TextView)((AlertDialog)dialog).findViewById(R.id.tripName);
		if(tv != null && currentTrip != null) {
			String name = tv.getText().toString();
			currentTrip.setName(name);
			
			SharedPreferences options = ProfileManager.getCurrentPrefs(context);
			String tripId = currentTrip.getId();
			if(options != null && tripId != null) {
				currentTrip.save(options, tripId, true);
			}
			
			Resources res = context.getResources();
			Toast.makeText(context, res.getString(R.string.toast_trip_renamed) + " " + name, Toast.LENGTH_SHORT).show();
		}
    }
    
    /**
     * The entered value is in display units and is converted back to meters by dividing by
     * distanceFactor. For example, 12 km gives 12 / 0.001 = 12000 m, and 10 miles gives 10 /
     * 0.000621 ≈ 16103 m. Only whole numbers parse: an empty field or 12.5 throws
     * NumberFormatException, which is swallowed, so the trip is left unchanged and no toast
     * appears.
     */
    public void resetTripValue(DialogInterface dialog) {
    	TextView tv = (TextView)((AlertDialog)dialog).findViewById(R.id.tripValue);
		if(tv != null && currentTrip != null) {
			try{
				String sVal = tv.getText().toString();
				long val = Long.parseLong(sVal);
				currentTrip.setDistance(val / distanceFactor);
				
				SharedPreferences options = ProfileManager.getCurrentPrefs(context);
				String tripId = currentTrip.getId();
				if(options != null && tripId != null) {
					currentTrip.save(options, tripId, true);
				}
				
				Resources res = context.getResources();
				Toast.makeText(context, res.getString(R.string.toast_trip_resetted) + " " + sVal + " " + distanceUnits, Toast.LENGTH_SHORT).show();
			} catch(NumberFormatException ex){
				// DO nothing
			}
		}
    }
    
    /**
     * Cancel clears currentTrip but leaves renameListener set; the next showRenameDialog replaces
     * it.
     */
    public Dialog createRenameDialog(Context context) {
        Resources res = context.getResources();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View pv = inf.inflate(R.layout.rename_dialog, null);
    	
		builder.setTitle(res.getString(R.string.dialog_rename_trip_title));
		builder.setPositiveButton(R.string.dialog_rename, renameClick);
		builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	currentTrip = null;
            	dialog.dismiss();
            }
        });
        
		builder.setView(pv);
		
		return builder.create();
    }
  
    private DialogInterface.OnClickListener setClick = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
        	TextView tv = (TextView)((AlertDialog)dialog).findViewById(R.id.tripValue);
    		if(tripValueSaver != null && lastLocation != null) {
    			String sVal = tv.getText().toString();
    			long val = Long.parseLong(sVal);
    			tripValueSaver.addSample(lastLocation, val);
    		}
    		tripValueSaver = null;
    		lastLocation = null;
        }
    };
    
    /**
     * The Set button runs the handler the caller supplies; showSetDialog passes resetClick.
     */
    public Dialog createSetDialog(Context context, DialogInterface.OnClickListener handler) {
        Resources res = context.getResources();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View pv = inf.inflate(R.layout.set_trip_dialog, null);
    	
		builder.setTitle(res.getString(R.string.dialog_set_trip_title));
		builder.setPositiveButton(R.string.dialog_set, handler);
		builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	currentTrip = null;
            	dialog.dismiss();
            }
        });
        
		builder.setView(pv);
		
		return builder.create();
    }
    
    /**
     * This responds to the Trip Menu popup
     */
	@Override
	public void onClick(DialogInterface dialog, int id) {
		Resources res = context.getResources();
		// id is the row's position; the row's action code tells what it does
    	switch(((TripMenuAdapter.MenuItem) menuAdapter.getItem(id)).action) {
	    	// Action codes: 0 save, 1 reset, 2 extra, 3 send, 4 set, 5 rename, 6 closes the menu.
	    	// Unknown codes are ignored, and without a listener every code except 6 does nothing.
	    	case 0:
	    		if(menuListener != null)
	    			menuListener.onSaveSelected();
	    		break;
	    	case 1:
	    		if(menuListener != null)
	    			menuListener.onResetSelected();
	    		break;
	    	case 2:
	    		if(menuListener != null)
	    			menuListener.onExtraSelected();
	    		break;
	    	case 3:
	    		if(menuListener != null)
	    			menuListener.onSendSelected();
	    		break;
	    	case 4:
	    		if(menuListener != null)
	    			menuListener.onSetSelected();
	    		break;
	    	case 5:
	    		if(menuListener != null)
	    			menuListener.onRenameSelected();
	    		break;
	    	case 6:
	    		dialog.dismiss();
	    		break;
	    	default:
	    		break;
	    }
	}

    /**
     * The order is: store the checkbox defaults, remember the address, build the CSV, write it to
     * a file, then build an ACTION_SEND intent that carries either the file or the CSV text. The
     * trip is cleared whether or not anything was sent.
     */
    private DialogInterface.OnClickListener sendClick = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
    		AutoCompleteTextView tv = (AutoCompleteTextView)((AlertDialog)dialog).findViewById(R.id.address);
    		if(tv != null && currentTrip != null) {
    			CheckBox addHeaderCb = (CheckBox)((AlertDialog)dialog).findViewById(R.id.checkBoxAddHeader);
    			boolean addHeader =  addHeaderCb.isChecked();
    			CheckBox saveSpeedCb = (CheckBox)((AlertDialog)dialog).findViewById(R.id.addSpeedGpx);
    			boolean saveSpeed = saveSpeedCb.isChecked();
    			
    			SharedPreferences options = ProfileManager.getCurrentPrefs(context);
    			if(options != null) {
					SharedPreferences.Editor editor = options.edit();
					editor.putBoolean("PREF_ADD_HEADER_2CSV", addHeader);
					editor.putBoolean("PREF_SAVE_CSV_LOCALLY", saveSpeed);
					editor.commit();
				}
    			
    			String address = tv.getText().toString().trim().toLowerCase();
    			saveAddress(context, "send_adr_list", address);
    			String subject = "";
    			String[] recipients = new String[1];
    			recipients[0] = address;

    			TextView et = (TextView)((AlertDialog)dialog).findViewById(R.id.subjectText);
    			if(et != null) {
    				subject = et.getText().toString();
    			}
    			
    			String mimeType = "text/csv";
    			String plainMimeType = "text/plain";
    			Resources res = context.getResources();
				String csv = currentTrip.toCsv(context, res, AppUtils.isInProcess(context, AppUtils.packageName), addHeader);
				String encoding = null;
				if(!AppUtils.canEncodeAscii(csv)) {
					encoding = "UTF-16";
					mimeType = "text/csv; charset=UTF-16";
					plainMimeType = "text/plain; charset=UTF-16";
				}
    			// With the save-locally box unchecked the file goes to the tmp subfolder; when it
    			// is checked, it goes to the normal meters folder.
    			String filePath = writeCsvFile(makeFileName(currentTrip), csv, !saveSpeed, encoding);
    			
    			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
    			emailIntent.setType(plainMimeType);
    			// When several activities match, the last match in the list wins. With no match
    			// the intent stays implicit.
    			List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(emailIntent, 0);
                ResolveInfo bestRes = null;
                
                // prefer the Gmail client if it is installed
                for(ResolveInfo info : resInfo) { 
                    if(info.activityInfo.packageName.endsWith(".gm") ||
                       info.activityInfo.name.toLowerCase().contains("gmail")) bestRes = info; 
                }
                if(bestRes != null) {
                	emailIntent.setClassName(bestRes.activityInfo.packageName, bestRes.activityInfo.name);
                }
                
    			emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://" + filePath));
    			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
    			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
    			// With a file, the CSV goes as an attachment and the body is just the subject.
    			// Without one, the whole CSV is put in the body as plain text. The type set here
    			// replaces the one used for the query.
    			if(filePath != null) {
    				emailIntent.setType(mimeType);
    				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, subject);    				
    			} else {
    				emailIntent.setType(plainMimeType);
    				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, csv);
    			}
    			
                context.startActivity(emailIntent);
    		}
    		currentTrip = null;
    		// Dropping the cache makes the next showSendDialog reload the list from preferences,
    		// including the address just saved.
    		addressList = null;
    		dialog.dismiss();
        }
    };
    
    /**
     * Cache of saved addresses used as autocomplete suggestions. It is loaded lazily by
     * showSendDialog or saveAddress and dropped after each send.
     */
    List<String> addressList = null;
    
    /**
     * Storage layout: the key num holds the count, and the keys "0" to num-1 hold the addresses.
     * Empty entries are skipped, and the result is an empty list, never null, when nothing is
     * stored.
     */
    private List<String> loadAddressList(Context ctx, String listName) {
		List<String> adr = new ArrayList<String>();
		SharedPreferences sl = ctx.getSharedPreferences(listName,  Context.MODE_PRIVATE);
		if(sl != null) {
			int num = sl.getInt("num", 0);
			if(num > 0) {
				for(int i = 0; i < num; i++) {
					String addr = sl.getString(String.valueOf(i),"");
					if(addr.length() > 0) {
						adr.add(addr);
					}
				}
			}
		}
		return adr;
	}
	
	/**
	 * A new address is written at key "0" and the older ones are shifted to 1..n, so the newest
	 * comes first. For example, [a, b] plus c is stored as num=3, 0=c, 1=a, 2=b. An exact match
	 * already in the list is not stored again. The cached list itself is not updated here.
	 */
	private void saveAddress(Context ctx, String listName, String address) {
		if(addressList == null) {
			addressList = loadAddressList(ctx, "send_adr_list");
		}
		boolean found = false;
		if(addressList != null) {
			for(String adr : addressList) {
				if(adr.equals(address)) {
					found = true;
					break;
				}
			}
			if(!found) {
				SharedPreferences sl = ctx.getSharedPreferences(listName,  Context.MODE_PRIVATE);
				if(sl != null) {
					SharedPreferences.Editor ed = sl.edit();
					int num = addressList.size();
					ed.putInt("num", num+1);
					ed.putString("0", address);
					int idx = 1;
					for(String adr : addressList) {
						ed.putString(String.valueOf(idx), adr);
						idx++;
					}
					ed.commit();
				}
			}
		}
	}
	
	/**
	 * Cancel only dismisses the dialog; showSendDialog fills the address, subject and checkboxes
	 * after show().
	 */
	public Dialog createSendDialog(Context context) {
        Resources res = context.getResources();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dv = inf.inflate(R.layout.send_trip_dialog, null);
    	
		builder.setTitle(res.getString(R.string.dialog_send_trip_title));
		builder.setPositiveButton(R.string.dialog_send, sendClick);
		builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	dialog.dismiss();
            }
        });
        builder.setView(dv);
		
		return builder.create();
    }
	
	/**
	 * Used as the save file name, the send subject and the send attachment name. Spaces in the
	 * trip name become hyphens. In the default branch the parts are year, month and day, with the
	 * month shifted by one because Calendar.MONTH counts from 0, and with no zero padding.
	 */
	public String makeFileName(TripStatus trip) {
		Calendar calendar = Calendar.getInstance();
		String fileName;
		if(trip.getResetMode() == TripStatus.RESET_MONTHLY) {
			fileName = trip.getName().replace(" ", "-") + "-" + (calendar.get(Calendar.WEEK_OF_YEAR)+1) + "-" + calendar.get(Calendar.YEAR) 
    				+ "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DAY_OF_MONTH);
    	}
    	else if(trip.getResetMode() == TripStatus.RESET_YEARLY) {
			fileName = trip.getName().replace(" ", "-") + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.YEAR) 
					+ "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DAY_OF_MONTH);
		}
    	else {
    		fileName =  trip.getName().replace(" ", "-") + "-" + calendar.get(Calendar.YEAR) +  "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DAY_OF_MONTH);
    	}
    	
    	return fileName;
	}
	
	/**
	 * This shows the Save/Reset menu
	 * @param trip
	 * @param theTitle
	 * @param theActivity
	 * @return always true
	 */
	public boolean showSaveDialog(TripStatus trip, String theTitle, Activity theActivity) {
		// The rationale is shown first, but the dialog opens either way.
		PermissionsChecker.showWriteStorageRationale(theActivity);

		// The reset button is offered only for trips with daily reset.
		Dialog dlg = createSaveDialog(theActivity, (trip.getResetMode() == TripStatus.RESET_DAILY) ? true : false); 
			
		if(dlg != null) {			
			// The trip is set before show() so that the buttons see it.
			currentTrip = trip;
			dlg.setTitle(theTitle);
			dlg.show();
				
			TextView tv = (TextView)dlg.findViewById(R.id.filePath);
			if(tv != null) {
				// This is a fixed label only; writeCsvFile builds the real folder from the
				// external storage root.
				tv.setText("sd/valnozo/meters/");
			}
			Calendar calendar = Calendar.getInstance();
			tv = (TextView)dlg.findViewById(R.id.fileName);
			if(tv != null) {
				tv.setText(makeFileName(trip));
			}
			
			boolean addHeader = false;
			SharedPreferences options = ProfileManager.getCurrentPrefs(context);
			if(options != null) {
				// Ticked by default when the preference has never been stored.
				addHeader = options.getBoolean("PREF_ADD_HEADER_2CSV", true);
			}
			CheckBox addSpeedCb = (CheckBox)dlg.findViewById(R.id.checkBoxAddHeader);
			addSpeedCb.setChecked(addHeader);
		}
		return true;
	}
	
	/**
	 * This shows the rename dialog
	 * @param trip
	 * @param theTitle
	 * @param theContext
	 * @param listener
	 * @return always true
	 */
	public boolean showRenameDialog(TripStatus trip, String theTitle, Context theContext, RenameListener listener) {
		// The old title is shown as a hint, so the field itself starts empty.
		Dialog dlg = createRenameDialog(theContext);
		
		if(dlg != null) {
			renameListener = listener;
			currentTrip = trip;
			dlg.show();
			
			TextView tv = (TextView)dlg.findViewById(R.id.tripName);
			if(tv != null) {
				tv.setHint(theTitle);
			}
		}
		return true;
	}
	
	private AltitudeTracker tripValueSaver = null;
	private double metricFactor = 1.0;
	private String metricUnits = "m";
	private Location lastLocation = null;
	
	/**
	 * This shows the set dialog
	 * @param trip
	 * @param theContext
	 * @return always true
	 */
	public boolean showSetDialog(TripStatus trip, Context theContext) {
		// Unit codes 1 and 2 both use miles with factor 0.000621, code 3 uses nautical miles with
		// 0.00054, and 0 or any other code uses km. Without preferences, the previous unit and
		// factor stay in place.
		SharedPreferences options = ProfileManager.getCurrentPrefs(context);
		if(options != null) {		
			int distUnits = Integer.parseInt(options.getString("PREF_DISTANCE_UNITS", "1"));
			Resources res = theContext.getResources();
			switch(distUnits) {
				case 1:
					distanceUnits = res.getString(R.string.dist_units_miles_f);
					distanceFactor = 0.000621;
					break;
				case 2:
					distanceUnits = res.getString(R.string.dist_units_miles_y);
					distanceFactor = 0.000621;
					break;
				case 3:
					distanceUnits = res.getString(R.string.dist_units_naval);
					distanceFactor = 0.00054;
					break;
				case 0:
				default:
					distanceUnits = res.getString(R.string.dist_units_km);
					distanceFactor = 0.001;
					break;			
			}
		}
		// Passing resetClick makes Set convert the entered number back to meters and store it.
		Dialog dlg = createSetDialog(theContext, resetClick);
		
		if(dlg != null) {
			currentTrip = trip;
			dlg.show();
			
			TextView tv = (TextView)dlg.findViewById(R.id.tripValue);
			if(tv != null) {
				// The hint shows the current distance in the chosen unit; for example, 15000 m ×
				// 0.001 gives "15.0".
				tv.setHint(Double.toString(trip.getDistance() * distanceFactor));				
			}
			tv = (TextView)dlg.findViewById(R.id.textDistUnits);
			if(tv != null) {
				tv.setText(distanceUnits);	
			}
	    }
		return true;
	}
	
	public boolean showSendDialog(TripStatus trip, Context theContext) {
		Dialog dlg = createSendDialog(theContext);
		
		if(dlg != null) {
			// Loaded once and reused until a send clears it.
			if(addressList == null) {
				addressList = loadAddressList(theContext, "send_adr_list");		
			}   		
    		currentTrip = trip;
    		dlg.show();
    		    		
    		AutoCompleteTextView aView = (AutoCompleteTextView)dlg.findViewById(R.id.address);
    		ArrayAdapter<String> adapter = new ArrayAdapter<String>(theContext, R.layout.address_list_item, addressList);
    		aView.setAdapter(adapter);
    		
    		// touching the right compound drawable opens the address drop-down
    		aView.setOnTouchListener(new View.OnTouchListener() {
    			boolean on = false;
    			@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean result = false;
					AutoCompleteTextView view = (AutoCompleteTextView)v;
					Drawable[] dr = view.getCompoundDrawables();
					final int action = event.getAction();
					if(action == MotionEvent.ACTION_DOWN) {
						int x = (int)event.getX();
						int y = (int)event.getY();
					    				
						// Index 2 of getCompoundDrawables is the right-hand drawable.
						if(dr[2] != null) {
							Rect bounds = dr[2].copyBounds();
							// The bounds are moved to the right edge, centred vertically, and then
							// grown by 10 px on each side. For example, in a 400×100 view a 40×40
							// icon at the origin becomes (360,30)-(400,70), then (350,20)-(410,80)
							// after the inset.
							bounds.offset(view.getWidth() - bounds.width(), view.getHeight()/2-bounds.height()/2);
							bounds.inset(-10, -10);
		    				
							if(bounds.contains(x, y)) {
								on = true;
								view.showDropDown();
								result = true;
							}
						}
					}
					// The UP event that ends a captured gesture is consumed and resets the flag;
					// moves in between are consumed through the else branch.
					if(on && (action == MotionEvent.ACTION_UP)) {
						on = false;
						result = true;
					}
					else	if(on) {
						result = true;
					}
					return result;
				}    			
			});

    		EditText et = (EditText)dlg.findViewById(R.id.subjectText);
			et.setText(makeFileName(trip));

			boolean addHeader = false;
			boolean saveSpeed = false;
			SharedPreferences options = ProfileManager.getCurrentPrefs(context);
			if(options != null) {
				// Both checkboxes are ticked by default when the preferences have never been
				// stored.
				addHeader = options.getBoolean("PREF_ADD_HEADER_2CSV", true);
				saveSpeed = options.getBoolean("PREF_SAVE_CSV_LOCALLY", true);
			}
			CheckBox addSpeedCb = (CheckBox)dlg.findViewById(R.id.checkBoxAddHeader);
			addSpeedCb.setChecked(addHeader);
			
			CheckBox saveSpeedCb = (CheckBox)dlg.findViewById(R.id.addSpeedGpx);
			saveSpeedCb.setChecked(saveSpeed);
			
		}
		return true;
	}
}
