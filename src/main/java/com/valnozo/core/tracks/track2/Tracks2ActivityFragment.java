/*
 * Lists the stored tracks with a multi-track selection and carries out the actions the host menu
 * asks for: exporting to storage, sharing by mail, renaming one track and deleting the selected
 * ones. The selection holds TrackStore indices as both key and value, and it is shared with the
 * adapter and the select-all checkbox. The fragment listens to the selection; onSelectionChanged
 * updates the host menu and the checkbox. Export and share pick a writer from the same format
 * list, and export runs in an AsyncTask with a progress dialog. The summary of track count and
 * total size is refreshed after deletes and renames.
 */
package com.valnozo.core.tracks.track2;

import com.valnozo.core.R;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.widget.CompoundButtonCompat;

import com.valnozo.core.tracks.GpxTrackWriter;
import com.valnozo.core.tracks.KmlTrackWriter;
import com.valnozo.core.tracks.track.TrackStore;
import com.valnozo.toolcore.theme.ThemeColors;
import com.valnozo.lib.ColorUtils;
import com.valnozo.util.storage.FileStorage;
import com.valnozo.lib.track.Track;
import com.valnozo.lib.track.TrackWriter;
import android.os.AsyncTask;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Tracks2ActivityFragment extends ListFragment implements Selection.SelectionChangeListener {
	
	private static String TAG = "Tracks2ActivityFragment";

	/**
	 * US locale keeps a dot as the decimal sign; onActivityCreated limits output to two fraction
	 * digits without grouping, and being static the setting is shared by all instances.
	 */
	private static final NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);	

	private ListView listView = null;
	private CheckBox checkBox = null;
	private TextView tracksCountView = null;
	private TextView sizeView = null;
	
	/**
	 * Writes a list of tracks with one writer off the UI thread while a horizontal progress dialog
	 * shows which track is being written and how far it has got.
	 */
	private class ExportTracksTask extends AsyncTask<Void, Integer, Boolean> {

	    private final Context mContext;
	    private List<Track> mTracks;
	    private TrackWriter mWriter;

	    public ExportTracksTask(List<Track> tracks, TrackWriter writer, Context context) {
	        mTracks = tracks;
	        mWriter = writer;
	        mContext = context;
            // Created in the constructor, so the task must be built on the UI thread, as
            // runExportTask does from a dialog click.
            dialog = new ProgressDialog(mContext);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	    }

	    private ProgressDialog dialog;

	    @Override
	    protected void onPreExecute() {
            dialog.setMessage("Exporting "+mTracks.size()+" tracks");
	        dialog.show();
	    }

	    @Override
	    protected Boolean doInBackground(final Void... args) {

	        try {
	        	int i = 1;
	            for (final Track track : mTracks) {
	            	// Final copy of the counter for the runnable below, since i keeps changing;
	            	// numbering starts at 1, e.g. the second of 5 tracks reads "2 of 5".
	            	final int currentIndex = i;
	            	
	            	// The dialog may only be touched on the UI thread, so every update from this
	            	// background loop is posted there.
	            	getActivity().runOnUiThread(new Runnable() {
	                    public void run() {
	                        dialog.setMessage("Exporting track " + currentIndex + " of " + mTracks.size() + " : " + track.getName());
	                    }
	                });

	            	Log.d(TAG, "Exporting track " + i + " of " + mTracks.size() + " : " + track.getName());
	            	// The writer's onProgressMax and onProgress callbacks become the dialog's
	            	// maximum and current position for this track.
	            	track.saveWithProgress(mWriter, new Track.ProgressListener() {
    					
    					@Override
    					public void onProgressMax(final int maxProgress) {
    						getActivity().runOnUiThread(new Runnable() {
        	                    public void run() {
        	                        dialog.setMax(maxProgress);
        	                    }
        	                });
    					}
    					
    					@Override
    					public void onProgress(int progressIncrement) {
    						final int progress = progressIncrement;
    						getActivity().runOnUiThread(new Runnable() {
    	                        public void run() {
    	                            // The reported value is set directly as the dialog position,
    	                            // not added to it.
    	                            dialog.setProgress(progress);
    	                        }
    	                    });
    					}
    				});
	            	i++;
	            	
	            }
	            return true;
	        } catch (Exception e) {
	            Log.e("tag", "error", e);
	            return false;
	        }
	    }

	    @Override
	    protected void onPostExecute(final Boolean success) {
	        // Dismissed on both outcomes; only a true result shows the success toast.
	        if (dialog.isShowing()) {
	            dialog.dismiss();
	        }

	        if (success) {
	            Toast.makeText(mContext, "Tracks exported successfully", Toast.LENGTH_SHORT).show();
	        }
	    }
	}

	private ColorStateList colorStateListWhite = new ColorStateList(new int[][] {new int[] {- android.R.attr.state_checked},new int[] {android.R.attr.state_checked}}, new int[] {Color.WHITE, Color.WHITE});
	private ColorStateList colorStateListGray = new ColorStateList(new int[][] {new int[] {- android.R.attr.state_checked},new int[] {android.R.attr.state_checked}}, new int[] {Color.GRAY, Color.GRAY});

	Selection<Long, Long>	selection;

	TracksAdapter	adapter = null;
	
	Tracks2Activity activity = null;

	private int themeColor = ThemeColors.PRIMARY_COLOR;
	
	private void clearSelection() {
		selection.clear();
		adapter.notifyDataSetChanged();
		checkBox.setChecked(false);
	}
	
	/**
	 * The selection is cleared first, but the track list was already built from it, so the export
	 * is unaffected. Position 0 maps to KML, 1 to plain GPX, and anything higher to GPX with all
	 * three flags set.
	 */
	private void runExportTask(ArrayList<Track> tracks, int item) {
    	clearSelection();
    	
		Activity activity = getActivity();
		TrackWriter writer = null;
		
		switch(item) {
		case 0:
			writer = new KmlTrackWriter(activity);
			break;
		case 1:
			writer = new GpxTrackWriter(activity, false, false, false);
			break;
		default:
			writer = new GpxTrackWriter(activity, true, true, true);
			break;
		}

    	new ExportTracksTask(tracks, writer, activity).execute();
	}
	
	private void shareTracks(ArrayList<Track> tracks, int item) {
		Context context = getActivity();
		TrackWriter writer = null;
		
		switch(item) {
		case 0:
			writer = new KmlTrackWriter(context);
			break;
		case 1:
			writer = new GpxTrackWriter(context, false, false, false);
			break;
		default:
			writer = new GpxTrackWriter(context, true, true, true);
			break;
		}
		
        // Relative path of the temporary export folder, built from the writer's folder name so
        // each format has its own.
        final String tmpFolder = "valnozo/tracks/"+writer.getFolderName()+"/tmp";
                
        // first clean the temporary folder from old exported tracks
        FileStorage.deleteRecursive(new File(tmpFolder));
        
        ArrayList<Uri> uris = new ArrayList<Uri>();
        
        // export the tracks to the temp folder
        for (Track tr : tracks) {
        	// Tracks still recording are skipped, and a track whose saveAsTmp returns null adds no
        	// attachment.
        	if (!tr.isRecording()) {
            	tr.exporting = false;
            	
            	final String fullPath = tr.saveAsTmp(writer, context, tmpFolder);
            	if (null != fullPath) {
                    // The path from saveAsTmp is resolved against external storage, and
                    // FileProvider turns that file into a content URI under the authority
                    // "<package>.fileprovider".
                    uris.add(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider",
                            new File(Environment.getExternalStorageDirectory(), fullPath)));
            	}
        	}
        }
        
        // start not empty list of URIs to share it 
        if (uris.size() > 0) {
            String title = "Tracks export";  
            String text = "See attached files.";

            Intent intent;
            // Two or more files need ACTION_SEND_MULTIPLE with a URI list; a single file uses
            // ACTION_SEND with one stream extra.
            if (uris.size() > 1) {
                intent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            } else {
            	intent = new Intent(android.content.Intent.ACTION_SEND);
            	intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
            }
            
            intent.setType("plain/text");
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The chooser lets the user pick the receiving app; when no track produced a file, no
            // intent is sent at all.
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.sending_chooser_header)));  
        }
	}
	
	/**
	 * KML only appears when the export feature is on; the dialogs then add one to the chosen
	 * position, so it keeps meaning 0 KML, 1 GPX, 2 GPX+.
	 */
	private List<MenuItem2> buildExportFormats() {
		List<MenuItem2> formats = new ArrayList<MenuItem2>();
		
		if (ColorUtils.isFeatureEnabled(getActivity().getApplicationContext(), ColorUtils.FEATURE_EXPORT))
			formats.add(new MenuItem2("KML", "KML is a file format used to display geographic data in an Earth browser such as Google Earth."));
		formats.add(new MenuItem2("GPX", "GPX is a file in GPS Exchange Format"));
		formats.add(new MenuItem2("GPX+", "GPX file with speed, elevation and bearing data"));

		return formats;
	}
	
	public void showExportDialog() {
		List<MenuItem2> formats = buildExportFormats();

		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setTitle(R.string.export_2_sd);
		dialog.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		TwoLineArrayAdapter fmtAdapter = new TwoLineArrayAdapter(getActivity(), R.layout.two_line_item, formats);
		  
		dialog.setAdapter(fmtAdapter, new DialogInterface.OnClickListener() {
			
		  @Override
		  public void onClick(DialogInterface dialog, int item) {
		    dialog.dismiss();
		    
        	ArrayList<Track> tracks = new ArrayList<Track>();
            // Selection values are TrackStore indices and are read when the format is clicked, so
            // the tracks match the selection at that moment.
            for (long item_id : selection.values()) {
                Track tr = TrackStore.getTrack((int)item_id);
                tracks.add(tr);
            }

		    // without KML the rows start at plain GPX
		    runExportTask(tracks, formats.size() == 3 ? item : item + 1);
		  }
		});
		dialog.show();
	}

	public void showShareDialog() {
		List<MenuItem2> formats = buildExportFormats();

		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setTitle(R.string.export_2_sd);
		dialog.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		TwoLineArrayAdapter fmtAdapter = new TwoLineArrayAdapter(getActivity(), R.layout.two_line_item, formats);
		  
		dialog.setAdapter(fmtAdapter, new DialogInterface.OnClickListener() {
			
		  @Override
		  public void onClick(DialogInterface dialog, int item) {
		    dialog.dismiss();
		    
        	ArrayList<Track> tracks = new ArrayList<Track>();
            for (long item_id : selection.values()) {
                Track tr = TrackStore.getTrack((int)item_id);
                tracks.add(tr);
            }
            
            shareTracks(tracks, formats.size() == 3 ? item : item + 1);
		  }
		});
		dialog.show();
	}
	
	/**
	 * Reloads the adapter from the store, reapplies any restored selection and restores the
	 * current position saved under ADP_CURR_TRACK2, falling back to the adapter's default when the
	 * key is absent.
	 */
	private void restoreAdapterState(Bundle savedInstanceState) {
        adapter.reload();
        if (null != selection)
        	adapter.setSelection(selection);

        adapter.setCurrentPosition(savedInstanceState.getInt("ADP_CURR_TRACK2", TracksAdapter.getDefaultPosition()));
        Log.d(TAG, "restore curr pos for adapter:"+savedInstanceState.getInt("ADP_CURR_TRACK2", TracksAdapter.getDefaultPosition()));
	}
	
	@SuppressWarnings("unchecked")
	private void restoreState(Bundle savedInstanceState) {
        if (null!=savedInstanceState) {
        	Log.d(TAG, "restore fragment state with curr pos:"+savedInstanceState.getInt("ADP_CURR_TRACK2", TracksAdapter.getDefaultPosition()));
        	selection = (Selection<Long, Long>)savedInstanceState.getSerializable("SELECTION");
        	if (null != adapter) {
        		restoreAdapterState(savedInstanceState);
        	}
        }
	}
	
	private void updateSummary() {
		adapter.reload();
		tracksCountView.setText(Integer.toString(TrackStore.getInstance().getTrackCount()));

		// Total size in bytes converted to megabytes; e.g. 1,572,864 bytes gives 1.5 and shows as
		// "1.5 MB", while 3,145,728 shows as "3 MB".
		float size_mb = (float)TrackStore.getInstance().getTotalSize() / (1024*1024);
		sizeView.setText(numberFormat.format(size_mb) + " MB");
	}

	@Override
	public void onSelectionChanged() {
        activity.updateMenuState(selection.size());
        
        // Checked and gray only for a partial selection; e.g. with 5 tracks, 3 selected checks it,
        // while 0 or 5 selected leave it unchecked and white.
        if ((selection.size() > 0) && (TrackStore.getInstance().getTrackCount() > selection.size())) {
        	checkBox.setChecked(true);
        	// setButtonTintList exists only from API 21, so older versions go through
        	// CompoundButtonCompat.
        	if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
        		CompoundButtonCompat.setButtonTintList(checkBox, ColorStateList.valueOf(Color.GRAY));
        	} else {
        		checkBox.setButtonTintList(ColorStateList.valueOf(Color.GRAY));
        	}
        }
        else {
        	checkBox.setChecked(false);
        	if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                CompoundButtonCompat.setButtonTintList(checkBox, ColorStateList.valueOf(Color.WHITE));
        	} else {
        		checkBox.setButtonTintList(ColorStateList.valueOf(Color.WHITE));
        	}
        }
	}

	public void deleteSelectedTracks() {
		Resources res = getActivity().getResources();

		final ArrayList<Track> tracks = new ArrayList<Track>();
        for (long item_id : selection.values()) {
            Track tr = TrackStore.getTrack((int)item_id);
            // Tracks are marked before the user confirms, so every path that does not confirm must
            // clear the marks again.
            tr.deleted = true;
            tracks.add(tr);
        }
        
        AlertDialog diagrama = new AlertDialog.Builder(getActivity()).setTitle(res.getString(R.string.delete_tracks_title))
        		.setPositiveButton(R.string.ok_action, new DialogInterface.OnClickListener() {
		    		@Override
		    		public void onClick(DialogInterface dialog, int which) {
		    			// Deletes the marked tracks from the store, then drops the now stale
		    			// indices from the selection and refreshes the count and size.
		    			TrackStore.deleteMarked(getActivity());
		    			clearSelection();
		    			updateSummary();
		                dialog.dismiss();
		            }
		        })
		        .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
		    		@Override
		    		public void onClick(DialogInterface dialog, int which) {
		    			for (Track tr : tracks) tr.deleted = false;
		                dialog.dismiss();
		            }
		        })		        
		        .setOnCancelListener(new DialogInterface.OnCancelListener() {
		    		@Override
		    		public void onCancel(DialogInterface dialog) {
		    			// Back or a tap outside cancels without the negative button, so the marks
		    			// are cleared here as well.
		    			for (Track tr : tracks) tr.deleted = false;
		            }
		        })
		        .setMessage(R.string.delete_tracks_request)
		        .create();
        
        diagrama.show();    
	}

	public void editSelectedTrack() {
        // only for one selected item we allow editing in the same time
        if (selection.size() == 1) {
    		Context activity = getActivity(); 
            // With exactly one entry, the first key is the selected index.
            Track tr = TrackStore.getTrack(selection.keySet().iterator().next().intValue());
            showRenameDialog(activity, tr);
            // show does not wait for the user, so this refresh runs before any rename; the
            // positive button refreshes again after saving.
            updateSummary();
        }
	}
	
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		numberFormat.setMaximumFractionDigits(2);
		numberFormat.setGroupingUsed(false);

		// The host must be a Tracks2Activity, because onSelectionChanged calls its
		// updateMenuState.
		activity = (Tracks2Activity)getActivity();

    	// Built before the adapter, which receives it; the listener is added only after the
    	// adapter is set.
    	selection = new Selection<Long, Long>();
        
		listView = getListView();
		listView.setItemsCanFocus(true);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		adapter = new TracksAdapter(getActivity(), listView, selection, TrackStore.getInstance(), 0);
        if (adapter != null) {
        	listView.setAdapter(adapter);
            //restore state  
            if (null != savedInstanceState)
            	restoreAdapterState(savedInstanceState);
        }
        
        selection.addListener(this);
        
        // Needs the adapter and the views from onCreateView, so it comes last.
        updateSummary();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		restoreState(savedInstanceState);
        
		View v = inflater.inflate(R.layout.fragment_tracks2, container, false); 
        
        checkBox = (CheckBox)v.findViewById(R.id.checkBox);
        tracksCountView = (TextView)v.findViewById(R.id.tracks_num);
        sizeView = (TextView)v.findViewById(R.id.size);
        
        checkBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
                if (checkBox.isChecked()) {
                	// select all items
                	int size = TrackStore.getInstance().getTrackCount();
                	// Select-all stores each index from 0 to count-1 as both key and value,
                	// matching how the actions later resolve tracks through TrackStore.getTrack.
                	for (long i = 0L; i < size; i++) selection.put(i, i);
                	adapter.notifyDataSetChanged();
                	checkBox.setChecked(true);
                } else {
                	// clean all items
                	clearSelection();
                }				
			}
		});
        
        return v;
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
    /*  dialog methods */

    public void showRenameDialog(final Context context, final Track track) {
    	Resources res = context.getResources();
    	
    	AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(context);
    	
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, since the dialog supplies the container through setView.
        View view = inflater.inflate(R.layout.rename_dialog, null);
        
        dlgAlert.setTitle(res.getString(R.string.dialog_rename_trip_title))
        .setPositiveButton(R.string.dialog_rename, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
                // The name field lives in the dialog's view, so it is looked up on the dialog
                // passed to the handler.
                AlertDialog alert = (AlertDialog) dialog;
                TextView tv = (TextView) alert.findViewById(R.id.tripName);
                String newName = tv.getText().toString();
                track.setName(newName);
                track.save(context);
                updateSummary();
                dialog.dismiss();
			}
		}).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).setView(view);
    	      
        AlertDialog dialog = dlgAlert.create();
        dialog.show();
        
        // The dialog's views exist only after show, so the current name is filled in here.
        TextView tv = (TextView) dialog.findViewById(R.id.tripName);
        if (null != tv) {
            tv.setText(track.getName());
        }
        
        tv.requestFocus();
    }
}
