package com.valnozo.lib.track;

import android.content.Context;
import android.location.Location;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.valnozo.util.MovingAverage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.LinkedList;

/**
 * A list of track points with name, description, category and statistics, stored in a .utrack
 * file: a header padded to 1024 bytes, the statistics, the magic "#TP" and the point count at byte
 * 4096, then the points. A recording track appends its points to the file as they come.
 */
public class Track extends LinkedList<TrackPoint> implements Parcelable {

	public interface ProgressListener {
		void onProgressMax(int maxProgress);
		void onProgress(int progress);
	}

	public static final Parcelable.Creator<Track> CREATOR = new Parcelable.Creator<Track>() {
		public Track createFromParcel(Parcel in) {
			Track result = new Track();
			result.name = in.readString();
			result.description = in.readString();
			result.category = in.readString();
			result.filePath = in.readString();
			result.stats = in.readParcelable(TrackStatistics.class.getClassLoader());
			int count = in.readInt();
			for (int i = 0; i < count; i++)
				result.add(new TrackPoint(Location.CREATOR.createFromParcel(in)));
			return result;
		}

		public Track[] newArray(int size) {
			return new Track[size];
		}
	};

	private static final byte[] magic = { '#', 'T', 'P', 0 };

	private String name = "";
	private String description = "";
	private String category = "";
	private String folder = null;
	private String fileName = null;
	private String filePath = "";
	private TrackStatistics stats = new TrackStatistics();

	private boolean recording = false;
	private boolean selected = false;
	public boolean deleted = false;
	public boolean exporting = false;
	public boolean loadOK = false;

	private final TrackPoint[] pointBuffer = new TrackPoint[60];
	private int bufferCount = 0;

	private final MovingAverage altitudeFilter = new MovingAverage(25);

	public Track() {
		fileName = getDefFilename() + ".utrack";
	}

	/**
	 * Opens a .utrack file in folder (under external storage) or, for a null folder, in internal
	 * storage. The points are read only when loadPoints is set.
	 */
	public Track(String folder, String fileName, Context context, boolean loadPoints) {
		this.folder = folder;
		this.fileName = fileName;
		File file = fileFor(folder, fileName, context);
		if (file != null) {
			filePath = file.getPath();
			loadOK = load(file, loadPoints);
		}
		if (name.trim().length() == 0)
			name = getFileNameOnly();
	}

	public static String getDefFilename() {
		Calendar cal = Calendar.getInstance();
		return String.format("%d-%02d-%02d-%02d%02d%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
				cal.get(Calendar.DATE), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
	}

	private static File fileFor(String folder, String fileName, Context context) {
		if (folder != null)
			return new File(new File(Environment.getExternalStorageDirectory(), folder), fileName);
		if (context != null)
			return new File(context.getFilesDir(), fileName);
		return null;
	}

	private boolean load(File file, boolean loadPoints) {
		DataInputStream in = null;
		try {
			in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
			in.readLong(); // version
			in.readLong(); // start time, kept in the statistics too
			String n = in.readUTF(), d = in.readUTF(), c = in.readUTF();
			in.skipBytes(16); // start and end marks
			in.skipBytes(1024 - 8 - 8 - utfLength(n) - utfLength(d) - utfLength(c) - 16);
			name = n.trim();
			description = d.trim();
			category = c.trim();
			stats.readFrom(in);
			in.skipBytes(4096 - 1024 - statsLength() - magic.length);
			in.skipBytes(magic.length);
			long count = in.readLong();
			if (loadPoints) {
				for (long i = 0; i < count; i++) {
					TrackPoint p = new TrackPoint(in);
					p.saved = true;
					super.add(p);
				}
			}
			return true;
		} catch (IOException e) {
			Log.e("Track", "Unable to read " + file, e);
			return false;
		} finally {
			try {
				if (in != null) in.close();
			} catch (IOException e) {
			}
		}
	}

	private static int utfLength(String s) {
		// as writeUTF stores it: two length bytes, then the modified UTF-8 bytes
		int len = 2;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			len += (c >= 0x0001 && c <= 0x007F) ? 1 : (c > 0x07FF ? 3 : 2);
		}
		return len;
	}

	private int statsLength() throws IOException {
		DataOutputStream out = new DataOutputStream(new java.io.ByteArrayOutputStream());
		stats.writeTo(out);
		return out.size();
	}

	private void writeHeader(DataOutputStream out, long count) throws IOException {
		out.writeLong(1); // version
		out.writeLong(stats.getStartTime());
		out.writeUTF(name.length() == 0 ? " " : name);
		out.writeUTF(description.length() == 0 ? " " : description);
		out.writeUTF(category.length() == 0 ? " " : category);
		out.writeLong(-1L); // start and end marks
		out.writeLong(-1L);
		out.write(new byte[Math.max(0, 1024 - out.size())]);
		stats.writeTo(out);
		out.write(new byte[Math.max(0, 4096 - out.size() - magic.length)]);
		out.write(magic);
		out.writeLong(count);
	}

	/**
	 * Starts a recording file "name.utrack" holding the header and no points.
	 */
	public boolean writeFileHeader(String folder, String name, Context context) {
		this.folder = folder;
		this.fileName = name.endsWith(".utrack") ? name : name + ".utrack";
		File file = fileFor(folder, fileName, context);
		if (file == null)
			return false;
		file.getParentFile().mkdirs();
		try {
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
			writeHeader(out, 0L);
			out.close();
			filePath = file.getPath();
			loadOK = true;
			return true;
		} catch (IOException e) {
			Log.e("Track", "Unable to write " + file, e);
			return false;
		}
	}

	/**
	 * Adds the points and keeps them for the file; they are written once 60 wait, or by flashTrack.
	 * 60 that can't be written (no file, or the append failed) leave the buffer and stay in the list.
	 */
	public synchronized void storePoints(TrackPoint[] points) {
		for (TrackPoint p : points) {
			if (p == null) continue;
			updateStats(p);
			super.add(p);
			pointBuffer[bufferCount++] = p;
			if (bufferCount == pointBuffer.length)
				flashTrack();
			if (bufferCount == pointBuffer.length)
				bufferCount = 0;
		}
	}

	/**
	 * Appends the waiting points to the file and updates the statistics and count stored there.
	 */
	public synchronized boolean flashTrack() {
		if (bufferCount == 0 || filePath.length() == 0)
			return true;
		try {
			RandomAccessFile file = new RandomAccessFile(filePath, "rw");
			file.seek(file.length());
			for (int i = 0; i < bufferCount; i++) {
				pointBuffer[i].writeToFile(file);
				pointBuffer[i].saved = true;
			}
			file.seek(1024);
			stats.writeTo(file);
			file.seek(4096);
			long count = file.readLong() + bufferCount;
			file.seek(4096);
			file.writeLong(count);
			file.close();
			bufferCount = 0;
			return true;
		} catch (IOException e) {
			Log.e("Track", "Unable to append to " + filePath, e);
			return false;
		}
	}

	private void updateStats(TrackPoint p) {
		stats.setEndTime(p.getTime());
		if (stats.getStartTime() < 0)
			stats.setStartTime(p.getTime());
		stats.setDuration(p.getTime() - stats.getStartTime());
		if (size() > 0) {
			TrackPoint last = getLast();
			stats.setDistance(stats.getDistance() + p.preciseDistanceTo(last));
			if (stats.getMaxSpeed() < p.getSpeed())
				stats.setMaxSpeed(p.getSpeed());
			stats.setLatitude(p.getLatitude());
			stats.setLongitude(p.getLongitude());
			double prev = altitudeFilter.getAverage();
			double diff = altitudeFilter.add(p.getAltitude()) - prev;
			if (diff > 0)
				stats.addAscent(diff);
			stats.addAltitudeChange(diff);
		} else {
			altitudeFilter.add(p.getAltitude());
		}
	}

	/**
	 * Writes the whole track, header and points, to fileName in folder (under external storage)
	 * or, for a null folder, in internal storage.
	 */
	public synchronized boolean saveToFile(String folder, String fileName, Context context) {
		File file = fileFor(folder, fileName, context);
		if (file == null)
			return false;
		file.getParentFile().mkdirs();
		try {
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
			writeHeader(out, size());
			for (TrackPoint p : this)
				p.writeToStream(out);
			out.close();
			this.folder = folder;
			this.fileName = fileName;
			filePath = file.getPath();
			bufferCount = 0;
			return true;
		} catch (IOException e) {
			Log.e("Track", "Unable to write " + file, e);
			return false;
		}
	}

	/**
	 * Writes the header again, so a new name, description or category is kept in the file.
	 */
	public synchronized boolean save(Context context) {
		if (filePath.length() == 0)
			return false;
		try {
			RandomAccessFile file = new RandomAccessFile(filePath, "rw");
			file.seek(4096);
			long count = file.readLong();
			ByteArrayOutputStream header = new ByteArrayOutputStream();
			writeHeader(new DataOutputStream(header), count);
			file.seek(0);
			file.write(header.toByteArray());
			file.close();
			return true;
		} catch (IOException e) {
			Log.e("Track", "Unable to write " + filePath, e);
			return false;
		}
	}

	/**
	 * Writes the track with the writer to valnozo/tracks/<folder of the writer>/; returns the path
	 * under external storage, or null.
	 */
	public String saveAs(TrackWriter writer) {
		return saveAsTmp(writer, null, "valnozo/tracks/" + writer.getFolderName());
	}

	public String saveAs(TrackWriter writer, Context context) {
		return saveAs(writer);
	}

	public String saveAsTmp(TrackWriter writer, Context context, String folder) {
		return write(writer, folder, null);
	}

	public String saveWithProgress(TrackWriter writer, ProgressListener listener) {
		return write(writer, "valnozo/tracks/" + writer.getFolderName(), listener);
	}

	private synchronized String write(TrackWriter writer, String folder, ProgressListener listener) {
		String base = getFileNameOnly();
		String relative = folder + "/" + base + "." + writer.getExtension();
		File file = new File(Environment.getExternalStorageDirectory(), relative);
		file.getParentFile().mkdirs();
		if (size() == 0 && filePath.length() > 0)
			load(new File(filePath), true);
		try {
			OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
			if (listener != null)
				listener.onProgressMax(size());
			writer.prepare(this, out);
			writer.writeHeader();
			if (size() > 0) {
				writer.writeBeginTrack(getFirst());
				writer.writeOpenSegment();
				int n = 0;
				for (TrackPoint p : this) {
					writer.writeLocation(p);
					if (listener != null)
						listener.onProgress(++n);
				}
				writer.writeCloseSegment();
				writer.writeEndTrack(getLast());
			}
			writer.writeFooter();
			writer.close();
			out.close();
			return relative;
		} catch (IOException e) {
			Log.e("Track", "Unable to write " + file, e);
			return null;
		}
	}

	public TrackStatistics getStat() {
		return stats;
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

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCategory() {
		return category;
	}

	public boolean isRecording() {
		return recording;
	}

	public void setRecording(boolean recording) {
		this.recording = recording;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public String getFilePath() {
		return filePath;
	}

	public String getFileName() {
		return fileName;
	}

	/**
	 * The file name without folder and extension.
	 */
	public String getFileNameOnly() {
		String n = fileName == null ? "" : new File(fileName).getName();
		int dot = n.lastIndexOf('.');
		return dot < 0 ? n : n.substring(0, dot);
	}

	public long getFileSize() {
		return filePath.length() == 0 ? 0 : new File(filePath).length();
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(description);
		dest.writeString(category);
		dest.writeString(filePath);
		dest.writeParcelable(stats, 0);
		dest.writeInt(size());
		for (TrackPoint p : this)
			p.writeToParcel(dest, 0);
	}

	public int describeContents() {
		return 0;
	}
}
