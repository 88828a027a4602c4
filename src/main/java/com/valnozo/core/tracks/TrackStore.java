/*
 * Keeps, in static state, the track being recorded and the list of saved track files.
 * addNewLocation hands each fix to a background thread. Under the shared lock mtx, that thread
 * creates the current track on the first fix, updates its statistics through rolling filters and
 * stores the point. refreshTracksList rescans the tracks directory for ".utrack" files, puts the
 * live track object in place of its own file, and sorts by start time using currentSort.
 * deleteMarked removes the files of marked tracks that are not recording, then rescans.
 */
package com.valnozo.core.tracks;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.util.Log;
import android.widget.Toast;

import com.valnozo.core.R;
import com.valnozo.lib.DoubleFilter;
import com.valnozo.util.storage.FileStorage;
import com.valnozo.lib.track.Track;
import com.valnozo.lib.track.TrackPoint;
import com.valnozo.lib.track.TrackStatistics;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Container to keep all track information during current live period.
 */
public class TrackStore {
	private static final String TAG = "TrackStore";
	
	/**
	 * Null means no track is in progress; the next recorded fix creates one.
	 */
	private static volatile Track mCurrentTrack = null;
	
	/**
	 * The priming loop in addNewLocation feeds 25 samples, matching this size.
	 */
	private static final DoubleFilter elevations = new DoubleFilter(25); 
	private static final DoubleFilter distances  = new DoubleFilter(25);
	private static final DoubleFilter grade      = new DoubleFilter(5); 	
	/**
	 * Set by getAndSet in addNewLocation and cleared in the worker's finally block, so at most one
	 * worker thread runs at a time.
	 */
	private static final AtomicBoolean isTrackInProcess = new AtomicBoolean(false);
	/**
	 * One-element array reused for each storePoints call; it is only touched while holding mtx.
	 */
	private static final TrackPoint [] pts = new TrackPoint [1];
	private static final Object mtx = new Object();

	// sorting options
	public static final int SORT_DATE_ASCEND = 0; 
	public static final int SORT_DATE_DESCEND = 1;
	
	/**
	 * sortTrackList reads this; any value other than SORT_DATE_DESCEND sorts ascending through the
	 * default branch.
	 */
	protected static int currentSort = SORT_DATE_DESCEND;

	public static int getCurrentSort() {
		return currentSort;
	}
	
	public static void setCurrentSort(int current_sort) {
		currentSort = current_sort;
	}
	private static boolean isRecordEnable = true;
	
	/**
	 * Reset all current track data.
	 */
	public static void resetCurrentTrack () {
		// Holding mtx keeps a running worker from updating the track while it is flushed and
		// dropped.
		synchronized (mtx) {
			if (mCurrentTrack != null) {
				mCurrentTrack.flashTrack();
			}
			mCurrentTrack = null;
			Log.d(TAG, "**** track reset ****");
		}
	}

	/**
	 * Check is track recording currently enabled
	 */
	public static boolean isRecording () {
		return isRecordEnable;
	}
	
	/**
	 * Enable or disable track record. When tracking enabled all new positions
	 * stored to file and stats calculated.
	 */
	public static void enableRecording (boolean enable) {
		isRecordEnable = enable;
	}
	
	/**
	 * Returns at once and does the work on a new thread; deltaDistance is added unchanged to the
	 * track's total distance.
	 */
	public static void addNewLocation (Context context, 
										final Location loc, 
										final double deltaDistance) {
		if (!isRecordEnable)
			return;

		// If a worker is still running, this fix is dropped rather than queued, and so is its
		// deltaDistance.
		if (!isTrackInProcess.getAndSet(true)) {
			(new Thread(new Runnable() {
				@Override
				public void run() {
					try {
					long time = loc.getTime();
					
					synchronized (mtx) {
						// create new track if needed
						if (mCurrentTrack == null) {
							Log.d(TAG, "new track created");
							
							mCurrentTrack = new Track ();
							mCurrentTrack.setName(Track.getDefFilename());
							mCurrentTrack.setDescription("no actual description");
							mCurrentTrack.getStat().setStartTime(time);
							
							// write track header to file
							mCurrentTrack.writeFileHeader("valnozo/tracks/", Track.getDefFilename(), context);
							mCurrentTrack.setRecording(true);

							// the filters start afresh, the elevation one at the first altitude
							distances.reset();
							grade.reset();
							// The elevation filter is filled with the first altitude, so the first
							// gains are measured from the starting height.
							for (int i = 0; i < 25; i++)
								elevations.average(loc.getAltitude());
						}
						
						TrackStatistics stat = mCurrentTrack.getStat();
						// save track time
						stat.setEndTime(time);
						// Location times are milliseconds, so total time is in milliseconds too.
						stat.setTotalTime(time - stat.getStartTime());
	
						// save track distance
						stat.setDistance(stat.getDistance() + deltaDistance);
	
						// update track max speed
						if (stat.getMaxSpeed() < loc.getSpeed())
							stat.setMaxSpeed(loc.getSpeed());
												
						// process latitude and longitude
						stat.extendLongitude(loc.getLongitude());
						stat.extendLatitude(loc.getLatitude());
							
						// process elevation gain
						double   avg = elevations.getAverage();
						double eavg  = elevations.average(loc.getAltitude());
						
						// Change in smoothed altitude caused by this fix, e.g. an average of 100.0
						// before and 100.4 after adds 0.4 of gain; a drop to 99.8 adds nothing.
						double delta  = (eavg - avg);  
						
						if (delta > 0) {
							stat.addElevationGain(delta);
						}
						stat.extendElevation(loc.getAltitude());

						// process track grade 
						avg = distances.average(deltaDistance);
	
						// Skipped when the smoothed distance is 0 to avoid dividing by zero; e.g.
						// delta 0.4 over an average of 8 feeds 0.05 into the grade filter.
						if (avg != 0) {
							stat.extendGrade(grade.average(delta / avg));
						}
	
						// save position 
						TrackPoint p = new TrackPoint(loc);
						pts[0] = p;
						mCurrentTrack.storePoints(pts);

					}
					} finally {
						// Cleared after the point is stored or processing ends early, so the next
						// addNewLocation call can start a worker.
						isTrackInProcess.set(false);
					}
				}
			})).start();
		}
	}
	
	private static final ArrayList<Track> mTracks = new ArrayList<Track> ();
	
	/**
	 * Sum of the file sizes of listed tracks other than the live one; getTracksSize adds the live
	 * file's size separately.
	 */
	private static long finishedTracksSize = 0;
	
	/**
	 * Returns the shared list itself; refreshTracksList and sortTrackList change it while holding
	 * its monitor.
	 */
	public static ArrayList<Track> getTracks () {
		return mTracks;
	}
	
	public static long getTracksSize () {
		synchronized (mtx) {
			// E.g. finished files of 10 KB and 30 KB plus a live file of 5 KB give 45 KB.
			return mCurrentTrack != null ? finishedTracksSize + mCurrentTrack.getFileSize() : finishedTracksSize; 
		}
	}

	public static void refreshTracksList (Context context) {
		// Reset before the directory check, so a missing directory leaves the size at 0 but the
		// old list in place.
		finishedTracksSize = 0;
		File tf = FileStorage.getTracksDir(context);
		if (tf == null) {
			return;
		}
		String [] myFiles = tf.list(new FilenameFilter() {
				@Override
				public boolean accept(File directory, String filename) {
			        return filename.endsWith(".utrack");
				}
			});
		synchronized (mTracks) {
			mTracks.clear();
			if (myFiles != null) {
				for (int i = 0; i < myFiles.length; i++) {
					Track t = new Track ("valnozo/tracks/", myFiles[i], context, false);
					
					if (t.loadOK) {
						// The live object stands in for its own file and is left out of
						// finishedTracksSize, so its size is not counted twice.
						if (mCurrentTrack != null && t.getFilePath().contentEquals(mCurrentTrack.getFilePath())) {
							mTracks.add(mCurrentTrack);
						} else {
							mTracks.add(t);
							finishedTracksSize += t.getFileSize();
						}
					} else {
						// Files that fail to load are left out of the list and reported by a toast
						// and a log line.
						Resources r = context.getResources();
						String format = r.getString(R.string.tracks_load_fail);
						String text = String.format(format, myFiles[i]);
						Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
						Log.e(TAG, text);
					}
				}
			}
		}
		
		sortTrackList ();
	}
	
	protected static void sortTrackList () {
		synchronized (mTracks) {
			switch (currentSort) {
			case SORT_DATE_DESCEND:
				Collections.sort(mTracks, new Comparator<Track>(){
					@Override
					public int compare(Track t1, Track t2) {
						long a = t1.getStat ().getStartTime();
						long b = t2.getStat ().getStartTime();
						
						// Explicit comparisons rather than subtraction avoid overflow when
						// reducing long times to an int.
						return a > b ? -1 : (a < b ? 1 : 0);
					}
				});
				break;

			case SORT_DATE_ASCEND:
			default:
				Collections.sort(mTracks, new Comparator<Track>(){
					@Override
					public int compare(Track t1, Track t2) {
						long a = t1.getStat ().getStartTime();
						long b = t2.getStat ().getStartTime();						
						return a < b ? -1 : (a > b ? 1 : 0);
					}
				});
				break;
			}
		}
	}
	
	public static void deleteMarked (Context context) {
		int n = 0;
		
		// n counts the files whose deletion was attempted; the list is rescanned only when n is
		// nonzero.
		for (Track track : mTracks) {
			if (track.deleted && !track.isRecording()) {
				File f = new File (track.getFilePath());
				f.delete();
				n ++;
			}
		}
		if (n != 0) refreshTracksList(context);
	}
}
