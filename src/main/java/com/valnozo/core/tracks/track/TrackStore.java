/*
 * Keeps a process-wide list of recorded tracks in static state, loaded from ".utrack" files in the
 * tracks directory. Each track carries delete and export flags, and the store also holds one
 * selected index and a running total of file sizes. recordPoint appends location fixes to a
 * recording track on a background thread, creating the track and writing its header on the first
 * fix; stopRecording drops it. reload rebuilds the list from disk, keeps the live recording track
 * object in place of its reloaded copy, sorts by start time and notifies listeners on the
 * singleton. Delete, save and share act only on flagged tracks that are not recording.
 */
package com.valnozo.core.tracks.track;

import com.valnozo.core.R;
import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valnozo.core.PermissionsChecker;
import com.valnozo.core.content.ListDataProvider;
import com.valnozo.core.tracks.ConfigurableTrackExporter;
import com.valnozo.core.tracks.PlainTrackExporter;
import com.valnozo.core.widget.ListenerList;
import com.valnozo.lib.DoubleFilter;
import com.valnozo.lib.ColorUtils;
import com.valnozo.lib.track.Track;
import com.valnozo.lib.track.TrackWriter;
import com.valnozo.lib.track.TrackPoint;
import com.valnozo.util.storage.FileStorage;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class TrackStore implements ListDataProvider {

	/**
	 * Callback fired through notifyListeners at the end of a successful reload.
	 */
	public static interface TracksChangeListener {
		void onChanged();
	};

	/**
	 * Set by the recording thread when a SecurityException is thrown while creating a track or
	 * storing a point; this class never clears it.
	 */
	public static boolean securityExceptionDetected = false;
	
	static {
		new DoubleFilter(25);
		new DoubleFilter(25);
		new DoubleFilter(5);
	}
	
	/**
	 * A value of 1 sorts the newest start time first; any other value sorts the oldest first.
	 */
	protected static int sortMode = 1;
	
	/**
	 * Name for the next recording track. It changes only after a header is written successfully or
	 * on stopRecording, so each new recording gets a fresh name.
	 */
	private static String defaultFilename;
	
	/**
	 * Lets recordPoint keep at most one writer thread running; a fix that arrives while this is
	 * true is dropped, not queued.
	 */
	private static final AtomicBoolean writing = new AtomicBoolean(false);
	/**
	 * One-element array reused for every storePoints call; it is only touched while holding lock.
	 */
	private static final TrackPoint [] pointsBuffer = new TrackPoint[1];
	/**
	 * Guards recordingTrack, point storage and the defaultFilename updates; the tracks list is
	 * guarded by its own monitor instead.
	 */
	private final static Object lock = new Object();
	/**
	 * Volatile because reload and other readers check it without holding lock.
	 */
	private static volatile Track recordingTrack;
	private static final ArrayList<Track> tracks = new ArrayList<Track>();
	/**
	 * Sum of the file sizes of loaded tracks, excluding the recording track, whose growing size
	 * getTotalSize adds on each call.
	 */
	private static long totalSize = 0;
	/**
	 * -1 means no selection; reload resets it because positions change after a re-sort.
	 */
	private static int selectedIndex = -1;
	
	private ListenerList<TracksChangeListener> listeners = new ListenerList<TracksChangeListener>();
	
	
	/**
	 * Created eagerly; its constructor also seeds defaultFilename.
	 */
	private static final TrackStore INSTANCE = new TrackStore();
	
	private static boolean enabled = false;
	
	private TrackStore(){
		defaultFilename = Track.getDefFilename();
	}

	public static int countExporting() {
		int count = 0;
		synchronized (tracks) {
			Iterator<Track> iter = tracks.iterator();
			while (iter.hasNext()) {
				Track track = iter.next();
				if (track.exporting)count ++;
			}
		}
		return count;
	}

	public static int getSelectedIndex() {
		return selectedIndex;
	}

	/**
	 * The index must not be negative; an index at or past the list size yields null.
	 */
	public static Track getTrack(int index) {
		synchronized (tracks) {
			return tracks.size() > index ? tracks.get(index) : null;
		}
	}
	
	public static long getTotalSize(){
		// Checking and reading recordingTrack under lock keeps stopRecording from nulling it
		// between the two steps.
		synchronized (lock) {
			return null != recordingTrack ? totalSize + recordingTrack.getFileSize() : totalSize;
		}
	}

	public static int getTrackCount() {
		return tracks.size();
	}

	public static boolean isEnabled() {
		return enabled;
	}

	/**
	 * Marks every non-recording track deleted and clears every export flag. Returns true only if
	 * no track is recording; for example, with one of three tracks recording, two are marked and
	 * false is returned. deleteMarked removes the files later.
	 */
	public static boolean deleteNotRecording() {
		boolean allIsNOTrecord = true;
		synchronized (tracks) {
			Iterator<Track> iter = tracks.iterator();
			while (iter.hasNext()) {
				Track track = iter.next();
				track.exporting = false;
				if (!track.isRecording()){
					track.deleted = true;
				}
				else {
					allIsNOTrecord = false;
				}
			}
		}
		return allIsNOTrecord;
	}

	/**
	 * Flags every track, including the recording one, for export and clears delete flags; the save
	 * and share methods skip the recording track.
	 */
	public static void markAllForExport() {
		synchronized (tracks) {
			Iterator<Track> iter = tracks.iterator();
			while (iter.hasNext()) {
				Track track = iter.next();
				track.exporting = true;
				track.deleted = false;
			}
		}
	}

	public static void reload(Context context) {
		totalSize = 0;
		// Calls flashTrack on the recording track before the directory is listed, so its file is
		// brought up to date first.
		if (null != recordingTrack) recordingTrack.flashTrack();
		File dir = FileStorage.getTracksDir(context);
		// With no tracks directory, the method returns early: the list is kept, totalSize stays
		// zero and no listener is notified.
		if (null == dir) {return;}
		
		String[] fileNames = dir.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				if (filename.endsWith(".utrack"))
					return true;
				return false;
			}
		});
		
		synchronized (tracks) {
			tracks.clear();
			
			// remember filename of recording track
			String recTrackFilename = "";
			if (null != recordingTrack) recTrackFilename = recordingTrack.getFileNameOnly();
	
			if (fileNames != null) {
				for(int i = 0; i < fileNames.length; i++)
				{
					// Every matching file is loaded fresh; a file whose load fails is skipped with
					// a toast and a log entry.
					Track track = new Track("valnozo/tracks/", fileNames[i], context, false);
					if(track.loadOK){
						String trackFilenameOnly = track.getFileNameOnly();
						// When a loaded file has the recording track's name, the live
						// recordingTrack object is stored instead of the copy, so flags and
						// selection apply to the instance receiving points. Its size is left out
						// of totalSize because getTotalSize adds it separately.
						if ( null != recordingTrack &&
							 null != trackFilenameOnly &&
							 null != recTrackFilename &&
							 trackFilenameOnly.contentEquals(recTrackFilename)) {
							tracks.add(recordingTrack);
						}
						else {
							tracks.add(track);
							totalSize += track.getFileSize();
						}
					}
					else {
						String fmt = context.getResources().getString(R.string.tracks_load_fail);
						String txt = String.format(fmt, fileNames[i]);
						Toast.makeText(context, txt, Toast.LENGTH_SHORT).show();
						Log.e("TrackStore", txt);
					}
				}
			}
			selectedIndex = -1;
		}
		// sortTracks takes the tracks monitor again on its own; the order set here is what
		// getTrack indices refer to.
		sortTracks();
		
		// notify about data changes
		TrackStore.getInstance().notifyListeners();
	}

	/**
	 * After this, the next recordPoint starts a new track under the freshly generated name.
	 */
	public static void stopRecording() {
		synchronized (lock) {
			if (null != recordingTrack) recordingTrack.flashTrack();
			recordingTrack = null;
			defaultFilename = Track.getDefFilename();
		}
	}

	/**
	 * An index past the list size is ignored silently.
	 */
	public static void setDeleted(int index, boolean deleted) {
		synchronized (tracks) {
			if (tracks.size() > index) {
				Track track = tracks.get(index);
				track.deleted = deleted;
			}
		}
	}

	public static void setExporting(int index, boolean exporting) {
		synchronized (tracks) {
			if (tracks.size() > index) {
				Track track = tracks.get(index);
				track.exporting = exporting;
			}
		}
	}

	/**
	 * Clears the old track's selected flag, then sets the new one. A negative or out-of-range
	 * value leaves nothing selected; with two tracks, select(2) ends with selectedIndex -1.
	 */
	public static void select(int selected) {
		synchronized (tracks) {
			if (selectedIndex >= 0 && tracks.size() > selectedIndex) tracks.get(selectedIndex).setSelected(false);
			selectedIndex = -1;
			if (selected >= 0 && tracks.size() > selected) {
				selectedIndex = selected;
				tracks.get(selectedIndex).setSelected(true);
			}
		}
	}

	protected static void sortTracks() {
		synchronized (tracks) {
			if (sortMode == 1) {
				// Explicit comparisons avoid subtracting long times. With starts of 100 and 200 in
				// mode 1, the 200 track comes first.
				Collections.sort(tracks, new Comparator<Track>() {
					public int compare(Track t1, Track t2) {
						long start1 = t1.getStat().getStartTime();
						long start2 = t2.getStat().getStartTime();
						if (start1 > start2) return -1;
						if (start1 < start2) return 1;
						return 0;
					}
				});
			} else {
				Collections.sort(tracks, new Comparator<Track>() {
					public int compare(Track t1, Track t2) {
						long start1 = t1.getStat().getStartTime();
						long start2 = t2.getStat().getStartTime();
						if (start1 < start2) return -1;
						if (start1 > start2) return 1;
						return 0;
					}
				});
			}
		}
	}

	/**
	 * Returns at once; the write runs on a new thread. The fix is dropped if recording is disabled
	 * or an earlier write is still in progress.
	 */
	public static void recordPoint(final Context context, final Location location, double assumedPressure) {
		if (!enabled) return;
		
		// skip if a write is already in progress
		if (writing.getAndSet(true) == false) {
			// start separate thread to save track data
			new Thread(new Runnable(){
				public void run(){
					// The fix time becomes the start time if this point opens a new track.
					long trackTime = location.getTime();
					synchronized (lock) {
						try {
							if (recordingTrack == null) {
								
								Track track = new Track();
								
								track.setName(defaultFilename);
								track.setDescription("no actual description");
								track.getStat().setStartTime(trackTime);
								// Only a written header makes the track current and advances
								// defaultFilename. On failure recordingTrack stays null, this
								// point is lost, and the next fix tries the same name again.
								if (track.writeFileHeader("valnozo/tracks/", defaultFilename, context)) {
									track.setRecording(true);
									recordingTrack = track;
									// take next default name
									defaultFilename = Track.getDefFilename();
								}
							}
							
							if (recordingTrack != null) {
								pointsBuffer[0] = new TrackPoint(location);
								recordingTrack.storePoints(pointsBuffer);
							}
						} catch (SecurityException e) {
							securityExceptionDetected = true;
							Log.e("TrackStore", "=========> securityExceptionDetected <==========");
						}
						finally {
							// Runs even when an exception other than SecurityException leaves the
							// thread, so recording is never blocked for good.
							writing.set(false);
						}
					}
				}
			}).start();
		}
	}

	public static void clearFlags() {
		synchronized (tracks) {
			Iterator<Track> iter = tracks.iterator();
			while (iter.hasNext()) {
				Track track = iter.next();
				track.exporting = false;
				track.deleted = false;
			}
		}
	}

	/**
	 * Deselects first because reload rebuilds and re-sorts the list. checked counts deletion
	 * attempts, whatever delete returns, and a reload follows only if at least one file was
	 * attempted.
	 */
	public static void deleteMarked(Activity activity) {
		TrackStore.select(-1);
		int checked = 0;
		try {
			synchronized (tracks) {
				Iterator<Track> iter = tracks.iterator();
				while (iter.hasNext()) {
					Track track = iter.next();
					if (track.deleted && !track.isRecording()) {
						File fl = new File(track.getFilePath());
						fl.delete();
						checked ++;
					}
				}
			}
		} catch (SecurityException e) {
			// no permission to delete; keep what was deleted so far
		}
		if (checked != 0) {
			TrackStore.reload(activity);
		}
	}

	public static void setEnabled(boolean val) {
		enabled = val;
	}
	
	/**
	 * Sets the flag whether or not permission is granted; when enabling without write-storage
	 * permission, the rationale is shown as well.
	 */
	public static void setEnabledWithPermission(boolean val, Activity context) {
		enabled = val;
		
		if (val && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			PermissionsChecker.showWriteStorageRationale(context);
		}
	}

	/**
	 * Saves each flagged, non-recording track with its own ConfigurableTrackExporter and clears
	 * its export flag; a recording track keeps its flag.
	 */
	public static void saveSelectedAs(Activity activity, boolean zip, boolean singleFile, boolean rotate) {
		synchronized (tracks) {
			Iterator<Track> iter = tracks.iterator();
			while (iter.hasNext()) {
				Track track = iter.next();
				if (track.exporting && !track.isRecording()) {
					track.exporting = false;
					ConfigurableTrackExporter exporter = new ConfigurableTrackExporter(activity, zip, singleFile, rotate);
					track.saveAs(exporter, activity);
				}
			}
		}
	}

	public static void shareAs(Activity activity, boolean zip, boolean singleFile, boolean rotate) {
		if (!ColorUtils.hasPermissions(activity, ColorUtils.STORAGE_PERMISSIONS)) return;
		shareTracks(activity, new ConfigurableTrackExporter(activity, zip, singleFile, rotate));
	}

	/**
	 * Same pass as saveSelectedAs, but each track is written with a PlainTrackExporter.
	 */
	public static void saveSelectedPlain(Activity activity, boolean zip, boolean singleFile, boolean rotate) {
		synchronized (tracks) {
			Iterator<Track> iter = tracks.iterator();
			while (iter.hasNext()) {
				Track track = iter.next();
				if (track.exporting && !track.isRecording()) {
					track.exporting = false;
					PlainTrackExporter exporter = new PlainTrackExporter(activity);
					track.saveAs(exporter, activity);
				}
			}
		}
	}

	public static void sharePlain(Activity activity, boolean zip, boolean singleFile, boolean rotate) {
		if (!ColorUtils.hasPermissions(activity, ColorUtils.STORAGE_PERMISSIONS)) return;
		shareTracks(activity, new PlainTrackExporter(activity));
	}


	/**
	 * Writes flagged, non-recording tracks into a tmp folder under external storage, named after
	 * the exporter's folder. Each file is turned into a content URI through the package's
	 * ".fileprovider" authority, and all files go to one chooser.
	 */
	private static void shareTracks(Activity activity, TrackWriter exporter) {
		if (!ColorUtils.hasPermissions(activity, ColorUtils.STORAGE_PERMISSIONS)) return;
		
		String tmpDir = "valnozo/tracks/" + exporter.getFolderName() + "/tmp";
		new File(Environment.getExternalStorageDirectory(), tmpDir).mkdirs();
		
		ArrayList<Uri> uris = new ArrayList<Uri>();
		
		synchronized (tracks) {
			Iterator<Track> iter = tracks.iterator();
			while (iter.hasNext()) {
				Track track = iter.next();
				if (track.exporting && !track.isRecording()) {
					track.exporting = false;
					// A null name means the temporary save failed; that track is left out but its
					// export flag is already cleared.
					String outpuFilename = track.saveAsTmp(exporter, activity, tmpDir);
					if (outpuFilename != null){
						uris.add(FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider",
								new File(Environment.getExternalStorageDirectory(), outpuFilename)));
					}
	            }
			}
		}
		if (uris.size() > 0) {
			Intent intent;
			
			// One file uses ACTION_SEND with a single stream; several use ACTION_SEND_MULTIPLE;
			// with none, no intent is sent.
			if (uris.size() > 1) {
				intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			}
			else {
				intent = new Intent(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
			}
	        intent.setType("plain/text");
	        intent.putExtra(Intent.EXTRA_SUBJECT, "Tracks export");
	        intent.putExtra(Intent.EXTRA_TEXT, "See attached files.");
	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.sending_chooser_header)));
		}
	}


	/**
	 * Each call registers a new receiver that triggers reload when the local TRACKS_LIST_CHANGED
	 * broadcast arrives.
	 */
	public void registerReceiver(Context context) {
		// Register to receive messages.
		// We are interested in ListChanged event.
		TracksListReceiver receiver = new TracksListReceiver();
		IntentFilter filter = new IntentFilter("com.valnozo.speedometer.TRACKS_LIST_CHANGED");
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
	}

	/**
	 *	Broadcast receiver notified about tracks list changes.
	 */
	private class TracksListReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// reload the list
			TrackStore.getInstance().refresh(context);
		}
	}

	private void notifyListeners() {
		listeners.fireEvent(new ListenerList.FireHandler<TracksChangeListener>() {
			@Override
			public void fireEvent(TracksChangeListener listener) {
				listener.onChanged();
			}
		});
	}

	public static TrackStore getInstance() {
		return INSTANCE;
	}

	public static String getDefaultFilename() {
		return defaultFilename;
	}

	/**
	 * Includes the recording track's name if it is flagged, unlike the export methods, which skip
	 * it.
	 */
	public static List<String> getExportingNames() {
		ArrayList<String> exportTracks = new ArrayList<>();
		synchronized (tracks) {
			Iterator<Track> iter = tracks.iterator();
			while (iter.hasNext()) {
				Track track = iter.next();
				if (track.exporting)
					exportTracks.add(track.getName());
			}
		}
		return exportTracks;
	}

	@Override
	public long getDataSize() {
		return getTotalSize();
	}

	@Override
	public int getItemCount() {
		return getTrackCount();
	}

	@Override
	public int getSelection() {
		return getSelectedIndex();
	}

	@Override
	public void setItemFlag(int index, int updatePart, boolean val) {
		// updatePart 0 sets the delete flag and 1 sets the export flag; other values do nothing.
		switch (updatePart) {
		case 0: setDeleted(index, val); break;
		case 1: setExporting(index, val); break;
		}
	}

	/**
	 * Returns the previous selection; switching from 3 to 1 returns 3.
	 */
	@Override
	public int setSelection(int i) {
		int selection = getSelectedIndex();
		select(i);
		return selection;
	}

	@Override
	public void refresh(Context context) {
		reload(context);
	}
	
}
