/*
 * Moves tracks that pass a set of filters into a "trash" subfolder of the tracks directory, and
 * deletes trash files older than a given number of days. Each request runs onHandleIntent: it
 * parses CleanerSettings from the JSON "PARAMS" extra and first deletes aged trash files. It then
 * loads every readable .utrack track, filters the list with filterTracks, and moves each track
 * that passes with moveFile, which copies through copyFile and then deletes the source. A local
 * broadcast announces the changed track list at the end.
 */
package com.valnozo.core.tracks.track2.cleaner;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valnozo.lib.track.Track;
import com.valnozo.lib.track.TrackParams;
import com.valnozo.util.storage.FileStorage;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * This service does two things:
 * - moves the tracks that pass the filter from the source tracks folder to the target tracks folder;
 * - deletes old tracks from the target tracks folder.
 * The service gets filtering parameters from the JSON formatted "PARAMS" extra of the intent.
 */
public class Track2CleanerService extends IntentService {
    ArrayList<Track> tracks = null;

	public Track2CleanerService() {
		super("Track2CleanerService");
	}

	/**
	 * Creates missing parent folders and the destination file, then copies all bytes through
	 * FileChannel.transferFrom starting at offset 0; an existing destination is truncated and
	 * overwritten.
	 */
	static public void copyFile(File sourceFile, File destFile) throws IOException {
		FileChannel outChannel = null;
		FileChannel inChannel = null;
		try {
			if(!destFile.getParentFile().exists())
				destFile.getParentFile().mkdirs();
			if(!destFile.exists()) {
				destFile.createNewFile();
			}

			inChannel = new FileInputStream(sourceFile).getChannel();
			outChannel = new FileOutputStream(destFile).getChannel();
			outChannel.transferFrom(inChannel, 0, inChannel.size());
		}
		finally {
			// Closing here runs whether or not the copy threw, and any IOException still reaches
			// the caller.
			if (inChannel != null)
				inChannel.close();
			if (outChannel != null)
				outChannel.close();
		}
	}

	static public void moveFile(String source, String destDir) {
		try {
			File sFile = new File(source);
			File dFile = new File(destDir, sFile.getName());
			// The destination keeps the source file name, and the source is deleted only after
			// copyFile returns; any exception is printed and swallowed, leaving the source in
			// place.
			copyFile(sFile, dFile);
			sFile.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// cleaned-out tracks go to the "trash" folder among the tracks
	private File getTargetTracksFolder() {
		File tracksDir = FileStorage.getTracksDir(this);
		// The folder is not created here; copyFile makes it with mkdirs on the first move.
		return tracksDir != null ? new File(tracksDir, "trash") : null;
	}

	/**
	 * A track passes only if every enabled rule accepts it: keepDays of 0 or more needs at least
	 * that many whole days since start, and a positive minDistance or minDuration rejects tracks
	 * whose distance or total time exceeds it.
	 */
	static public List<Track> filterTracks(List<Track> tracks, CleanerSettings settings, long curtime) {
		ArrayList<Track> result = new ArrayList<Track>();
		for(Track track : tracks) {
			TrackParams param = track.getStat();
			boolean isOK = true;
			if(settings.keepDays >= 0) {
				// Whole days by integer division: a track started 3 days 20 hours before curtime
				// gives 3, which passes keepDays 3 but not keepDays 4.
				long trackDays = (curtime - param.getStartTime()) / (24*3600*1000);
				if(trackDays < settings.keepDays)
					isOK = false;
			}
			if(settings.minDistance > 0 && settings.minDistance < param.getDistance())
				isOK = false;
			if(settings.minDuration > 0 && settings.minDuration < param.getTotalTime())
				isOK = false;
			if(settings.matchName) {
				// only tracks whose name still equals the file name are taken
				String fName = track.getFileName();
				// "ride.utrack" becomes "ride"; the suffix is kept when it sits at index 0.
				if(fName.lastIndexOf(".utrack") > 0)
					fName = fName.substring(0, fName.lastIndexOf(".utrack"));
				if(!track.getName().contentEquals(fName))
					isOK = false;
			}
			if(isOK)
				result.add(track);
		}
		return result;
	}

    private ArrayList<Track> loadTracks() {
        ArrayList<Track> t2list = new ArrayList<Track>();
        File tFolder = FileStorage.getTracksDir(this);
        String pathName = "";
        if (tFolder != null){
            pathName = "valnozo/tracks/";
            // Only direct children of the tracks folder are listed, so files already in the trash
            // subfolder are not loaded again; tracks that fail to load are dropped.
            String[] fileList = tFolder.list(new FilenameFilter(){
                public boolean accept(File dir, String name) {
                    return name.endsWith(".utrack");
                }
            });
            if (fileList != null){
                for (String s: fileList){
					Track tt2 = new Track(pathName, s, this, false);
					if(tt2.loadOK)
                    	t2list.add(tt2);
                }
            }
        }
        return t2list;
    }

    // delete old track files
    public void deleteOldTracks(int deleteDays) {
        // Calculate cut off date (23:59:59, days ago)
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        // With deleteDays 2 the cutoff is 23:59:59 two days before today, with the current
        // milliseconds kept; 24L keeps the product in long arithmetic, and a negative value puts
        // the cutoff in the future.
        final long original = cal.getTimeInMillis() - deleteDays * 24L * 60 * 60 * 1000;

        File tFolder = getTargetTracksFolder();
        if (tFolder != null){
            File[] fileList = findOldTrackFiles(original, tFolder);
            // Delete files in list
            if (fileList != null && fileList.length > 0) {
                for (File f : fileList) {
                    f.delete();
                }
            }
        }
    }

    public File[] findOldTrackFiles(final long original, File tFolder) {
        return tFolder.listFiles(new FilenameFilter(){
            public boolean accept(File dir, String name) {
                if (name.endsWith(".utrack")) {
                    File file = new File(dir.getPath(), name);
                    if (file.isFile()) {
                        // Only regular .utrack files modified strictly before the cutoff are
                        // returned; listFiles gives null if the folder is missing or unreadable.
                        return file.lastModified() < original;
                    }
                }
                return false;
            }
        });
    }

	@Override
	protected void onHandleIntent(@Nullable Intent workIntent) {
        if(workIntent == null) {
            Log.i("Track2CleanerService", "no input intent");
            return;
        }
		final String params = workIntent.getStringExtra("PARAMS");
        // Gson returns null for a missing or empty extra, which ends the run below.
        CleanerSettings settings = new Gson().fromJson(params, CleanerSettings.class);
        if(settings == null) {
            Log.i("Track2CleanerService", "input parsing error: " + params);
            return;
        }

        // Purging runs before this run's moves, and because copyFile writes a new file, a moved
        // track's age in the trash counts from the move, not from its start time.
        deleteOldTracks(settings.deleteDays);

        tracks = loadTracks();
        List<Track> filteredTracks = filterTracks(tracks, settings, System.currentTimeMillis());

        File destFolder = getTargetTracksFolder();
        if(destFolder == null) {
            Log.i("Track2CleanerService", "tracks folder unavailable");
            return;
        }
        String destStr = destFolder.getAbsolutePath();
        for(Track track : filteredTracks) {
            moveFile(track.getFilePath(), destStr);
        }
        // Notify listeners that the track list has changed
        Intent sIntent = new Intent("com.valnozo.speedometer.TRACKS_LIST_CHANGED");
        LocalBroadcastManager.getInstance(this).sendBroadcast(sIntent);
	}
}
