package com.valnozo.util.storage;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Looper;
import android.widget.Toast;

import com.valnozo.core.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;

/**
 * File storage access utilities. 
 */
public class FileStorage {
	/**
	 * Opens a file on external storage with the specified name for output.
	 * @param dir name of the directory to place the file
	 * @param name file name
	 * @param context calling context 
	 * @param append flag to determine if the new data should be appended to the existing file data
	 * @return the output stream of the file or null if there is a storage access error
	 */
	public static FileOutputStream openExternalOutput(String dir, String name, Context context, boolean append) {
		// Returns null on any failure. A non-null context is used only to show a toast describing
		// the failure.
		File target = null;
		FileOutputStream result = null;
		
		// check external storage's availability
		String externalStorageState = Environment.getExternalStorageState();
		boolean externalStorageAvailable = false;
		boolean externalStorageWriteable = false;
		// MEDIA_MOUNTED means read/write. MEDIA_MOUNTED_READ_ONLY means read only. Every other
		// state means unavailable.
		if( Environment.MEDIA_MOUNTED.equals( externalStorageState ) ) {
			// we can read and write the media
			externalStorageAvailable = externalStorageWriteable = true;
		}
		else if( Environment.MEDIA_MOUNTED_READ_ONLY.equals( externalStorageState ) ) {
			// we can only read the media
			externalStorageAvailable = true;
			externalStorageWriteable = false;
		}
		
		Resources res = null;
		if( context != null )
			res = context.getResources();
		
		if( externalStorageAvailable ) {
			// we can check if we have write permissions
			if( externalStorageWriteable ) {
				// we can read and write the media
				File sdCard = Environment.getExternalStorageDirectory();
				// Both null and empty dir fall back to the default folder under external storage.
				if( dir == null || dir.length() == 0 )
					target = new File(sdCard.getAbsolutePath() + "/examplesoft/meters/");
				else
					target = new File(sdCard.getAbsolutePath() + "/" + dir);
				
				// The result of mkdirs is ignored. If the directories cannot be created, the open
				// below fails with FileNotFoundException, which is handled.
				target.mkdirs();
			
				target = new File(target, name);
				
				// open output stream for the file
				try {
					// When append is false, an existing file is truncated.
					result = new FileOutputStream( target, append );
				} catch (SecurityException e) {
					Toast.makeText( context, "Security Exceptiion", Toast.LENGTH_SHORT ).show();
				} catch (FileNotFoundException e) {
					if( res != null )
						Toast.makeText( context, res.getString(R.string.file_create_error), Toast.LENGTH_SHORT ).show();
				} catch (IOException e) {
					if( res != null )
						Toast.makeText( context, res.getString(R.string.file_write_error), Toast.LENGTH_SHORT ).show();
				}								
			}
			else {
				// we can only read the media
				if( res != null )
					Toast.makeText( context, res.getString(R.string.file_nonwritable_storage), Toast.LENGTH_SHORT ).show();
			}
		} else {
			// neither available nor readable. error...
			if( res != null )
				Toast.makeText( context, res.getString(R.string.file_storage_not_avail), Toast.LENGTH_SHORT ).show();
		}
	    
		return result;
	}
	
	/**
	 * Opens a file on external storage with the specified name for output. To use a context, call openExternalOutput
	 * @param dir name of the directory to place the file
	 * @param name file name
	 * @param append flag to determine if the new data should be appended to the existing file data
	 * @return the output stream of the file or null if there is a storage access error
	 */
	public static FileOutputStream openExternalOutput(String dir, String name, boolean append) {
		// With no context, failures still return null but show no toast.
		return openExternalOutput(dir, name, null, append);
	}
	

	/**
	 * Opens a file on external storage with the specified name for input.
	 * @param dir name of the directory of the file
	 * @param name file name
	 * @param context calling context 
	 * @return the input stream of the file or null if there is a storage access error
	 */
	public static SizedFileInputStream openExternalInput(String dir, String name, Context context) {
		// Returns null on failure. A read-only mount also returns null, because the same writable
		// state as for output is required.
		File target = null;
		String targetPath;
		SizedFileInputStream result = null;
		
		// check external storage's availability
		String externalStorageState = Environment.getExternalStorageState();
		boolean externalStorageAvailable = false;
		boolean externalStorageWriteable = false;
		if( Environment.MEDIA_MOUNTED.equals( externalStorageState ) ) {
			// we can read and write the media
			externalStorageAvailable = externalStorageWriteable = true;
		}
		else if( Environment.MEDIA_MOUNTED_READ_ONLY.equals( externalStorageState ) ) {
			// we can only read the media
			externalStorageAvailable = true;
			externalStorageWriteable = false;
		}
		
		Resources res = null;
		if( context != null )
			res = context.getResources();
		
		if( externalStorageAvailable ) {
			// we can check if we have write permissions
			if( externalStorageWriteable ) {
				// we can read and write the media
				File sdCard = Environment.getExternalStorageDirectory();
				
				// Only a null dir selects the default folder. An empty dir resolves to the
				// external storage root.
				if( dir == null )
					targetPath = sdCard.getAbsolutePath() + "/examplesoft/meters/";
				else
					targetPath = sdCard.getAbsolutePath() + "/" + dir;
				
				// Unlike output, no directories are created here.
				target = new File(targetPath, name);
				
				// open input stream for the file
				try {
					result = new SizedFileInputStream( target );
				} catch (FileNotFoundException e) {
					if( res != null )
						Toast.makeText( context, res.getString(R.string.file_open_error), Toast.LENGTH_SHORT ).show();
				} catch (IOException e) {
					if( res != null )
						Toast.makeText( context, res.getString(R.string.file_write_error), Toast.LENGTH_SHORT ).show();
				}								
			}
			else {
				// we can only read the media
				if( res != null )
					Toast.makeText( context, res.getString(R.string.file_nonwritable_storage), Toast.LENGTH_SHORT ).show();
			}
		} else {
			// neither available nor readable. error...
			if( res != null )
				Toast.makeText( context, res.getString(R.string.file_storage_not_avail), Toast.LENGTH_SHORT ).show();
		}
	    
		return result;
	}
	
	/**
	 * Opens a file on external storage with the specified name for input. To use a context, call openExternalInput.
	 * @param dir name of the directory of the file
	 * @param name file name
	 * @return the input stream of the file or null if there is a storage access error
	 */
	public static SizedFileInputStream openExternalInput(String dir, String name) {
		return openExternalInput(dir, name, null);
	}
	
	
	/**
	 * context must not be null, because it is dereferenced without a check. dir is used only on
	 * the fallback path. The first attempt always writes directly into getFilesDir().
	 */
	public static FileOutputStream openInternalOutput(String dir, String name, Context context, boolean append) {
		File target = null;
		FileOutputStream stream = null;
		
    	String fallbackPath = null;
    	if( context.getFilesDir() != null ) {
    		String folder = context.getFilesDir().getAbsolutePath();
    		File parentFolder = new File(folder);
    		target = new File(parentFolder, name);
    		
			try {
				// FileNotFoundException is an IOException, so any open failure reaches the
				// fallback path.
				stream = new FileOutputStream( target, append );
			} catch (IOException e) {
				// fall back to the default files location of the package
		        final String pkgName = context.getPackageName();
		        // The fallback path is built from the package name, so dir becomes a subfolder
		        // there. Directories are not created, and a failure leaves stream null.
		        fallbackPath = "/data/data/" + pkgName + "/files";
		        if( dir != null )
		        	fallbackPath += "/" + dir;
		        
	    		File fallbackFolder = new File(fallbackPath);
	    		target = new File(fallbackFolder, name);
				
				// open output stream for the file
				try {
					stream = new FileOutputStream( target, append );
				} catch (FileNotFoundException e1) {
				} 
			} catch (Exception e) {
			}
    	}

	    
		return stream;
	}
	
	
	public static FileOutputStream openInternalOutput(String dir, String name, Context context) {
		return openInternalOutput(dir, name, context, false);
	}

	/**
	 * context must not be null. The file is looked up directly in getFilesDir() and, on failure,
	 * in the package fallback folder without a subdirectory.
	 */
	public static SizedFileInputStream openInternalInput(String name, Context context) {
		File target = null;
		SizedFileInputStream stream = null;
		
    	if( context.getFilesDir() != null ) {
    		String folder = context.getFilesDir().getAbsolutePath();
    		
    		File parentFolder = new File(folder);
    		
    		target = new File(parentFolder, name);
    		
			try {
				stream = new SizedFileInputStream( target );
			} catch (IOException e) {
				// fall back to the default files location of the package
		        final String pkgName = context.getPackageName();
		        final String fallbackPath = "/data/data/" + pkgName + "/files";
	    		File fallbackFolder = new File(fallbackPath);
	    		
	    		target = new File(fallbackFolder, name);
    		
				// open input stream for the file
				try {
					// If both locations fail, null is returned silently.
					stream = new SizedFileInputStream( target );
				} catch (FileNotFoundException e1) {
				} 
			} catch (Exception e) {
				
			}
    	}
    	
		return stream;
	}
	
	
	/**
	 * Matches the default shared preferences files, named "<package>_preferences*.xml". Returns
	 * null when the folder is unknown or cannot be listed.
	 */
	public static File[] listPrefsFiles(Context ctx) {
		final String prefix = ctx.getPackageName() + "_preferences";
		File[] files = null;
		File prefFolder = getPrefsDir(ctx);
		if (prefFolder != null)
			files = prefFolder.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					// The non-short-circuit & evaluates both tests, which gives the same result
					// here because neither test has side effects.
					return filename.endsWith(".xml") &  filename.startsWith(prefix);
				}
			});
		return files;
	}
	
	public static File getPrefsDir(Context ctx) {
		String prefPath = getPrefsPath(ctx);
		if (prefPath != null)
			return new File(prefPath);
		else return null;
	}
	
	public static String getPrefsPath(Context ctx) {
    	if( ctx.getFilesDir() != null ) {
    		String folder = ctx.getFilesDir().getAbsolutePath();
    		// Strips the last path segment ("files") so the sibling folder under the app data
    		// directory is reached. Example: "/data/data/pkg/files" becomes
    		// "/data/data/pkg/shared_prefs".
    		int idx = folder.lastIndexOf('/');
            final String newFolder = folder.substring(0, idx);
            return newFolder + "/shared_prefs";
    	}
    	return null;
	}

	public static String getDatabasesPath(Context ctx) {
    	if( ctx.getFilesDir() != null ) {
    		String folder = ctx.getFilesDir().getAbsolutePath();
    		// Same parent derivation as getPrefsPath, ending in "databases".
    		int idx = folder.lastIndexOf('/');
            final String newFolder = folder.substring(0, idx);
            return newFolder + "/databases";
    	}
    	return null;
	}
	
	/**
	 * Only builds a path string and touches no files. It returns null unless the storage is
	 * writable.
	 */
	public static String getExternalPath(String dir, String name, Context context) {
		String result = null;
		
		// check external storage's availability
		String externalStorageState = Environment.getExternalStorageState();
		boolean externalStorageAvailable = false;
		boolean externalStorageWriteable = false;
		if( Environment.MEDIA_MOUNTED.equals( externalStorageState ) ) {
			// we can read and write the media
			externalStorageAvailable = externalStorageWriteable = true;
		}
		else if( Environment.MEDIA_MOUNTED_READ_ONLY.equals( externalStorageState ) ) {
			// we can only read the media
			externalStorageAvailable = true;
			externalStorageWriteable = false;
		}
		
		Resources res = null;
		if( context != null )
			res = context.getResources();
		
		if( externalStorageAvailable ) {
			// we can check if we have write permissions
			if( externalStorageWriteable ) {
				// we can read and write the media
				File sdCard = Environment.getExternalStorageDirectory();
				
				if( dir == null )
					result = sdCard.getAbsolutePath() + "/" + name;
				else
					result = sdCard.getAbsolutePath() + "/" + dir + "/" + name;
			}
			else {// we can only read the media
				// A toast is shown only on the main thread, so this method can be called from
				// background threads without posting UI work.
				if( res != null && Looper.getMainLooper().getThread() == Thread.currentThread() )
					Toast.makeText( context, res.getString(R.string.file_nonwritable_storage), Toast.LENGTH_SHORT ).show();
			}
		} else { // neither available nor readable. error...
			if( res != null && Looper.getMainLooper().getThread() == Thread.currentThread() )
				Toast.makeText( context, res.getString(R.string.file_storage_not_avail), Toast.LENGTH_SHORT ).show();
		}
	    
		return result;
	}
	
	/**
	 * The directory is not created here. Returns null unless external storage is writable.
	 */
	public static File getTracksDir(Context context) {
		return getExternalDir(context, "valnozo/tracks/");
	}
	
	/**
	 * dir is appended after a "/" to the external storage root. The File is returned whether or
	 * not it exists.
	 */
	private static File getExternalDir(Context context, String dir) {
		File result = null;
		
		// check external storage's availability
		String externalStorageState = Environment.getExternalStorageState();
		boolean externalStorageAvailable = false;
		boolean externalStorageWriteable = false;
		if( Environment.MEDIA_MOUNTED.equals( externalStorageState ) ) {
			// we can read and write the media
			externalStorageAvailable = externalStorageWriteable = true;
		}
		else if( Environment.MEDIA_MOUNTED_READ_ONLY.equals( externalStorageState ) ) {
			// we can only read the media
			externalStorageAvailable = true;
			externalStorageWriteable = false;
		}
		
		Resources res = null;
		if( context != null )
			res = context.getResources();
		
		if( externalStorageAvailable ) {
			// we can check if we have write permissions
			if( externalStorageWriteable ) {
				// we can read and write the media
				String targetPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + dir;
				result = new File(targetPath);
			}
			else {
				// we can only read the media
				if( res != null )
					Toast.makeText( context, res.getString(R.string.file_nonwritable_storage), Toast.LENGTH_SHORT ).show();
			}
		} else {
			// neither available nor readable. error...
			if( res != null )
				Toast.makeText( context, res.getString(R.string.file_storage_not_avail), Toast.LENGTH_SHORT ).show();
		}
	    
		return result;
	}

	/**
	 * Children are deleted first because a directory can only be deleted once it is empty.
	 * Failures to delete are ignored.
	 */
	public static void deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory()) {
		    for (File child : fileOrDirectory.listFiles())
		        deleteRecursive(child);
		}

		fileOrDirectory.delete();
	}
}
