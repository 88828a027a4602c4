/*
 * Zips a list of files into one archive and unpacks an archive into a target directory. The setter
 * sets the fields that the action uses. setBackup fills the path list and archive name that
 * backup() reads. setRestore sets the archive and destination and creates the destination, and
 * restore() then writes into it. The matching setter must therefore run first. Each action returns
 * true only when its whole pass ends without an exception; failures are logged.
 */
package com.valnozo.core;

import android.content.Context;
import android.util.Log;

import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.util.storage.FileStorage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class BackupEngine {
	/**
	 * Names relative to the app's files directory, placed after the profile preference files by
	 * setBackup(String).
	 */
	private String[] _bakupFiles = {
			"app_cache.xml", 
			"navi_cache.xml", 
			"comm_cache.xml", 
			"speed_apps.xml", 
			"speed_apps_cache.xml", 
			"media_apps.xml",
			"media_apps_cache.xml",
	};
    private String[] _files;
    private String _zipFile;
    private String _location;

    /**
     * Chunk size for both the read buffer and the BufferedInputStream wrapping each source file.
     */
    private static final int BUFFER = 4098;
    
    protected Context mContext = null;
    /**
     * Keeps the context that setBackup(String) needs.
     */
    public BackupEngine(Context ctx){
    	mContext = ctx;
    }

    /**
     * Paths are used as given, and each becomes its zip entry name.
     */
    public void setBackup(String files[], String zipFile) {
        _files = files;
        _zipFile = zipFile;
    }

    public void setBackup(String zipFile) {
        _zipFile = zipFile;

        String[] extraFiles = ProfileManager.getPreferencesFiles(mContext.getApplicationContext());

        // Profile files fill the first slots and fixed files start at offset extraFiles.length;
        // e.g. 2 profiles and 7 fixed names give 9 slots, fixed ones at indices 2 to 8.
        _files = new String[extraFiles.length+_bakupFiles.length];
        
		String prefsDir = FileStorage.getPrefsPath(mContext); 
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<extraFiles.length; i++) {
			if (extraFiles[i] != null) {
				sb.setLength(0);
				// Each profile name gives its preferences file, e.g. "/data/x/shared_prefs" and
				// "pkg_preferences" give "/data/x/shared_prefs/pkg_preferences.xml"; a null name
				// leaves its slot null.
				sb.append(prefsDir).append(File.separator).append(extraFiles[i]).append(".xml");
				_files[i] = sb.toString(); 
			}
		}
		File fDir = mContext.getFilesDir(); 
		String dir = fDir.getAbsolutePath();
		for (int i=0; i<_bakupFiles.length; i++) {
			String file = _bakupFiles[i];
			if (file != null) {
				sb.setLength(0);
				// A separator is added, so a files dir of "/data/x/files" and "app_cache.xml"
				// give "/data/x/files/app_cache.xml".
				sb.append(dir).append(File.separator).append(file);
				_files[i+extraFiles.length] = sb.toString(); 
			}
		}

    }

    // this returns boolean on a success
    public boolean backup() {
    	boolean res = false;
    	try {
            BufferedInputStream origin = null;
            FileOutputStream dest = new FileOutputStream(_zipFile);
            ZipOutputStream out = new ZipOutputStream(new
                BufferedOutputStream(dest));
            byte data[] = new byte[BUFFER];

            // Each entry is named by the file's full path, so restore to "/sdcard/r" puts
            // "/data/x/files/app_cache.xml" at "/sdcard/r/data/x/files/app_cache.xml".
            for(int i = 0; i < _files.length; i++) {
              Log.v("Compress", "Adding: " + _files[i]);
              FileInputStream fi = new
              FileInputStream(_files[i]);
              origin = new
              BufferedInputStream(fi, BUFFER);

              ZipEntry entry = new
              ZipEntry(_files[i]);
              out.putNextEntry(entry);
              int count;

              // Copies in BUFFER-sized chunks until read returns -1 at end of file.
              while ((count = origin.read(data, 0,
                BUFFER)) != -1) {
                out.write(data, 0, count);
              }
              origin.close();
            }

            // Closing writes the zip's central directory, so res becomes true only after that
            // succeeds.
            out.close();
            res = true;
          } catch(Exception e) {
            e.printStackTrace();
          }
    	return res;
      }

    public void setRestore(String zipFile, String location) {
        _zipFile = zipFile;
        _location = location;

        // An empty name makes _dirChecker create the destination directory itself.
        _dirChecker("");
      }

      public boolean restore() {
        boolean res = false;
        try  {
          FileInputStream fin = new FileInputStream(_zipFile);
          ZipInputStream zin = new ZipInputStream(fin);
          ZipEntry ze = null;
          while ((ze = zin.getNextEntry()) != null) {
            Log.v("Decompress", "Unzipping " + ze.getName());

            // Entries with a ".." path part are skipped so nothing lands outside _location; later
            // entries still run.
            if (!_isInsideLocation(ze.getName())) {
              Log.e("Decompress", "Skipping " + ze.getName());
              continue;
            }

            if(ze.isDirectory()) {
              _dirChecker(ze.getName());
            } else {
              // The path is plain concatenation with no separator added, so "/sdcard/r/" and
              // "a.xml" give "/sdcard/r/a.xml" but "/sdcard/r" gives "/sdcard/ra.xml".
              FileOutputStream fout = new FileOutputStream(_location + ze.getName());
              // Copies one byte at a time until read returns -1 at the end of the current entry.
              for (int c = zin.read(); c != -1; c = zin.read()) {
                fout.write(c);
              }

              zin.closeEntry();
              fout.close();
            }

           }
          zin.close();
          res = true;
        } catch(Exception e) {
          Log.e("Decompress", "unzip", e);
        }
        return res;
      }

      private static boolean _isInsideLocation(String name) {
        // Splits on both slash kinds, e.g. "a/../b" gives "a", "..", "b" and fails, while "..a"
        // passes since only an exact ".." part counts.
        for (String part : name.split("[/\\\\]")) {
          if (part.equals("..")) {
            return false;
          }
        }
        return true;
      }

      private void _dirChecker(String dir) {
        // Resolved by the same concatenation as restore; mkdirs also creates missing parents.
        File f = new File(_location + dir);

        if(!f.isDirectory()) {
          f.mkdirs();
        }
      }
}
