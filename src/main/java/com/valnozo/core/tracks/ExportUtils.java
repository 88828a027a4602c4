package com.valnozo.core.tracks;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Pair;

import com.valnozo.core.R;
import com.valnozo.lib.track.Track;
import com.valnozo.lib.track.TrackStatistics;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Convenience class for creating export files.
 *
 */
public class ExportUtils {

  /**
   * The HTML and text separators are chosen by the same flag so one builder produces either
   * format.
   */
  private static final String HTML_PARAGRAPH_SEPARATOR = "<p>";
  private static final String HTML_LINE_BREAK = "<br>";
  private static final String TEXT_PARAGRAPH_SEPARATOR = "\n\n";
  private static final String TEXT_LINE_BREAK = "\n";
  
  // Example 2008-08-08T20:43:59.123Z
  private static final SimpleDateFormat ISO_8601_DATE_TIME_FORMAT = new SimpleDateFormat(
      "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
  static {
    // The pattern ends in a literal 'Z', so the formatter must run in UTC for the suffix to be
    // true.
    ISO_8601_DATE_TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
  }

  // Example 2008-08-08T20:43:59
  private static final SimpleDateFormat ISO_8601_BASE = new SimpleDateFormat(
      "yyyy-MM-dd'T'HH:mm:ss");
  static {
    ISO_8601_BASE.setTimeZone(TimeZone.getTimeZone("UTC"));
  }

  /**
   * Formats as CDATA.
   * 
   * @param text the text to wrap in CDATA.
   * @return the CDATA formatted string.
   */
  public static String formatCData(String text) {
    // Each "]]>" inside the text is split across two CDATA sections, since that sequence would
    // otherwise end the section early; e.g. "a]]>b" becomes "<![CDATA[a]]]]><![CDATA[>b]]>".
    return "<![CDATA[" + text.replaceAll("]]>", "]]]]><![CDATA[>") + "]]>";
  }

  /**
   * Formats a date time in ISO 8601 format.
   * 
   * @param time time to format
   */
  public static String formatDateTimeIso8601(long time) {
    // SimpleDateFormat keeps state while formatting, so these shared static instances are not safe
    // to use from several threads at once.
    return ISO_8601_DATE_TIME_FORMAT.format(time);
  }

  /**
   * Writes a string with the given format. Joins the string with the line separator and writes it to
   * the String Builder.
   * 
   * @param text text to write
   * @param builder string builder
   * @param format string format
   * @param lineSeparator line separator
   */
  private static void writeString(String text, StringBuilder builder, String format, String lineSeparator) {
    // format must contain exactly one %1$s or %s placeholder for the text.
    builder.append(String.format(format, text));
    builder.append(lineSeparator);
  }

  /**
   * Formats date time as the date followed by the time.
   * 
   * @param context the context
   * @param time the time
   */
  public static String formatDateTime(Context context, long time) {
    String date = DateFormat.getDateFormat(context).format(time);
    String time_str = DateUtils.formatDateTime(
        context, time, DateUtils.FORMAT_SHOW_TIME).toString();

    return new StringBuilder().append(date).append(" ").append(time_str).toString();
  }

  /**
   * Formats relative date time following the same algorithm as
   * DateUtils.getRelativeTimeSpanString, but no under "1 minute".
   * 
   * @param context the context
   * @param time the time
   */
  public static String formatRelativeDateTime(Context context, long time) {
    long now = Calendar.getInstance().getTimeInMillis();
    // Times more than seven days old get an absolute date and time; newer ones get a relative span
    // with minute resolution.
    if (now - time > 7 * DateUtils.DAY_IN_MILLIS) {
      return formatDateTime(context, time);
    } else {
      return DateUtils.getRelativeTimeSpanString(
          time, now, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
    }
  }
  
  /**
   * Formats elapsed time.
   *
   * @param time the time
   */
  public static String formatElapsedTime(long time) {
	  // Input is in milliseconds, while DateUtils.formatElapsedTime takes seconds; e.g. 95000 ms
	  // becomes "01:35".
	  return DateUtils.formatElapsedTime(time / 1000);
  }
  
  public static String formatElapsedTimeWithHour(long time) {
	  String t = formatElapsedTime(time);
	  String [] tt = TextUtils.split(t, ":");
	  // Durations under an hour have only two fields, so an hour field is added: "01:35" becomes
	  // "0:01:35".
	  if (tt.length == 2)
		  t = "0:" + t;
	  return t;
  }

  /**
   * Generates a description from track.
   * @param track the track
   * @return the description
   */
  public static String generateDescription(Context context, Track track, boolean html) {
    String paragraphSeparator = html ? HTML_PARAGRAPH_SEPARATOR : TEXT_PARAGRAPH_SEPARATOR;
    String lineSeparator = html ? HTML_LINE_BREAK : TEXT_LINE_BREAK;
    
    StringBuilder builder = new StringBuilder();
    
    String link1 = (html) ? ("<a href='http://www.app-vendor.example'>") : "";
    String link2 = (html) ? "</a>" : "";
    builder.append("Created by ").append(link1).append("Ulysse Speedometer").append(link2).append(" for Android");
    builder.append(paragraphSeparator);
    writeString(track.getName(), builder, "Name: %1$s", lineSeparator);
    writeString(track.getCategory(), builder, "Activity type: %1$s", lineSeparator);
    writeString(track.getDescription(), builder, "Description: %1$s", lineSeparator);

    builder.append(generateTripStatisticsDescription(track.getStat(), html, context));

    return builder.toString();
  }

  /**
   * Generates the trip's statistics description.
   * 
   * @param tripStatistics the trip statistics
   * @param html true if html is the output format
   * @param context the context
   */
  private static String generateTripStatisticsDescription(
      TrackStatistics tripStatistics, boolean html, Context context) {
    String lineSeparator = html ? HTML_LINE_BREAK : TEXT_LINE_BREAK;
    StringBuilder builder = new StringBuilder();
    writeDistance(tripStatistics.getDistance(), builder, R.string.description_total_distance,
        lineSeparator, context);
    writeTime(tripStatistics.getTotalTime(), builder, R.string.description_total_time,
        lineSeparator, context);
    writeTime(tripStatistics.getMovingTime(), builder, R.string.description_moving_time,
        lineSeparator, context);
    // The converted speeds are kept so the pace lines below reuse the same values.
    Pair<Double, Double> avgSpeed = writeSpeed(tripStatistics.getTotalAverageSpeed(),
        builder, R.string.description_average_speed, lineSeparator, context);
    Pair<Double, Double> avgMovingSpeed = writeSpeed(tripStatistics.getAverageSpeed(),
        builder, R.string.description_average_moving_speed, lineSeparator, context);
    Pair<Double, Double> maxSpeed = writeSpeed(tripStatistics.getMaxSpeed(),
        builder, R.string.description_max_speed, lineSeparator, context);
    writePace(avgSpeed, builder, R.string.description_average_pace, lineSeparator, context);
    writePace(avgMovingSpeed, builder, R.string.description_average_moving_pace, lineSeparator,
        context);
    writePace(maxSpeed, builder, R.string.description_fastest_pace, lineSeparator, context);
    writeElevation(tripStatistics.getMaxElevation(), builder,
        R.string.description_max_elevation, lineSeparator, context);
    writeElevation(tripStatistics.getMinElevation(), builder,
        R.string.description_min_elevation, lineSeparator, context);
    writeElevation(tripStatistics.getElevationGain(), builder,
        R.string.description_elevation_gain, lineSeparator, context);
    writeGrade(tripStatistics.getMaxGrade(), builder, R.string.description_max_grade,
        lineSeparator, context);
    writeGrade(tripStatistics.getMinGrade(), builder, R.string.description_min_grade,
        lineSeparator, context);
    String dateTime = formatDateTime(context, tripStatistics.getStartTime());
    builder.append(context.getString(R.string.description_recorded_time, dateTime));
    builder.append(lineSeparator);

    return builder.toString();
  }

  /**
   * Writes the total distance.
   * 
   * @param distance the total distance in meters
   * @param builder the string builder
   * @param id the id of the description
   * @param lineSeparator the line separator
   * @param context the context
   */
  private static void writeDistance(double distance, StringBuilder builder, int id,
      String lineSeparator, Context context) {
    // 0.000621 is miles per meter; e.g. 10000 m gives 10 km and 6.21 mi.
    double distanceKm = distance * 0.001;
    double distanceMi = distance * 0.000621;
    builder.append(context.getString(id, distanceKm, distanceMi));
    builder.append(lineSeparator);
  }

  /**
   * Writes the time with the given string id.
   * 
   * @param time the time in milliseconds
   * @param builder the string builder
   * @param id the id of the description
   * @param lineSeparator the line separator
   * @param context the context
   */
  private static void writeTime(long time, StringBuilder builder, int id,
      String lineSeparator, Context context) {
    builder.append(context.getString(id, formatElapsedTime(time )));
    builder.append(lineSeparator);
  }

  /**
   * Writes the speed.
   * 
   * @param speed the speed in m/s
   * @param builder the string builder
   * @param id the id of the description
   * @param lineSeparator the line separator
   * @param context the context
   * 
   * @return the speed in km/h, mi/h
   */
  @SuppressWarnings("boxing")
  private static Pair<Double, Double> writeSpeed(double speed, StringBuilder builder,
      int id, String lineSeparator, Context context) {
    // 1 m/s is 3.6 km/h and 2.236936 mi/h; e.g. 10 m/s gives 36 km/h and 22.37 mi/h.
    double speedKmh = speed * 3.6;
    double speedMih = speed * 2.236936;
    builder.append(context.getString(id, speedKmh, speedMih));
    builder.append(lineSeparator);
    return Pair.create(speedKmh, speedMih);
  }

  /**
   * Writes the pace.
   * 
   * @param speed the speed pair in km/h and mi/h
   * @param builder the string builder
   * @param id the string id of the description
   * @param lineSeparator the line separator
   * @param context the context
   */
  @SuppressWarnings("boxing")
  private static void writePace(Pair<Double, Double> speed, StringBuilder builder, int id,
      String lineSeparator, Context context) {
    double paceMinPerKm = getPace(speed.first);
    double paceMinPerMi = getPace(speed.second);
    builder.append(context.getString(id, paceMinPerKm, paceMinPerMi));
    builder.append(lineSeparator);
  }

  /**
   * Writes the elevation.
   * 
   * @param elevation the elevation in m
   * @param builder the string builder
   * @param id the string id of the description
   * @param lineSeparator the line separator
   * @param context the context
   */
  private static void writeElevation(double elevation, StringBuilder builder, int id,
      String lineSeparator, Context context) {
    long elevationM = Math.round(elevation);
    // 3.281 is feet per meter; e.g. 100 m gives 328 ft.
    long elevationFt = Math.round(3.281 * elevation);
    builder.append(context.getString(id, elevationM, elevationFt));
    builder.append(lineSeparator);
  }

  /**
   * Writes the grade.
   * 
   * @param grade the grade
   * @param builder the string builder
   * @param id the string id of the description
   * @param lineSeparator the line separator
   * @param context the context
   */
  private static void writeGrade(double grade, StringBuilder builder, int id,
      String lineSeparator, Context context) {
    // NaN or infinite grades, as from a zero horizontal distance, are shown as 0%.
    if (Double.isNaN(grade) || Double.isInfinite(grade)) {
      grade = 0;
    }
    // Grade is a ratio; e.g. 0.053 rounds to 5%.
    long gradePercentage = Math.round(grade * 100);
    builder.append(context.getString(id, gradePercentage));
    builder.append(lineSeparator);
  }

  /**
   * Gets the pace in minutes/unit.
   * 
   * @param speed the speed
   */
  private static double getPace(double speed) {
    // Minutes per unit from speed per hour; e.g. 12 km/h gives 5 min/km. Zero speed gives 0 rather
    // than infinity.
    return speed != 0 ? 60 / speed : 0.0;
  }
	
	static public void exportTrackAsGPX(Context context, Track track, boolean addSpeed, boolean addAccuracy) {
	    track.saveAs(new GpxWriter(context, addSpeed, addAccuracy));
	}

	static public void exportTrackAsKml(Context context, Track track) {
	    track.saveAs(new KmlWriter(context));
	}

}
