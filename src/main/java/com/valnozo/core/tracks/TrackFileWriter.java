package com.valnozo.core.tracks;

import android.location.LocationManager;

import com.valnozo.lib.track.TrackPoint;

import java.io.File;

/**
 * Interface for local file exporter.
 *
 */
public interface TrackFileWriter {
  /**
   * 
   * Interface the caller can use to register for get updates as the number of
   * locations compete gets updated.
   */
  interface OnWriteListener {
    /**
     * Notifies there is more write progress.
     * 
     * @param currentNumberOfLocations the number of locations written so far
     * @param totalNumberOfLocations the total number of locations to write
     */
    void onWrite(int currentNumberOfLocations, int totalNumberOfLocations);
  }

  /**
   * Interface fields are implicitly public static final, so this one factory instance is shared by
   * all writers.
   */
  final TrackPointFactory DEFAULT_LOCATION_FACTORY = new TrackPointFactory() {
    public TrackPoint createLocation() {
      // Every point it creates is tagged with the GPS provider name.
      return new TrackPoint(LocationManager.GPS_PROVIDER);
    }
  };

  /**
   * Factory class for creating new instances of locations.
   */
  interface TrackPointFactory {
    /**
     * Creates a new location object.
     */
    TrackPoint createLocation();
  }

  /**
   * Sets a specific directory for writing the files.
   * 
   * @param directory the directory to write the file or null if a directory should be selected by
   *          the writer
   */
  void setDirectory(File directory);

  /**
   * Writes the track.
   */
  void writeTrack();

 
  /**
   * Sets on write listener for progress update.
   * 
   * @param onWriteListener on write listener
   */
  void setOnWriteListener(TrackFileWriter.OnWriteListener onWriteListener);

  /**
   * Returns true if writing the track through normal termination. Hence it returns false if the
   * writing was stopped.
   */
  boolean wasSuccess();

  /**
   * Returns the error message id.
   */
  int getErrorMessage();

  /**
   * Stops writing the track.
   */
  void stopWriteTrack();

  /**
   * returns track file absolute path
   */
  String getAbsolutePath();
  
  
}
