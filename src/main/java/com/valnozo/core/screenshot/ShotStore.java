/*
 * Keeps a static list of screenshot entries loaded from the directory StorageUtils returns. Each
 * entry holds a small decoded picture, a square crop, its file data, and mutable select, export
 * and delete flags. refresh rebuilds the list from disk, reusing entries already loaded under the
 * same file name, resets the selection and sorts by modification time; list rows and the adapter
 * then read entries by index. Marks set through the static setters or setItemFlag drive
 * deleteMarked, which removes files and reloads, and shareMarked, which hands marked files to a
 * chooser through FileProvider.
 */
package com.valnozo.core.screenshot;

import com.valnozo.core.R;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.valnozo.core.data.ChannelSettings;
import com.valnozo.toolcore.util.StorageUtils;
import com.valnozo.util.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Process-wide store of the .jpg screenshots in the screenshot directory. getDataSize is the
 * total byte size.
 */
public class ShotStore implements ChannelSettings {
	/**
	 * 1 sorts newest first; any other value sorts oldest first.
	 */
	protected static int sortMode = 1;

	private static final Object lock = new Object();
	/**
	 * Replaced by a new list on each refresh; the indexes used for selection, marks and getShot
	 * refer to its current order.
	 */
	private static ArrayList<ShotEntry> shots = new ArrayList<ShotEntry>();
	private static long totalSize = 0L;
	/**
	 * -1 means nothing is selected; refresh resets it to -1.
	 */
	private static int selectedIndex = -1;

	private static final ShotStore INSTANCE = new ShotStore();
	
	/**
	 * Non-static inner class, so entries are created from a ShotStore instance; the outer static
	 * methods read and write its flags directly.
	 */
	public class ShotEntry {
		public final Bitmap image;
		public final Bitmap thumbnail;
		public final String fileName;
		public final String path;
		public final long modified;
		public final long size;
		private boolean	selected = false;
		private boolean deleteMarked = false;
		private boolean	exportMarked = false;
		
		public ShotEntry(Bitmap image, String fileName, String path, long modified, long size) {
			this.image =  image;
			this.fileName = fileName;
			this.path = path;
			this.modified = modified;
			this.size = size;
			// The thumbnail comes from the already decoded image, not from the file, and is null
			// when decoding failed.
			thumbnail = cropSquare(image);
		}

		public void setSelected(boolean select) {
			selected = select;
		}

		public boolean isSelected() {
			return selected;
		}

		public void setExportMarked(boolean value) {
			this.exportMarked = value;			
		}

		public boolean isExportMarked() {
			return exportMarked;
		}

		public void setDeleteMarked(boolean value) {
			this.deleteMarked = value;			
		}

		public boolean isDeleteMarked() {
			return deleteMarked;
		}

        private Bitmap cropSquare(Bitmap source) {
            if (source == null) {
                return null;
            }
            int srcWidth = source.getWidth();
            int srcHeight = source.getHeight();
            int srcHalfWidth = srcWidth /2;
            int srcHalfHeight = srcHeight /2;

            int newDim = Math.min(srcWidth, srcHeight);

            // Cuts a centered square whose side is the shorter edge; a 240x135 bitmap gives a
            // 135x135 crop starting at x 120-67=53, y 67-67=0.
            return Bitmap.createBitmap(source, srcHalfWidth - newDim /2, srcHalfHeight - newDim /2, newDim, newDim);
        }
	}

	public void refresh(Context context) {
		File sdCard = StorageUtils.getScreenshotDirectory(context);
		if (sdCard != null) {
			// Only names ending in .jpg are listed; endsWith is case-sensitive, so .JPG files are
			// left out.
			String[] files = sdCard.list(new FilenameFilter() {
				
				@Override
				public boolean accept(File dir, String name) {
					return	name.endsWith(".jpg");
				}
			});
			
			synchronized(shots) {
				ArrayList<ShotEntry> newShots = new ArrayList<ShotEntry>(); 
				totalSize = 0;
				
				if (files != null) {
					for(int i=0; i<files.length; i++) {
						// First check if we already have this shot. If do, no load needed
						ShotEntry shot = findByName(files[i]);
						if (shot == null) {
							try {
								// If a file cannot be decoded, decodeThumbnail returns null and
								// the entry is listed without an image.
								String path = sdCard.getCanonicalPath() + "/" + files[i];
								File imgFile = new File(path);
								if (imgFile != null) {
									Bitmap loaded = decodeThumbnail(imgFile);
									shot = new ShotEntry(loaded, imgFile.getName(), path, imgFile.lastModified(), imgFile.length());
									newShots.add(shot);
								}
								
							} catch (IOException e) {
								Log.e("ShotStore", e.getMessage());
							}
						} else {
							// A reused entry keeps the bitmap, size, date and marks recorded when
							// it was first loaded.
							newShots.add(shot);
						}
					}
				}
				
				shots = newShots;
				for(ShotEntry shot : shots) {
					// The total is summed over the new list, so files no longer on disk stop
					// counting.
					totalSize += shot.size;
				}
				// Indexes may have shifted, so any selection is dropped.
				selectedIndex = -1;
			}
            // Sorting runs after the list is rebuilt, so entries come out in sortMode order rather
            // than directory order.
            sortShots();
		}
	}

	public static void clearMarks() {
		synchronized(shots) {
			for(ShotEntry shot : shots) {
				shot.exportMarked = false;
				shot.deleteMarked = false;
			}
		}
	}

	public static boolean clearExportMarks() {
		// Clears every export mark; the result is true only when the list is empty.
		boolean cleared = true;
		synchronized(shots) {
			for(ShotEntry shot : shots) {
				shot.exportMarked = false;
				cleared = false;
			}
		}
		return cleared;
	}

	/**
	 * Marking all for export also clears every delete mark.
	 */
	public static void markAllForExport() {
		synchronized(shots) {
			for(ShotEntry shot : shots) {
				shot.exportMarked = true;
				shot.deleteMarked = false;
			}
		}
	}

	/**
	 * The shot selected for viewing is kept out of a delete of all shots.
	 */
	public static boolean canDeleteAll() {
		return selectedIndex < 0;
	}

	public static void deleteMarked(Context context) {
		int removed = 0;
		// The selection is cleared before files are deleted and the list is reloaded.
		ShotStore.getInstance().setSelection(-1);
		synchronized(shots) {
			for(ShotEntry shot : shots) {
				if (shot.deleteMarked) {
					File del = new File(shot.path);
					del.delete();
					removed++;
				}
			}
		}
		
		// Reloads from disk only when something was deleted; refresh drops the entries whose files
		// are gone.
		if (removed != 0) {
			ShotStore.getInstance().refresh(context);
		}
	}
	
	private ShotEntry findByName(String name) {
		for(ShotEntry shot : shots) {
			// Exact, case-sensitive name match; the first entry with that name is returned.
			if (shot.fileName.contentEquals(name)) {
				return shot;
			}
		}
		return null;
	}

	public static ShotStore getInstance() {
		return INSTANCE;
	}

	@Override
	public int getItemCount() {
		return shots.size();
	}

	@Override
	public long getDataSize() {
		return totalSize;
	}

	@Override
	public int getSelection() {
		return selectedIndex;
	}

	@Override
	public int setSelection(int parameter) {
		// Returns the previous index; updateSelection checks the new one against the list.
		int old = selectedIndex;
		updateSelection(parameter);
		return old;
	}

	@Override
	public void setItemFlag(int item, int parameter, boolean value) {
		// 0 is the delete mark and 1 the export mark; other values change nothing.
		switch (parameter) {
			case 0:
				setDeleteMark(item, value);
				break;
			case 1:
				setExportMark(item, value);
				break;
		}
	}
	
	public static void setDeleteMark(int idx, boolean val) {
		synchronized(shots) {
			// Indexes outside the list are ignored.
			if (idx >= 0 && shots.size() > idx) {
				ShotEntry shot = shots.get(idx);
				shot.deleteMarked = val;
			}
		}
	}

	public static void setExportMark(int idx, boolean val) {
		synchronized(shots) {
			if (idx >= 0 && shots.size() > idx) {
				ShotEntry shot = shots.get(idx);
				shot.exportMarked = val;
			}
		}
	}

	private void updateSelection(int index) {
		synchronized(shots) {
			// Clears the old entry's flag, then selects only an index inside the list; with 5
			// shots, asking for 7 leaves the selection at -1.
			if ((selectedIndex >= 0) && (shots.size() > selectedIndex)) {
				ShotEntry shot = shots.get(selectedIndex);
				shot.setSelected(false);
			}
			
			selectedIndex = -1;
			
			if ((index >= 0) && (shots.size() > index)) {
				selectedIndex = index;
				ShotEntry shot = shots.get(index);
				shot.setSelected(true);
			}
		}
	}

	private Bitmap decodeThumbnail(File f) {
	    
	    Bitmap b = null;

	    //Decode image size
	    BitmapFactory.Options o = new BitmapFactory.Options();
	    // The first pass reads only the dimensions, without allocating pixels.
	    o.inJustDecodeBounds = true;

	    FileInputStream fis;
	    try {
	        fis = new FileInputStream(f);
	        BitmapFactory.decodeStream(fis, null, o);
	        fis.close();

	        final int REQUIRED_SIZE = 70;
	        int width_tmp = o.outWidth, height_tmp = o.outHeight;

			// Halves while both halves stay at least 70. For 1920x1080: 960x540, 480x270, 240x135,
			// then 67 falls below 70, so the scale is 8 and the decode is about 240x135.
			int scale = 1;
	        while(true){
	            if(width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE) {
	                break;
	            }
	            width_tmp /= 2;
	            height_tmp /= 2;
	            scale *= 2;
	        }

	        BitmapFactory.Options o2 = new BitmapFactory.Options();
	        o2.inSampleSize = scale;
	        fis = new FileInputStream(f);
	        // Decodes with the power-of-two sample size; a file that cannot be opened leaves the
	        // result null.
	        b = BitmapFactory.decodeStream(fis, null, o2);
	        fis.close();
	    } catch (FileNotFoundException e) {
	    } catch (IOException e) {
			e.printStackTrace();
		}

	    return b;
	}
	
	protected static void sortShots() {
		synchronized(shots) {
			switch(sortMode) {
				case 1:
					Collections.sort(shots, new Comparator<ShotEntry>() {

						@Override
						public int compare(ShotEntry lhs, ShotEntry rhs) {
							long l = lhs.modified;
							long r = rhs.modified;
							return  l > r ? -1 : ( l < r ? 1 : 0 ) ;
						}} );
					break;
				default:
					Collections.sort(shots, new Comparator<ShotEntry>() {

						@Override
						public int compare(ShotEntry lhs, ShotEntry rhs) {
							long l = lhs.modified;
							long r = rhs.modified;
							return  l < r ? -1 : ( l > r ? 1 : 0 ) ;
						}} );
					break;
			}
		}
	}

	public static ShotEntry getShot(int index) {
		ShotEntry shot = null;
		synchronized(shots) {
			// Returns null for indexes past the end.
			if (shots.size() > index) {
				shot = shots.get(index);
			}
		}
		return shot;
	}

	public static void shareMarked(Activity context) {
		if (AppUtils.isInProcess(context, AppUtils.packageName)) {
			ArrayList<Uri> uris = new ArrayList<Uri>();
			String packageAuthorityName = "com.valnozo.speedometer";
			if (AppUtils.isInProcess(context, "com.valnozo.speedometerpro")) {
				packageAuthorityName = "com.valnozo.speedometerpro";
			}
			// The authority is one of two fixed package names, picked by which one is in process,
			// plus .fileprovider; FileProvider needs it to match a declared provider.
			String mAuthority = packageAuthorityName + ".fileprovider";
			synchronized (shots) {
				// Files are looked up under this fixed external path, not under the directory
				// refresh read; the two must point to the same place.
				File sdCard = new File(Environment.getExternalStorageDirectory(), "valnozo/screenshots");
				for (ShotEntry s : shots) {
					if (s.isExportMarked()) {
						// Each export mark is cleared as its file is queued, so a second call
						// shares nothing until shots are marked again.
						s.setExportMarked(false);
						File f = new File(sdCard, s.fileName);
						if (f != null) {
							uris.add(FileProvider.getUriForFile(context, mAuthority, f));
						}
					}
				}
			}
			if (uris.size() > 0) {
				Intent sendIntent;
				// One file goes as a single stream with ACTION_SEND, several as a list with
				// ACTION_SEND_MULTIPLE.
				if (uris.size() > 1) {
					sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
					sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
				} else {
					sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
				}
				sendIntent.setType("image/*");
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Screenshot export");
				sendIntent.putExtra(Intent.EXTRA_TEXT, "See attached files.");
				// The read grant lets the receiving app open the content URIs, and the chooser
				// starts in a new task.
				sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.sending_chooser_header)));

			}
		}
	}
}
