/*
 * Collects location fixes into a static Track shared by all instances and runs a main-thread
 * Handler loop that periodically queues a file task. That task opens a file on external storage,
 * seeks to its end and walks the points added since its last run. start() picks a time-based file
 * name, starts the loop and writes the header, and stopRecording() ends the loop. The context,
 * storage path, file name, track, iterator and index are static, so every instance works on the
 * same recording.
 */
package com.valnozo.core.service;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.os.Environment;
import android.os.Handler;
import android.widget.Toast;

import com.valnozo.core.R;
import com.valnozo.lib.track.Track;
import com.valnozo.lib.track.TrackPoint;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicBoolean;

public class TrackRecorder {

	private static final String defStoragePath = "/tracks";
	
	private static final String TAG = "TrackRecorder";
	
	private static Context mContext = null;
	private static String mStoragePath = "";	
	private static String mCurrentFilename = ""; 
	private static Track mTrack = new Track();
	
	private static ListIterator<TrackPoint> mTrackIter = null;
	private static long mLastPointIndx = 0;

	private Handler mHandler = new Handler();
	private int refreshPeriod = 500;
	/**
	 * With a 500 ms refresh this is 2, the number of ticks per second.
	 */
	private int timeUpdateCount = (1000 / refreshPeriod);
	private int timeUpdateCounter = 0;
	
	private long lastUpdateTimeSec = 0;
	private long taskPeriodSec = 5;
	private static boolean serviceRunning = false;
	
	private Runnable synchroTask = new Runnable() {
	    public void run() {

	    	long time = System.currentTimeMillis() / 1000;
	    	// Times are whole seconds and the test is strict, so with a period of 5 and a last
	    	// update at 100 the task next fires at 106.
	    	if(time > lastUpdateTimeSec + taskPeriodSec) {
	    		lastUpdateTimeSec = time;
	    		write2FileTask();
	    	}
	    	
	    	// Reposting only while the flag is set lets stopRecording end the loop even if a copy
	    	// is already queued.
	    	if(serviceRunning) {
	    		mHandler.postDelayed(this, refreshPeriod);
	    	}
	    }
	};
	
	/**
	 * Set while a write is queued or running so that ticks cannot stack writes. It is also the
	 * lock the write task holds.
	 */
	private AtomicBoolean writingRuns = new AtomicBoolean(false);
	private Handler mWriteHandler = new Handler();
	
	private Runnable doWritingTask = new Runnable() {
	    public void run() {

	    	synchronized(writingRuns) {	    	
	    		// The size is read once, so points added during this pass are picked up by the
	    		// next one.
	    		long n = mTrack.size();
	    		RandomAccessFile file = openTrackPointFile4Append();

	    		if(file != null) {
	    			try {
						long nLen = file.length();
						// Seeking to the end makes anything written here land after the header and
						// earlier points.
						file.seek(nLen);
					} catch (IOException e) {
						e.printStackTrace();
					}
	    		}
	    		
	    		mTrackIter = mTrack.listIterator((int) mLastPointIndx);
	    		for(long i = mLastPointIndx; i < n; i++) {
	    			TrackPoint point = mTrackIter.next();
	    		}
	    		// The next pass starts where this one ended: an index of 3 and a track of 7 visits
	    		// points 3 to 6.
	    		mLastPointIndx = n;
	    		
	    		if(file != null) {
	    			try {
	    				file.close();
	    			} catch (IOException e) {
	    				e.printStackTrace();
	    			}
	    		}
	    		
	    		mWriteHandler.removeCallbacks(this);
	    		// The flag is cleared last, after the task has finished, which lets write2FileTask
	    		// queue the next pass.
	    		writingRuns.set(false);
	    	}
	    }
	};
	
	public void stopRecording() {

		serviceRunning = false;
		mHandler.removeCallbacks(synchroTask);
		flush();
	}

	public void start() {
		// The name is set before the loop starts and before the header is written, so both use the
		// same file.
		mCurrentFilename = getDefFileName();

		serviceRunning = true;
		mHandler.postDelayed(synchroTask, refreshPeriod);

		mTrack.writeFileHeader(null, mCurrentFilename, mContext);
	}
	
	public void newTrack() {
		
	}
	
	public void addLocation(Location loc) {
		// The fix is copied so the caller can change or reuse its Location afterwards.
		final Location l = new Location(loc);
		Thread t = new Thread() {
			public void run() {
				synchronized (mTrack) { 
					mTrack.add(new TrackPoint(l));
				}

				if(mTrackIter == null) {
					mTrackIter = mTrack.listIterator();
				}
				super.run();
			}
		};
		t.run();
	}

	public void setStoragePath(String path) {
		
	}
	
	public String getDefaultStoragePath() {
		return mStoragePath;
	}
	
	public void flush() {
		
	}
	
	/**
	 * Each construction overwrites the static context and path, so the newest instance's values
	 * serve all instances.
	 */
	public TrackRecorder(Context ctx) {
		mContext = ctx;
		mStoragePath = defStoragePath;
	}
	
	private synchronized void write2FileTask() {
		// getAndSet returns the previous value, so a write is posted only when none is pending.
		if(!writingRuns.getAndSet(true)) {
			mWriteHandler.removeCallbacks(doWritingTask);
			mWriteHandler.postDelayed(doWritingTask, 0);			
		}
	}

	/**
	 * Returns null when external storage is not mounted or the file cannot be opened or created.
	 * Callers then skip the seek and the close.
	 */
	private static RandomAccessFile openTrackPointFile4Append() {
		
		Resources res = mContext.getResources();
		
		RandomAccessFile rf = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File sdCard = Environment.getExternalStorageDirectory();
			// With the default path this is the external storage root followed by /valnozo/tracks.
			File dir = new File (sdCard.getAbsolutePath() + "/valnozo" + mStoragePath );
				
			dir.mkdirs();
			File file = new File(dir, mCurrentFilename);
			
			try {
				rf = new RandomAccessFile(file, "rw");
			} catch (FileNotFoundException e) {
				// If opening fails, the file is created explicitly and opened again. A toast
				// reports a second failure.
				try {
					file.createNewFile();
					rf = new RandomAccessFile(file, "rw");
				} catch (IOException e1) {
					Toast.makeText(mContext, res.getString(R.string.file_create_error), Toast.LENGTH_SHORT).show();
					rf = null;
				}
			}
		}
		
		return rf;
	}
	
	public String getDefFileName()
	{	
		Calendar cal = Calendar.getInstance();
		StringBuilder sb = new StringBuilder();
		
		sb.append("track-");
		sb.append(cal.get(Calendar.YEAR)).append('-');
		// Calendar months start at zero, hence the +1. No field is zero-padded, so 9:07:03 ends
		// the name with -9-7-3.
		sb.append(cal.get(Calendar.MONTH) + 1).append('-');
		sb.append(cal.get(Calendar.DAY_OF_MONTH));
		sb.append('-');
		
		sb.append(cal.get(Calendar.HOUR_OF_DAY)).append('-');
		sb.append(cal.get(Calendar.MINUTE)).append('-');
		sb.append(cal.get(Calendar.SECOND));
		
		String res = sb.toString();
		
		return res;
	}
}
