package com.valnozo.core.track.cache;

import com.valnozo.core.R;
import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import com.valnozo.core.PermissionsChecker;
import com.valnozo.core.data.ChannelSettings;
import com.valnozo.core.trip.GpxFormat;
import com.valnozo.core.trip.KmlFormat;
import com.valnozo.util.AppUtils;
import com.valnozo.util.MovingAverage;
import com.valnozo.util.storage.FileStorage;
import com.valnozo.track.ExportFormat;
import com.valnozo.track.Track;
import com.valnozo.track.TrackPoint;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/*
 * Singleton class for holding track collection
 */

public class TrackStore implements ChannelSettings {
	
    // sorting modes
    protected static int sortMode = 1; // latest tracks first by default
    
	// instance of the current track being recorded
    private static volatile Track currentTrack = null;
	
	// name for the next track when recording starts
    private static String currentName = null;

	private static final MovingAverage trackCache = new MovingAverage(25);
	private static final MovingAverage pointCache = new MovingAverage(25);
	private static final MovingAverage smallCache = new MovingAverage(5);

	
    // flag marking that we are busy recording previous point
    private static final AtomicBoolean recordingBusy = new AtomicBoolean(false);
    private static final TrackPoint [] pendingPoint = new TrackPoint [1]; 
    private static final Object trackLock = new Object();
	
	// array for saved tracks
	private static final ArrayList<Track> tracks = new ArrayList<Track>();
    // total length of all saved tracks
    private static long totalSize = 0;

	// saved track index for reference of currently selected track
	private static int index = -1;

	// instance of this singleton class
	private static final TrackStore instance = new TrackStore();
	
	private static boolean enabled = false;
	
	
	public static boolean securityBlocked = false;

	private TrackStore() {
		
		currentName = Track.createTimestampName();
	}

	public static TrackStore getInstance() {
		return instance;
	}

	public static int countSelected() {
	    int nchecked = 0;
		synchronized (tracks) {
			for (Track trk : tracks) {
				if (trk.selected)
					++nchecked;
			}			
		}
	    return nchecked;
	}

	public static List<String> getSelectedNames() {
		ArrayList<String> selectedNames = new ArrayList<String>(); 
		synchronized (tracks) {
			for (Track trk : tracks) {
				if (trk.selected)
					selectedNames.add(trk.getBaseName());
			}			
		}
	    return selectedNames;
	}
	
	// size of tracks array
	public static int getCount() {
		return tracks.size();
	}

	public static long getTotalSize() {
	    // gets saved tracks distance and adds current track distance (if present)
		synchronized (trackLock) {
		    // add distance of current track if it is present
		    long result = totalSize;
		    if (currentTrack != null)
		        result += currentTrack.getDistance();
	    	return result;
		}
    }
	
	// return track at specified index
	public static Track getTrack(int pos) {
		synchronized (tracks) {
			return tracks.size() > pos ? tracks.get(pos) : null;
		}
	}

	// set marked state of the track
	public static void setMarked(int pos, boolean val) {
		synchronized (tracks) {
			if (pos >= 0 && tracks.size() > pos)
				tracks.get(pos).readOnly = val;
		}
	}

	// set selected state of the track
	public static void setSelected(int pos, boolean val) {
		synchronized (tracks) {
			if (pos >= 0 && tracks.size() > pos)
				tracks.get(pos).selected = val;
		}
	}

	// return current track index
	public static int getCurrentIndex() {
		return index;
	}
	
	// select track by index
	public static void selectTrack(int pos) {
		synchronized (tracks) {
			// first, release current track object
			if (index >= 0 && tracks.size() > index )
				tracks.get(index).setActive(false);
			index = -1;
	
			// second, get track if index is valid
			if (pos >= 0 && tracks.size() > pos) {
				index = pos;
				tracks.get(index).setActive(true);
			}
		}
	}
	
	// get name for current track
	public static String getCurrentName() {
	    return currentName;
	}
	
	public static void closeCurrent() {
	    synchronized (trackLock) {
	        if (currentTrack != null)
		        currentTrack.ensureFileExists();
		    currentTrack = null;
		    currentName = Track.createTimestampName();
	    }
	}
	
	public static boolean isEnabled() {
		return enabled;
	}

	public static void setEnabled(boolean enable) {
		enabled = enable;
	}

	public static void enableWithStorageCheck(boolean enable, Activity activity) {
		enabled = enable;
		if (enabled) {
            int permissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            	PermissionsChecker.showWriteStorageRationale(activity);
            }
		}
	}
	
	public static void recordPoint(final Context context, final Location location, final double altitude) {
	    // The busy flag is claimed before the worker thread starts, so a fix that arrives while
	    // the previous one is still being written is dropped rather than queued; the flag is
	    // cleared only in the worker's finally block.
	    if (enabled && !recordingBusy.getAndSet(true)) {
	        Thread recThread = new Thread(new Runnable() {
	            public void run() {
        	
	        		final long pointTime = location.getTime();

	        		// synchronize thread for record operations 
        			synchronized (trackLock) {
        				try {
        					// if no current track instance, create a new one
        					if (currentTrack == null) {
        						// create a new instance
        						Track track = new Track();
        						
        						track.setName(currentName);
        						track.setDescription("no actual description");
        						track.getStats().setStartTime(pointTime);

        						// The track becomes current only if its file could be written;
        						// otherwise currentName is kept and the next fix retries with the
        						// same name.
        						if (track.writeUtrackFile("valnozo/tracks/", currentName, context)) {
        							track.setEnabled(true);
        							currentTrack = track;
        							// create a new name for the next track
        							currentName = Track.createTimestampName();
        						}
        						
        					}
        					
                    		// if current track instance is valid one then record a point
        					if (currentTrack != null) {
        						// create track point and add it to track
        						pendingPoint[0] = new TrackPoint(location);
        						// The one-element array is reused for every point and is only
        						// written while trackLock is held, so concurrent workers cannot
        						// overwrite it mid-append.
        						currentTrack.appendPoints(pendingPoint);
        					}
        					
        					
        				} catch (SecurityException e) {
        					// A SecurityException here leaves securityBlocked set for good;
        					// nothing in this class clears it again.
        					securityBlocked = true;
        					Log.e("TrackStore", "=========> securityExceptionDetected <==========");
        				} finally {
        					recordingBusy.set(false);
        				}
					}
	            }
	        });
	        
	        recThread.start();	        
	    }
	}
	
	
	// reload track collection from files
	public static void reload(Context context) {
		// totalSize is reset outside any lock, so getTotalSize can briefly report a partial sum
		// while the reload is running.
		totalSize = 0;

		// close current 'active' (enabled) track
		if (currentTrack != null)
			currentTrack.ensureFileExists();

		// get tracks directory
		File trackDir = FileStorage.getTracksDir(context);

		if (trackDir != null) {

			// read track list
			String[] trackNames =
				trackDir.list(new FilenameFilter(){
					@Override
					public boolean accept(File dir, String filename)
					{ return filename.endsWith(".utrack"); }
				}
				);

			synchronized (tracks) {

				// track collection
				tracks.clear();

				// save file name of current track, compare it with track file names
				// if name match then put current track object in collection
				String curTrkBaseName = "";
				if (currentTrack != null)
					curTrkBaseName = currentTrack.getBaseName();

				// add tracks to collection, calculate total distance
				if (trackNames != null)
					for (int tiIdx = 0; tiIdx < trackNames.length; tiIdx++) {
	
						// read track from utrack file
						Track track = new Track("valnozo/tracks/", trackNames[tiIdx], context, false);
	
						if (track.loaded) {
							String baseName = track.getBaseName(); 
							// A file that matches the track being recorded is represented by the
							// live currentTrack object, not the freshly loaded copy, and its
							// distance is left out of totalSize because getTotalSize adds the live
							// distance separately.
							if (currentTrack != null && baseName != null && curTrkBaseName != null && baseName.contentEquals(curTrkBaseName))
								tracks.add(currentTrack);
							else {
								tracks.add(track);
								totalSize += track.getDistance();
							}
						} else {
							String failString = String.format(context.getResources().getString(R.string.tracks_load_fail), trackNames[tiIdx]);

							Toast.makeText(context, failString, Toast.LENGTH_SHORT).show();						

							Log.e("TrackStore", failString);
						}
					}

				// reset current selection
				index = -1;
			}

			sortTracks();

		}
	}

	
	protected static void sortTracks() {
		synchronized (tracks) {
		    // sort according to specified order
			switch (sortMode) {
			case 1:
				java.util.Collections.sort(tracks, new Comparator<Track>() {
					
					@Override
					public int compare(Track t1, Track t2) {
						long d1 = t1.getStats().getStartTime();
						long d2 = t2.getStats().getStartTime();
						// Descending order by start time, so the newest track comes first; equal
						// start times compare as 0.
						return (d1 > d2) ? -1 : (d1 < d2) ? 1 : 0;				
					}
				});
				break;

			default:
				java.util.Collections.sort(tracks, new Comparator<Track>() {

					@Override
					public int compare(Track t1, Track t2) {
						long d1 = t1.getStats().getStartTime();
						long d2 = t2.getStats().getStartTime();
						// Ascending order by start time for every sortMode other than 1.
						return (d1 < d2) ? -1 : (d1 > d2) ? 1 : 0;				
					}
				});
				break;
			}			
		}
    }

    
    // delete all marked tracks which are not being recorded
	public static void deleteMarked(final Activity activity) {
        int nerased = 0;
        
        // Selection is released first so the active track object is not pointing at a file that is
        // about to be deleted.
        selectTrack(-1);
        synchronized (tracks) {
			try {
		        for (Track trk : tracks) {
		            // Only marked tracks that are not being recorded are removed; the list itself
		            // is rebuilt by reload, and only if at least one file was deleted.
		            if (trk.readOnly && !trk.isEnabled()) {
		                // erase file first
		                File fl = new File(trk.getFilePath());
		                fl.delete();
		                nerased++;
		            }
		        }
			} catch (SecurityException e) {
		        securityBlocked = true;
			}
		}
        if (nerased != 0) {
        	reload(activity);
        }
    }

	
    // exports all selected tracks to GPX
	public static void exportSelected(final Activity activity,
			boolean addSpeed, 
			boolean addAccuracy, 
			boolean addBearing) {
        int nexpgpx = 0;
        synchronized (tracks) {
	        for (Track trk : tracks) {
	            // Exported tracks are deselected as they are queued, so a second call does not
	            // export them again.
	            if (trk.selected && !trk.isEnabled()) {
	                trk.selected = false;
	            	GpxFormat gpxf = new GpxFormat(activity, addSpeed, addAccuracy, addBearing);
	                trk.exportInBackground(gpxf, activity);
	                nexpgpx++;
	            }
	        }
        }
    }

    // exports all selected tracks to KML
	public static void exportSelectedKml(final Activity activity,
			boolean addSpeed, 
			boolean addAccuracy, 
			boolean addBearing) {
        int nexpgpx = 0;
        synchronized (tracks) {
	        for (Track trk : tracks) {
	            if (trk.selected && !trk.isEnabled()) {
	                trk.selected = false;
	            	KmlFormat kmlf = new KmlFormat(activity);
	            	trk.exportInBackground(kmlf, activity);
	                nexpgpx++;
	            }
	        }
        }
    }

    public static void shareKml(final Activity activity, 
			boolean addSpeed, 
			boolean addAccuracy, 
			boolean addBearing) {
    	if (!AppUtils.isInProcess(activity, AppUtils.packageName))
    		return;
		KmlFormat kmlf = new KmlFormat(activity);
        if (kmlf != null)
        	sendTracks(activity, kmlf);
	}

    // sends all selected tracks
    public static void shareGpx(final Activity activity, 
			boolean addSpeed, 
			boolean addAccuracy, 
			boolean addBearing) {
        if (!AppUtils.isInProcess(activity, AppUtils.packageName))
    		return;
        GpxFormat gpxf = new GpxFormat(activity, addSpeed, addAccuracy, addBearing);
        if (gpxf != null)
        	sendTracks(activity, gpxf);
    }

    private static void sendTracks(final Activity activity, ExportFormat format) {
        if (AppUtils.isInProcess(activity, AppUtils.packageName))
        {
        	final String formatExt = format.getExtension();
        	
    		// erase temp dir contents
    		String tempDir = "valnozo/tracks/"+formatExt+"/tmp";
        	File fl = new File(tempDir);
        	// The per-format temp directory is emptied before each share, so only this round's
        	// files are attached.
        	FileStorage.deleteRecursive(fl);
        	
        	ArrayList<Uri> uris = new ArrayList<Uri>();

        	// create export file for all selected tracks
        	synchronized (tracks) {
	            for (Track trk : tracks) {
	                if (trk.selected && !trk.isEnabled()) {
	                    trk.selected = false;
	                    String exportFileName = trk.exportTo(
	                    		format, 
	                    		activity, 
	                    		tempDir);
	                	if (exportFileName != null)
	                		uris.add(FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider",
	                				new File(Environment.getExternalStorageDirectory(), exportFileName)));
	                }
	            }
			}
        	
            if (uris.size() > 0) {
        		// create and send intent
            	Intent shareIntent;
            	// One file is sent with ACTION_SEND and a single stream, several with
            	// ACTION_SEND_MULTIPLE and a list of streams.
            	if (uris.size() > 1) {      
				    shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
				    shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            	} else {
            		shareIntent = new Intent(Intent.ACTION_SEND);
            		shareIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
            	}
            	
            	shareIntent.setType("plain/text");
            	shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Tracks export");
        	    shareIntent.putExtra(Intent.EXTRA_TEXT, "See attached files.");
        	    shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	    activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.sending_chooser_header)));      		
            }	        
        }
	}

	// Clear selection and marked status of all tracks.
    public static void clearSelection() {
		synchronized (tracks) {
	        for (Track trk : tracks) {
	            trk.selected = false;
	            trk.readOnly = false;
	        }
		}
    }

    // Mark all not current tracks.
    public static boolean markUnfinished() {
    	// Returns false when any track is being recorded, because that track cannot be marked.
    	boolean found = true;
		synchronized (tracks) {
	        for (Track trk : tracks) {
	            trk.selected = false;
	            if (!trk.isEnabled())
	            	trk.readOnly = true;
	            else
	            	found = false;
	        }
		}
		
		return found;
    }

    // Select all tracks. Erase all marks.
    public static void selectAll() {
		synchronized (tracks) {
	        for (Track trk : tracks) {
	            trk.selected = true;
	            trk.readOnly = false;
	        }
		}
    }

	@Override
	public int getSelection() {
		return TrackStore.getCurrentIndex();
	}

	@Override
	public int setSelection(int value) {
		// Returns the previous index and selects the given position; a negative or out-of-range
		// value leaves nothing selected.
		int ret = TrackStore.getCurrentIndex();
		
		TrackStore.selectTrack(value);
		
		return ret;
	}

	@Override
	public void refresh(Context context) {
		TrackStore.reload(context);
	}

	@Override
	public int getItemCount() {
		return TrackStore.getCount();
	}

	@Override
	public long getDataSize() {
		return TrackStore.getTotalSize();
	}

	@Override
	public void setItemFlag(int index, int flag, boolean value) {
		// Flag 0 sets the marked (readOnly) state, 1 sets the selected state,
		// and any other value is ignored.
		switch(flag) {
		case 0:		setMarked(index, value);		break;
		case 1:		setSelected(index, value);	break;
		}
		
	}
}
