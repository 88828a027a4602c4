/*
 * Holds a GPS track as an in-memory list of TrackPoint objects plus header fields and a TrackInfo
 * of statistics, and reads and writes it in a binary .utrack layout. That layout is a header of
 * version, start time, name, description, tag and marks padded to 1024 bytes, the statistics from
 * byte 1024, a 4-byte magic ending at byte 4096, then a long point count and the points. A track
 * opened from a file may load its points lazily: size() reports the stored count and the point
 * accessors call ensureLoaded to read them on first use. A recording track is started with
 * writeUtrackFile and then fed through appendPoints, which updates the statistics, keeps the
 * points in memory and batches them into pointBuffer for flushBuffer to append to the file while
 * rewriting the stats and count in place. The same data can also pass through a Parcel, go to
 * other formats through an ExportFormat, or be rewritten whole with saveAs and saveToDefault.
 */
package com.valnozo.track;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.widget.Toast;

import com.valnozo.util.MovingAverage;
import com.valnozo.util.storage.FileStorage;
import com.valnozo.util.storage.SizedFileInputStream;
import com.valnozo.util.compat.ProgressTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UTFDataFormatException;
import java.util.Calendar;
import java.util.LinkedList;

/**
 * Track is a list of track points which provides some additional information
 * such as name, description, tag and statistics.
 * There are two modes for Tracks: navigation and review
 * In navigation mode points are appended to a .utrack file as they arrive.
 * In review mode the source of track points is an existing .utrack file.
 *
 */
public class Track extends LinkedList<TrackPoint> implements Parcelable {
    /**
     * Rebuilds a Track from a Parcel; it reads fields in exactly the order writeToParcel writes
     * them, so the two must change together.
     */
    public static class TrackCreator implements Parcelable.Creator {
        @Override
        public Object createFromParcel(Parcel in) {
            return readTrack(in);
        }
        @Override
        public Object[] newArray(int size) {
            return newTrackArray(size);
        }

		/**
		 * The leading long is the version written by writeToParcel and is read only to move past
		 * it. The track comes from the no-argument constructor, so it gets a fresh timestamp
		 * fileName and no folder, and its points are added with the inherited LinkedList.add,
		 * without the statistics update that appendPoints does.
		 */
		public Track readTrack(Parcel in) {
			ClassLoader loader = getClass().getClassLoader();
			Track result = new Track();
			if (result != null) {
				// version
				in.readLong();
				
				result.startTime = in.readLong();
				result.name = in.readString();
				result.description = in.readString();
				result.tag = in.readString();

				result.startMark = in.readLong();
				result.endMark = in.readLong();
				
				result.stats = in.readParcelable(loader);
				result.pointCount = in.readLong();
				
				// pointCount is read before the loop, so the loop bound is the count that
				// writeToParcel recorded.
				for (int i = 0; i < result.pointCount; i++) {
					result.add((TrackPoint)in.readParcelable(loader));
				}
			}
			return result;
		}

		public Track[] newTrackArray(int size) {
			return new Track[size];
		}
    }
    
    /**
     * Source of the filler bytes written between header, stats and magic; after initPadding its
     * first three bytes are the magic characters, so each padded run written from offset 0 of this
     * array begins with them.
     */
    private static final byte[] padding = new byte[4096];
    /**
     * Written just before byte 4096, so that the long point count sits at offset 4096.
     */
    private static final byte[] magic   = {'#', 'T', 'P', 0};
    
	//-------------------------------------------------------------
	// Static data
    public static final TrackCreator CREATOR = new TrackCreator();

	//-------------------------------------------------------------
	// Context data
	protected Context context = null;
	
	//-------------------------------------------------------------
	// Shared data
	private long 		pointCount = 0L;
	private long 		startTime = -1L;
	private String 		name = "";
	private String 		description = "";
	private long 		startMark = -1L;
	private long 		endMark = -1L;
	private String 		tag = "";
	private TrackInfo   stats = new TrackInfo();
	
	public boolean 		readOnly = false;
	public boolean 		selected = false;

	//-------------------------------------------------------------
	// Internal use members
	
	protected boolean 	enabled = false;
	
	// size of the track file in bytes
	protected long 		distance = 0;
	
	private String filePath = "";
	
	protected boolean	active = false;
	    
    protected String folder = null;
    protected String fileName = null;
    
    // buffer for track writing
    protected final TrackPoint[] pointBuffer;
    /**
     * Number of pointBuffer entries not yet appended to the file; it returns to 0 after a flush
     * that completes or after saveToDefault writes the whole file.
     */
    protected int bufferCount;
    
	/**
	 * Track opened in navigation mode. 		
	 */
	public Track() {
		// No file is opened here: folder and context stay null and fileName is a timestamp without
		// extension, so writeUtrackFile has to set a location and context before flushBuffer can
		// write anything.
		pointBuffer = new TrackPoint[128];
		bufferCount = 0;
		initPadding();
		fileName = createTimestampName();
		loaded = true; 
	}
	
	/**
	 * Creates track in review mode from file <code>fileName</code> in external folder <code>folder</code>
	 * or, if folder is null, in internal storage.
	 * @param fileName
	 * @param createTrack true to read the track points into memory
	 */
	public Track(String folder, String fileName, Context context, boolean createTrack) {
		pointBuffer = new TrackPoint[128];
		bufferCount = 0;
		
		initPadding();
		
		this.folder = folder;
		this.fileName = fileName;
		this.context = context;
				
		SizedFileInputStream fis = null;
		// An external folder takes precedence; without a folder the internal store is used only
		// when a context is given, otherwise fis stays null, load reports failure and loaded is
		// false.
		if (this.folder != null) {
		    fis = FileStorage.openExternalInput(this.folder, this.fileName);
		} else {
		    if (this.context != null)
		        fis = FileStorage.openInternalInput(this.fileName, this.context);
		}

		// With createTrack false only header, stats and count are read, and size() then reports
		// the stored count until a point accessor triggers ensureLoaded.
		loaded = load(fis, createTrack, false);
		
		if (loaded) {
			filePath = fis.getPath();
		    distance = fis.getLength();
		}
		// A file with no stored name is named after the file without its .utrack suffix, e.g.
		// "ride.utrack" becomes "ride".
		if (name.length() == 0)
			name = this.fileName.substring(0, this.fileName.lastIndexOf(".utrack"));
	}

	public boolean isEnabled() {
		return enabled;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public long getDistance() {
		return distance;
	}
	
	public String getFilePath() {
		return filePath;
	}
	
	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
	
    /**
     * Cuts everything from the last dot, so "a.b.utrack" gives "a.b"; a name without a dot is
     * returned whole and a null fileName gives null.
     */
    public String getBaseName() {
        
        String baseName = fileName;
        if(fileName != null) {
            int pos = fileName.lastIndexOf('.');
            if(pos == -1)
                baseName = fileName;
            else
                baseName = fileName.substring(0,pos);
        }       
        return baseName;

    }
    
    /**
     * Runs on every construction but fills the shared array only while its first bytes differ from
     * the magic, so once the first call has copied the magic in, later calls leave it unchanged.
     */
    private static void initPadding() {
    	if ((magic[0] != padding[0]) &&
    		(magic[1] != padding[1]) &&
    		magic[2] != padding[2]) {
    		
    		for (int i = 0; i < 4096; i++)
    				padding[i] = 0;

    		padding[0] = magic[0];
    		padding[1] = magic[1];
    		padding[2] = magic[2];
    	}
    }
    
	/**
	 * Set once by each constructor: true for a new recording track, the result of load for a track
	 * read from a file.
	 */
	public final boolean loaded;
	/**
	 * Set when the file's first long exceeds 1000 or its header strings fail UTF decoding, and
	 * only when points are being read; the whole file is then parsed as a bare run of points.
	 */
	boolean legacyFormat = false;
	/**
	 * Reads the file <code>fis</code>.
	 * @param fis File with track data
	 * @param createTrack true to read the track points into memory
	 * @param skipHeader true to leave name, description, tag and marks unread
	 * @return true is reading succeed and false if file not found or error while reading
	 */
	protected boolean load(FileInputStream fis, boolean createTrack, boolean skipHeader) {
	    
		if (fis == null) return false;	
	    
		BufferedInputStream bfst = new BufferedInputStream(fis);
		try {
			// The mark set next lets each reset return to byte 0, so the header, the stats at 1024
			// and the count at 4096 are each reached by skipping from the file start.
			DataInputStream stream = new DataInputStream(bfst);
			
			// read one long to learn about the version of file format
			stream.mark(4096);
			long version = stream.readLong();
			// version > 1000 - this old Track file format
			if (version > 1000 && createTrack)
				legacyFormat = true;

			// With skipHeader true, as ensureLoaded passes, the name, description, tag and marks
			// already in memory are kept.
			if (!skipHeader) {
				try {
					startTime = stream.readLong();
					name =  stream.readUTF();
					description = stream.readUTF();
					tag = stream.readUTF();
					startMark = stream.readLong();
					endMark = stream.readLong();
					// Undoes the single-space form in which writeTrack stores empty strings.
					if (name.contentEquals(" "))
						name = "";
					if (description.contentEquals(" "))
						description = "";
					if (tag.contentEquals(" "))
						tag = "";
				} catch (UTFDataFormatException e) {
					// Header bytes that are not valid modified UTF-8 mean the file does not start
					// with this header; the strings are cleared and, when points are wanted,
					// legacy reading is chosen.
					name = "";
					description = "";
					tag = "";
					if (createTrack)
						legacyFormat = true;
				}
			}
			
			stream.reset();
			if (legacyFormat) {
				return readPoints(stream);
			}

			// skip padding, read stats
			stream.skipBytes(1024);
			// Stats are always read from byte 1024, whatever length the header had.
			stats.readFrom(stream);
			
			stream.reset();
			// Byte 4096 holds the point count; points follow from byte 4104.
			stream.skipBytes(4096);
			
			pointCount = stream.readLong();
			
			if (createTrack) {
				// A file shorter than its count ends the loop with an EOFException, and pointCount
				// is cut to the points actually read, e.g. a stored count of 50 with 48 complete
				// points leaves 48 while load still returns true.
				for (int i = 0; i < pointCount; i++) {
					try {
						super.add(new TrackPoint(stream));
					} catch (EOFException eof) {
						pointCount = i;
						Log.e("Track", "Loading error:"+eof.getMessage());
						break;
					}						
				}
			}
			
			stream.close();
		
		} catch (IOException e) {
			// Any other read error is shown as a toast and logged and returns false; points added
			// before the error stay in the list.
			String message = String.format("Track \"%s\" loading failed. Please check track files accessibility on SD storage.",
											fileName);
        	Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            Log.e("Track", message);
			return false;
		}
		return true;
	}
	
	/**
	 * Legacy files have no header: points are read from byte 0, at most 20000 of them, and an end
	 * of file at point i sets pointCount to i.
	 */
	private boolean readPoints(DataInputStream stream) {
		try {
			stream.reset();
			for (int i = 0; i < 20000; i++) {
				try {
					super.add(new TrackPoint(stream));
				} catch (EOFException eof) {
					pointCount = i;
			        Log.e("Track", "Loading error:"+eof.getMessage());
					break;
				}						
			}
			stream.close();
		} catch (IOException e) {
			// An I/O error other than end of file zeroes pointCount but keeps the points already
			// added.
			pointCount = 0;
	        Log.e("Track", "Loading error:"+e.getMessage());
			return false;
		}
		return true;
	}

    /**
     * Reloads points only when the in-memory list disagrees with pointCount, reopening the file by
     * the same folder-or-internal rule as the file constructor and skipping the header so
     * in-memory name, description and tag survive. When the counts match, including a count of 0,
     * it returns true without reading.
     */
    protected boolean ensureLoaded() {
		if (pointCount != super.size()) {
		    SizedFileInputStream fis = null;
		    if (this.folder != null) {
		    	fis = FileStorage.openExternalInput(this.folder, this.fileName);
		    } else {
		        if (this.context != null)
		            fis = FileStorage.openInternalInput(this.fileName, this.context);
		    }
	        return load(fis, true, true);
		}
		return true;
    }
	
	/**
	 * Fields go out in the order TrackCreator.readTrack reads them. Lazily held points are loaded
	 * first so the count written equals the number of points that follow, and pointCount is
	 * updated to that size.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// write version
		dest.writeLong(1);
		
		dest.writeLong(startTime);
		dest.writeString(name);
		dest.writeString(description);
		dest.writeString(tag);

		dest.writeLong(startMark);
		dest.writeLong(endMark);
		
		dest.writeParcelable(stats, 0);
		
		if (super.size() == 0)
			ensureLoaded();
		pointCount = super.size();
		dest.writeLong(pointCount);
				
		for (int i = 0; i < pointCount; i++) {
			dest.writeParcelable(this.getPoint(i), 0);
		}
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) { this.description = description; }

	public String getTag() {
		return tag;
	}

	public TrackInfo getStats() {
		return stats;
	}
	
	/**
	 * The source's points are loaded before copying; addAll adds the same TrackPoint references
	 * and stats is assigned by reference, so both tracks share those objects afterwards. startMark
	 * and endMark are not copied.
	 */
	public void copyFrom(Track src) {
		clear();
		startTime = src.startTime;
		name = src.name;
		description = src.description;
		tag = src.tag;
		stats = src.stats;
		src.ensureLoaded();
		super.addAll(src);
		pointCount = super.size();
	}
	
	/**
	 * Loads any lazy points, makes folder and fileName the track's new location and rewrites the
	 * whole file there. fileName is used as given, with no .utrack added, and internal saves go to
	 * the "tracks" subfolder. If no stream opens, nothing is written and no error is reported.
	 */
	public void saveAs(String folder, String fileName, Context context) {
		if (super.size() == 0)
			ensureLoaded();
		// find file by its parts path/track.utrack
	    this.folder = folder;
		this.fileName = fileName;
		
		FileOutputStream fst = null;
		if (this.folder != null) {
		    fst = FileStorage.openExternalOutput(this.folder, this.fileName, false);
	    } else {
	        if (context != null)
	            fst = FileStorage.openInternalOutput("tracks", this.fileName, context);
	    }
		
		if (fst != null) {
		    writeTrack(fst);
		}
	}
	
	/**
	 * Rewrites the whole file at the current location, adding .utrack when fileName lacks it,
	 * which gives the same name that writeUtrackFile and flushBuffer use for a recording.
	 */
	public void saveToDefault(Context context) {
	    ensureLoaded();
	    String saveName = fileName.endsWith(".utrack") ? fileName : fileName + ".utrack";

	    FileOutputStream fst = null;
	    if (this.folder != null) {
	        fst = FileStorage.openExternalOutput(this.folder, saveName, false);
		} else {
		    if (context != null)
		        fst = FileStorage.openInternalOutput("tracks", saveName, context);
		}

		if (fst != null) {
		    writeTrack(fst);
		    // the points still buffered for a recording are in the file now
		    bufferCount = 0;
		}
	}
	
	/**
	 * Writes the track on the calling thread through the exporter's fixed call sequence: begin,
	 * header, metadata, track, segment and points start, each point, then the matching ends and
	 * footer. Each exported point is marked saved.
	 */
	public String exportTo(ExportFormat exporter, Context context, String path) {
		// returns the path of the exported file or null if export failed
		String result = null;
		
		new ExportTask(this, exporter, context);
		try {
			
			ensureLoaded();
			
			TrackPoint p;
			// The output name replaces the text after the last dot with the exporter's extension,
			// e.g. an extension "gpx" turns "ride.utrack" into "ride.gpx"; a name without a dot
			// gets the extension appended.
			int len = fileName.lastIndexOf('.');
			String trackName;
			if (len == -1)
				trackName = fileName + "." + exporter.getExtension(); 
			else
				trackName = fileName.substring(0, len + 1) + exporter.getExtension();
			
			// A null path, a stream that cannot be opened or any exception leaves result null,
			// which is how callers learn that the export failed.
			if (path != null) {
				FileOutputStream fst = FileStorage.openExternalOutput(path, trackName, false);
				
				if (fst != null) {
					exporter.begin(this, fst);
					exporter.writeHeader();
					exporter.writeMetadata();
					exporter.writeTrackStart();
					exporter.writeSegmentStart(null);
					exporter.writePointsStart();
					
					int pc = super.size();
					for (int i = 0; i < pc; i++) {
						p = getPoint(i);
						exporter.writePoint(p);
						p.saved = true;
					}
					exporter.writePointsEnd();
					exporter.writeSegmentEnd(null);
					exporter.writeTrackEnd();
					exporter.writeFooter();
					
					result = path + "/" + trackName;
				}
			}
		} catch (Exception e) {
			Log.e("tag", "error", e);
		}
		return result;
	}

	/**
	 * Runs the export on a ProgressTask with a progress dialog; unlike exportTo, the target
	 * directory is derived from the track's folder.
	 */
	public void exportInBackground(ExportFormat exporter, Context context) {
		new ExportTask(this, exporter, context).execute(new Void[0]);
	}

	/**
	 * Being an inner class, it reads fileName and folder and calls ensureLoaded on the enclosing
	 * Track, while the points come from the track passed in.
	 */
	private class ExportTask extends ProgressTask<Void, Integer, Boolean> {
		
		private final Context context;
		private ProgressDialog progressDialog;
		private Track track;
		private ExportFormat exporter;
                
        public ExportTask(Track _track, ExportFormat _exporter, Context context) {
            this.track = _track;
            this.exporter = _exporter;
        	this.context = context;
            this.progressDialog = new ProgressDialog(context);
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        } 
      
        @Override
        protected void onPreExecute() {
        	this.progressDialog.setMessage("Exporting " + fileName);
            this.progressDialog.show();
        }
      
        @Override
        protected void onPostExecute(Boolean result) {
        	if (progressDialog.isShowing())
        		this.progressDialog.dismiss();
        	if (result)
        		Toast.makeText(context, "Track exported successfully", Toast.LENGTH_LONG).show();
        	else
        		Toast.makeText(context, "Track export failed", Toast.LENGTH_LONG).show();
        }

		@Override
		protected Boolean doInBackground(Void... params) {
            
            Boolean result = true;
            try {
            	ensureLoaded();
            	
            	ExportFormat fmt = this.exporter;
                Track trk = this.track;
                
                int len = fileName.lastIndexOf('.');
    			String trackName;
    			if (len == -1)
    				trackName = fileName + "." + fmt.getExtension(); 
    			else
    				trackName = fileName.substring(0, len + 1) + fmt.getExtension();
    			
    			// Output goes to a subfolder of the track folder named after the extension, e.g.
    			// folder + "/gpx"; without an external folder, or when the stream cannot be
    			// opened, the task returns false.
    			if (folder != null) {
    				FileOutputStream fst = FileStorage.openExternalOutput(folder + "/" + fmt.getExtension(), trackName, false);
    				
    				if (fst != null) {
    				    this.progressDialog.setMax(trk.size());
    					
    					fmt.begin(trk, fst);
    					fmt.writeHeader();
    					fmt.writeMetadata();
    					fmt.writeTrackStart();
    					fmt.writeSegmentStart(null);
    					fmt.writePointsStart();
    					int interval = 10, last = 0;
    					
    					for (int i = 0, size = trk.size(); i < size; i++) {
    						TrackPoint p = trk.getPoint(i);
    						fmt.writePoint(p);
    						p.saved = true;
    	                    
    	                    // With interval 10 the dialog advances about every ten points, at i
    	                    // equal to 10, 20, 30 and so on.
    	                    if (i - last >= interval) {
    	                        //report progress
    	                        this.progressDialog.setProgress(i);
    	                        
    	                        last = i;
    	                    }
    					}
    					fmt.writePointsEnd();
    					fmt.writeSegmentEnd(null);
    					fmt.writeTrackEnd();
    					fmt.writeFooter();
    				} else {
    					result = false;
    				}
    			} else {
    				result = false;
    			}
            } catch (Exception e) {
                Log.e("tag", "error", e);
                result = false;
            }
            return result;
		}
	}

	/**
	 * Starts a recording file in the writeTrack layout with a point count of 0 and no points, and
	 * sets folder, fileName and context, which flushBuffer and ensureFileExists later use to find
	 * it. Returns false when no stream opens or writing fails.
	 */
	public boolean writeUtrackFile(String folder, String fileName, Context context) {
		
		this.folder = folder;
		this.fileName = fileName;
		this.context = context;

		FileOutputStream fst = null;
		boolean result = false;

		if (this.folder != null) {
		    // Here the ".utrack" suffix is added to the name, as saveToDefault does when it is
		    // missing, while saveAs takes the name as given.
		    fst = FileStorage.openExternalOutput(this.folder, this.fileName + ".utrack", false);
	    } else {
	        if (this.context != null)
	            fst = FileStorage.openInternalOutput("tracks", this.fileName + ".utrack", this.context);
	    }
		
		if (fst != null) {
			BufferedOutputStream bfst = new BufferedOutputStream(fst);
					
			try {
				DataOutputStream dataOut = new DataOutputStream(bfst);
				dataOut.writeLong(1); // version
				dataOut.writeLong(startTime);
				dataOut.writeUTF(name);
				dataOut.writeUTF(description);
				dataOut.writeUTF(tag);
				dataOut.writeLong(startMark);
				dataOut.writeLong(endMark);
				
				// Worked size: version 8, start time 8, name "Ride" as writeUTF 6, two empty
				// strings 2 each and marks 16 give 42 bytes, so free is 982 and stats begin at
				// byte 1024.
				int free = 1024 - dataOut.size();
				if (free > 0) {
					dataOut.write(padding, 0, free);
				}
				
				dataOffset = dataOut.size();
				
				stats.writeTo(dataOut);

				// pad up to the magic, then write magic and pointCount
				free = 4096 - dataOut.size() - magic.length;
				if (free > 0)
					dataOut.write(padding, 0, free);
				
				dataOut.write(magic);
				// The count starts at 0, and each flushBuffer reads it and adds to it in place.
				dataOut.writeLong(0L);
				
				dataOut.close();
				result = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}		
		
		return result;
	}
	
	/**
	 * Writes the full file: header, stats, magic, then pointCount set to the in-memory list size
	 * and every point, each marked saved. I/O errors are shown as a toast using the stored
	 * context.
	 */
	protected void writeTrack(FileOutputStream fst) {
	    Log.d("Track", "saving track:"+fileName);

		BufferedOutputStream bfst = new BufferedOutputStream(fst);
		
		try {
			DataOutputStream dataOut = new DataOutputStream(bfst);
			dataOut.writeLong(1); // version
			dataOut.writeLong(startTime);
			if (name.isEmpty())
				dataOut.writeUTF(" ");
			else
				dataOut.writeUTF(name);
			
			if (description.isEmpty())
				dataOut.writeUTF(" ");
			else
				dataOut.writeUTF(description);

			if (tag.isEmpty())
				dataOut.writeUTF(" ");
			else
				dataOut.writeUTF(tag);

			dataOut.writeLong(startMark);
			dataOut.writeLong(endMark);
			
			int free = 1024 - dataOut.size();
			if (free > 0)
				dataOut.write(padding, 0, free);
			
			stats.writeTo(dataOut);
					
			// pad up to the magic, then write magic and pointCount
			free = 4096 - dataOut.size() - magic.length;
			// Example: stats ending at byte 1100 leave 4096 - 1100 - 4 = 2992 filler bytes, so the
			// magic fills bytes 4092 to 4095 and the count lands at 4096.
			if (free > 0)
				dataOut.write(padding, 0, free);
			
			dataOut.write(magic);
			
			pointCount = super.size();
			dataOut.writeLong(pointCount);
			for (int i = 0; i < pointCount; i++) {
				TrackPoint pnt = getPoint(i);
				pnt.writeTo(dataOut);
				pnt.saved = true;
			}

			dataOut.close();
		} catch (IOException e) {
            String message = String.format("Track \"%s\" saving failed. Please check track files accessibility on SD storage.",
                                            fileName);
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            Log.e("Track", message);
		}
	}

	// the following block is used for navigation (writing to utrack file on the fly)
	private long dataOffset = 0;

	/**
	 * Each point is first added to the list with its statistics updated, under the track's own
	 * lock, then copied into pointBuffer to be appended to the file. The buffering runs on the
	 * calling thread, because the Thread's run() is called directly rather than start(). The
	 * result is true whether or not the file write succeeded.
	 */
	public boolean appendPoints(TrackPoint[] points) {
        synchronized(this)
        {
            int count = points.length;
	    for (int i = 0; i < count; i++) {
	        addPoint(points[i]);
	    }
        }

	    Thread thread = new Thread() {
	        public void run() {
	            synchronized(pointBuffer) {
        	        // flush if the new points would overflow the buffer
        	        if ((bufferCount + points.length) >= pointBuffer.length) 
        	            flushBuffer();
        	        
	        	    // Trace with bufferCount 55 and 10 points: 65 is below 128, so there is no
	        	    // early flush; five points fill slots 55 to 59, the check at 60 flushes and
	        	    // resets to 0, and the last five leave bufferCount at 5. If a flush fails,
	        	    // bufferCount is not reset, and copying stops once all 128 slots are full.
	        	    int i = 0;
			    while ((i < points.length) && (bufferCount < pointBuffer.length)) {
			        if (bufferCount >= 60) {
			            flushBuffer();
			        }
	        	        pointBuffer[bufferCount] = points[i];
	        	        i++;
			        bufferCount ++;
			    }
			    // Flushing here as well writes a batch that ends exactly at 60 now, rather than on
			    // the next call.
			    if (bufferCount >= 60) {
			        flushBuffer();
			    }
	            }
	        }
	    };
	    thread.run();
	    
	    return true;
	}
	
	/**
	 * Statistics are updated before the point joins the list, so updateStats sees the previous
	 * point as the last element.
	 */
	private void addPoint(TrackPoint point) {
	    updateStats(point);
		super.add(point);
	}

	/**
	 * Each point sets the end time, the duration from the stats' start time, and the longitude and
	 * latitude handed to stats.
	 */
	private void updateStats(TrackPoint pnt) {
	    long ts = pnt.getTime();
	    stats.setEndTime(ts);
	    stats.setDuration(ts - stats.getStartTime());
	    stats.setLongitude(pnt.getLongitude());
	    stats.setLatitude(pnt.getLatitude());
	    // Distance, speed, altitude and grade need a previous point, so the first point only sets
	    // the times and the covered area.
	    if (this.size() != 0) {
	        TrackPoint last = this.getLast();
	        float dist = pnt.distanceToPoint(last);
	        stats.setDistance(stats.getDistance() + dist);
	        
	        float speed = pnt.getSpeed();
	        if (stats.getMaxSpeed() < speed)
	            stats.setMaxSpeed(speed);
	        
	        // update asc/desc
	        double prevAlt = altitudeFilter.getAverage();
	        // prevAlt is the filter's average before this altitude is fed in, and alt is the value
	        // add returns after it. Only positive differences count as ascent, while every
	        // difference, negative ones too, goes into the altitude change.
	        double alt = altitudeFilter.add(pnt.getAltitude());
	        double diff = alt - prevAlt;
	        if (diff > 0)
	            stats.addAscent(diff);
	        stats.addAltitudeChange(diff);
	            
	        // update grade factor 
	        double avgDist = distanceFilter.add(dist);
	        // Grade is the smoothed rise divided by the averaged step distance, passed through a
	        // 5-value filter.
	        double grade = gradeFilter.add(diff/avgDist);
	        stats.setGrade(grade);
	    } else {
	        // The first point only seeds the altitude filter, so the next point has a baseline
	        // average.
	        altitudeFilter.add(pnt.getAltitude());
	    }
	}
	
	private final MovingAverage altitudeFilter = new MovingAverage(25);
	private final MovingAverage distanceFilter = new MovingAverage(25);
	private final MovingAverage gradeFilter    = new MovingAverage(5);
	
	/**
	 * Appends the buffered points to the end of the recording file, rewrites the stats at byte
	 * 1024 and adds the number written to the count at byte 4096, which requires the layout that
	 * writeUtrackFile produced. Without a context it returns true without writing and keeps the
	 * buffer.
	 */
	private boolean flushBuffer() {
	    boolean result = true;
	    RandomAccessFile file = null;
	    String path;
	    
	    if (this.folder != null) {
	        if (this.context != null)
	            path = FileStorage.getExternalPath(this.folder, this.fileName+".utrack", this.context);
	        else
	            return result;
	    } else {
	        // The internal file that writeUtrackFile wrote, in the app's files folder.
	        if (this.context != null)
	            path = this.context.getFilesDir().getAbsolutePath()+"/"+fileName+".utrack";
	        else
	            return result;
	    }
	    
	    if (path != null) {
    	    try {
                file = new RandomAccessFile(path, "rw");
                // Seeking to the end puts points after whatever is already stored; the first batch
                // lands right after the count, at 4104.
                file.seek(file.length());
                
                long counter = 0;   
                synchronized (pointBuffer) {
	                for (int i = 0; i < bufferCount; i++) {
					    pointBuffer[i].writeTo(file);
	                    counter++;
	                }
	            }
                
				// update stats
				file.seek(1024);
				stats.writeTo(file);
				
                // update point count
                file.seek(4096);
                // The count is read, increased and written back, e.g. 120 stored plus 60 flushed
                // becomes 180. Any I/O error returns false and leaves bufferCount unchanged.
                long count = file.readLong();
                count += counter;
                
                file.seek(4096);
                file.writeLong(count);
                file.close();
                bufferCount = 0;
            } catch (FileNotFoundException e) {
                result = false;
            } catch (IOException e) {
                result = false;
            }
	    }

	    return result;
	}

	/**
	 * Builds a name of the form year-month-day-hhmmss from the current local time; Calendar.MONTH
	 * counts from 0, hence the +1, and each field after the year is zero-padded to two digits.
	 */
	public static String createTimestampName() {
	    Calendar cal = Calendar.getInstance();

	    String autoFileName = String.format("%d-%02d-%02d-%02d%02d%02d",
	                                       cal.get(Calendar.YEAR),
	                                       cal.get(Calendar.MONTH)+1,
	                                       cal.get(Calendar.DATE),
	                                       cal.get(Calendar.HOUR_OF_DAY),
	                                       cal.get(Calendar.MINUTE),
	                                       cal.get(Calendar.SECOND)
	                                       );

	    return autoFileName;
	}
	
	/**
	 * Opening the path in "rw" mode creates an empty file if none exists and leaves an existing
	 * one intact; errors are ignored. Any points still buffered are then flushed, and every path
	 * through the method returns true.
	 */
	public boolean ensureFileExists() {
	    String path;
        if (this.folder != null) {
            if (this.context != null)
                path = FileStorage.getExternalPath(this.folder, this.fileName+".utrack", this.context);
            else
                return true;
        } else {
            if (this.context != null)
                path = this.context.getFilesDir().getAbsolutePath()+"/"+fileName+".utrack";
            else
                return true;
        }
        
        if (path != null) {
            try {
                 new RandomAccessFile(path, "rw").close();
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
            }

            if (bufferCount != 0) {
                flushBuffer();
            }
        }
	    return true;
	}

    /**
     * Indexed, first and last access go through the lazy-loading point accessors, so a track
     * opened without its points reads them on first use.
     */
    @Override
    public TrackPoint get(int location) {
        return getPoint(location);
    }

    @Override
    public TrackPoint getFirst() {
        return getFirstPoint();
    }

    @Override
    public TrackPoint getLast() {
        return getLastPoint();
    }
	
    /**
     * An index at or past the loaded size gives null instead of an exception.
     */
    public TrackPoint getPoint(int idx) {
        if (super.size() == 0)
            ensureLoaded();
        return super.size() > idx ? super.get(idx) : null;
    }

    /**
     * If the list is still empty after ensureLoaded, LinkedList.getFirst throws
     * NoSuchElementException; the same holds for getLastPoint.
     */
    public TrackPoint getFirstPoint() {
        if (super.size() == 0)
            ensureLoaded();
        return super.getFirst();
    }

    public TrackPoint getLastPoint() {
        if (super.size() == 0)
            ensureLoaded();
        return super.getLast();
    }
    
    // while points are not loaded, reports the point count read from the file
    @Override
    public int size() {
        return (super.size() == 0) ? (int)pointCount : super.size();
    }

}
