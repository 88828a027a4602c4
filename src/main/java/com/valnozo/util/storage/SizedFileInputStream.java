/*
 * Opens a file for reading and keeps its length and absolute path as taken at open time.
 */
package com.valnozo.util.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class SizedFileInputStream extends FileInputStream {
	private final long length;
	private final String path;
	
	public SizedFileInputStream(File file) throws FileNotFoundException {
		super(file);
		// Read once, after the open succeeds; later changes to the file's size do not show in
		// getLength.
		length = file.length();
		path = file.getAbsolutePath();
	}
	
	public String getPath() {
		return path;
	}
	
	public long getLength() {
		return length;
	}

}
