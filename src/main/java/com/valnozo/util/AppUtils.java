package com.valnozo.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.widget.Toast;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Shared static helpers. The static fields tablet and countryCode are process-wide and are changed
 * only by detectTablet and setCountryCode.
 */
public class AppUtils implements ToolColors {
	public static String packageName = "com.valnozo.speedometerpro";
	public static String flavor = "UlysseSpeedometerVf";

	/**
	 * One Rect is shared by every fitTextSize call. Callers lock on it so that concurrent
	 * measurements do not overwrite each other's bounds.
	 */
	static final Rect textBounds = new Rect();

	/**
	 * A CharsetEncoder keeps internal state and is not thread-safe, so calls to canEncodeAscii
	 * from several threads share this one instance.
	 */
	static CharsetEncoder asciiEncoder = Charset.forName("US-ASCII").newEncoder();

	private static boolean tablet = false;
	private static String countryCode = ""; 	// Country code, "us" when none is set

	/**
	 * Converts a location object to a short single-line form good to attach to a message.
	 * @param sb A stringbuilder that gets filled
	 * @param location The location to be converted
	 * @param locationSource The source of the location
	 */
	public static void appendLocationShort(StringBuilder sb, Location location, String locationSource) {
		final long time = location.getTime();
		// The date is written as %tD (month/day/year), followed by the 24-hour time, the zone name
		// and the numeric offset in the default locale and zone. The map link uses raw decimal
		// degrees, not the DMS text.
		sb.append(locationSource).append(": ")
		.append(String.format("%tD", time)).append(String.format(", %tk:%tM:%tS %tZ %tz", time, time, time, time, time))
		.append("; lat: ")
		.append(formatCoordinate(location.getLatitude(), true))
		.append("; lon: ")
		.append(formatCoordinate(location.getLongitude(), false))
		.append("; url: http://maps.google.com/maps?q=loc:").append(Double.toString(location.getLatitude())).append(',').append(Double.toString(location.getLongitude()));
	}

	/**
	 * This is the multi-line form of appendLocationShort. A range line is added only when the fix
	 * reports an accuracy. A null address is appended as the text "null".
	 */
	public static void appendLocationLong(StringBuilder sb, Location location, String address) {
		final long time = location.getTime();
		sb.append(String.format("%td %tB %tY", time, time, time)).append(String.format(", %tk:%tM:%tS %tZ %tz", time, time, time, time, time))
		.append("\nlat: ")
		.append(formatCoordinate(location.getLatitude(), true))
		.append("\nlon: ")
		.append(formatCoordinate(location.getLongitude(), false));

		if (location.hasAccuracy()) {
			sb.append("\nrange: ");
			appendAccuracy(sb, location);
		}

		sb.append("\naddress: ").append(address);

		sb.append("\nurl: http://maps.google.com/maps?q=loc:").append(Double.toString(location.getLatitude())).append(',').append(Double.toString(location.getLongitude()));
	}

	public static void appendAccuracy(StringBuilder sb, Location location) {
		final float acc = location.getAccuracy();
		final float roundacc = Math.round(acc);
		// The accuracy is rounded to whole metres before converting to feet. For example, 12.4 m
		// becomes 12 and 12 × 3.281 = 39.37, which rounds to 39 ft. Because roundacc is a float,
		// it prints as "12.0".
		sb.append(roundacc).append(" m / ").append(Math.round(roundacc * 3.281)).append(" ft");
	}

	public static String formatCoordinate(double coordinate, boolean isLatitude) {
		double a = Math.abs(coordinate);

		// The sign is stripped before flooring, so -33.5 gives 33° 30' 0.00" S rather than -34°.
		final int degrees = (int) Math.floor(a);
		final int minutes = (int) Math.floor(60.*(a - degrees));
		// For a = 10.5125: 60 × 0.5125 = 30.75, so minutes = 30 and seconds = 0.75 × 60 = 45.00.
		final float seconds = (float) (60.*(a  - degrees) - minutes) * 60.f;
		final char hemisphere = (isLatitude ? (coordinate < 0 ? 'S' : 'N') : (coordinate < 0 ? 'W' : 'E'));
		return String.format("%d° %d\' %.2f\" %c", degrees, minutes, seconds, hemisphere);
	}

	public static int toGrayscale(int color) {
		// Luma weights 0.2989/0.587/0.114. The sum is truncated, not rounded, so pure white (sum
		// 0.9999) gives 254, not 255.
		final int brt = (int) ((Color.red(color)/255f*0.2989f
				+ Color.green(color)/255f*0.587f
				+ Color.blue(color)/255f*0.114) * 255.);
		final int a = Color.alpha(color);
		return Color.argb(a, brt, brt, brt);
	}

	/**
	 * Darken a color, keeping its alpha
	 * @param color The color to darken
	 * @param darkenValue Fraction of brightness to remove; values of 1 or more leave the color as is
	 * @return The darkened color
	 */
	public static int darkenColor(int color, float darkenValue) {
		float[] hsv = new float[3];
		final int alpha = Color.alpha(color);
		Color.colorToHSV(color, hsv);
		// A value of 1 or more is treated as 0, so the color stays unchanged instead of going
		// black. Negative values brighten the color, because V is multiplied by more than 1.
		darkenValue = darkenValue >= 1.f ? 0.f : darkenValue;
		hsv[2] *= (1f-darkenValue);
		color = Color.HSVToColor(alpha, hsv);
		return color;
	}

    /**
     * Get the two-letter country code from the SIM card.
     *
     * @param context the context
     *
     * @return the two-letter country code
     */
    public static String getSimCountry(Context context)
    {
        // The "us" fallback is used only when there is no TelephonyManager. Otherwise the SIM's
        // value is returned as is, and it may be empty.
        String s = "us";
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null)
        {
            s = telephonyManager.getSimCountryIso();
        }

        return s;
    }

	/**
	 * The width is measured at size inset and the size is scaled down linearly. For example, text
	 * that measures 200 px at size 20 in a 150 px box gives 15. The result is never larger than
	 * inset. The paint is left at size inset, so callers restore it themselves.
	 */
	public static float fitTextSize(String text, float inset, int totalWidth, Paint paint, int offsetStart, int offsetEnd) {
		synchronized (textBounds) {
			paint.setTextSize(inset);
			paint.getTextBounds(text, offsetStart, offsetEnd, textBounds);
			return (totalWidth < textBounds.width() ? inset * ((float) totalWidth / textBounds.width()) : inset);
		}
	}

	public static float fitTextSize(String text, float inset, int totalWidth, Paint paint) {
		return fitTextSize(text, inset, totalWidth, paint, 0, text.length());
	}

	public static void drawFittedText(Canvas canvas, int x, int y, int totalWidth, String text, Paint paint) {
		if (text == null || text.length() == 0) {
			return;
		}
		paint.setTextAlign(Paint.Align.CENTER);

		// Is this text multiple lines?
		final int index = text.indexOf('\n', 1);
		if (index == -1) {
			// Just handle one line
			float textSize = paint.getTextSize();
			float fitSize = fitTextSize(text, textSize, totalWidth, paint);
			if (fitSize < textSize) {
				paint.setTextSize(fitSize);
			}
			canvas.drawText(text, 0, text.length(), x, y, paint);
			if (fitSize < textSize) {
				paint.setTextSize(textSize);
			}

		} else {
			// Handle two lines
			float textSize = paint.getTextSize();
			float fitSize = fitTextSize(text, textSize, totalWidth, paint, 0, index);
			if (fitSize < textSize) {
				paint.setTextSize(fitSize);
			}
			// The two lines sit half a text height above and below y, centred on x. The second
			// line is fitted starting from the first line's size, so it is never larger than the
			// first.
			canvas.drawText(text, 0, index, x, y - paint.getTextSize()/2f, paint);
			fitSize = fitTextSize(text, paint.getTextSize(), totalWidth, paint, index+1, text.length());
			if (fitSize < paint.getTextSize()) {
				paint.setTextSize(fitSize);
			}
			canvas.drawText(text, index+1, text.length(), x, y + paint.getTextSize()/2f, paint);
			// This restores the caller's size, because fitTextSize left the paint changed.
			paint.setTextSize(textSize);
		}
	}

	/**
	 * The result is false when the package cannot be found or when the installer is anything other
	 * than the Play Store package.
	 */
	protected static boolean isInstalledFromPlayStore(Context context) {
        final PackageManager pm = context.getPackageManager();
        boolean installedFromPlayStore = false;
        try {            
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), 0);
            String installerPackageName = pm.getInstallerPackageName(ai.packageName);
            installedFromPlayStore = "com.android.vending".equals(installerPackageName);
        } catch (PackageManager.NameNotFoundException e) {
            // do nothing
        }
        return installedFromPlayStore;
    }
	
	public static boolean isInProcess(Context c, final String processName) {
		final ApplicationInfo appInfo = c.getApplicationInfo();
		// The result is true only when the app was installed from the Play Store and its process
		// name contains processName.
		return (appInfo.processName != null && isInstalledFromPlayStore(c) ? appInfo.processName.contains(processName) : false);
    }

	static public Calendar getUtcCalendar(final long time) {
		// The instant is set while in UTC and then viewed in the local zone. The milliseconds
		// value stays the same, and only the field breakdown changes.
		final Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.setTimeInMillis(time);
		cal.setTimeZone(TimeZone.getDefault());
		return cal;
	}

	static public void setUtcTime(final Calendar cal, final long time) {
		// Set incoming UTC milliseconds
		cal.setTimeZone(TimeZone.getTimeZone("UTC"));
		cal.setTimeInMillis(time);
		// Switch back to local timezone
		cal.setTimeZone(TimeZone.getDefault());
	}

	/**
	 * Test if specified string can be encoded in ASCII.
	 * @param str The string to be encoded
	 * @return Whether the string can be encoded in ASCII or not
	 */
	public static boolean canEncodeAscii(String str) {
		return asciiEncoder.canEncode(str);
	}

	/**
	 * See if network is available
	 */
	public static boolean isNetworkAvailable(Context c) {
		ConnectivityManager cm = (ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// if no network is available networkInfo will be null
		// otherwise check if we are connected
		if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	/**
	 * Wraps a string at the last space before the given column
	 * @param str The string to be wrapped
	 * @param column Character count at which to wrap
	 * @return The wrapped string
	 */
	public static String wrapText(String str, int column) {
		final StringBuilder sb = new StringBuilder();
		int start = 0;
		int end = -1;
		int length = str.length();
		for (int i=0; i<length; i++) {
			if (str.charAt(i) == ' ') {
				end = i;
			}
			// The cut is made at the last space seen. If no space has appeared since start, the
			// word is cut at the column instead.
			if (i-start >= column) {
				if (end < start) {
					end = i - 1;
				}
				sb.append(str.subSequence(start, end+1)).append('\n');
				start = end + 1;
			}
		}
		return sb.append(str.subSequence(start, str.length())).toString();
	}

	/**
	 * Parse an integer but fall back to a provided default value if unable
	 * @param numberString String that contains (supposedly) a number
	 * @param defaultValue Value to fall back on if a number cannot be parsed
	 * @return Either a parsed number, or the default value if there was trouble parsing
	 */
	public static int parseIntOrDefault(final String numberString, int defaultValue) {
		int parsedValue = defaultValue;

		try {
			// A null string throws NumberFormatException, so it also yields the default.
			parsedValue = Integer.parseInt(numberString);
		} catch (NumberFormatException parseException) {
			// Leave returned value as defaultValue
		}

		return parsedValue;
	}

	public static float parseFloatOrDefault(final String numberString, float defaultValue) {
		float parsedValue = defaultValue;

		try {
			// Float.parseFloat throws NullPointerException on null, so a null string is not caught
			// here.
			parsedValue = Float.parseFloat(numberString);
		} catch (NumberFormatException parseException) {
			// Leave returned value as defaultValue
		}

		return parsedValue;
	}

	public static long parseLongOrDefault(final String numberString, long defaultValue) {
		long parsedValue = defaultValue;

		try {
			// As with ints, null and out-of-range values fall back to the default.
			parsedValue = Long.parseLong(numberString);
		} catch (NumberFormatException parseException) {
			// Leave returned value as defaultValue
		}

		return parsedValue;
	}

	/**
	 * Check if media is present, and properly mounted
	 * @param context Context used to show warnings
	 * @param warnRO Warning shown when the media is read-only, or null
	 * @param warnSD Warning shown when no media is available, or null
	 * @return directory path or null
	 */
	public static String getStorageDir(Context context, String warnRO, String warnSD) {
		final String state = Environment.getExternalStorageState();

		boolean mExternalStorageAvailable = false;
		boolean mExternalStorageWriteable = false;
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		} else {
			// Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write
			mExternalStorageAvailable = mExternalStorageWriteable = false;
		}

		String path = null;
		if (mExternalStorageAvailable) {
			if (mExternalStorageWriteable) {
				path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/valnozo/meters/";
			} else {
				if (warnRO != null) {
					Toast.makeText(context, warnRO, Toast.LENGTH_LONG).show();
				}
			}
		} else if (warnSD != null) {
			Toast.makeText(context, warnSD, Toast.LENGTH_LONG).show();
		}

		return path;
	}

	public static boolean isTablet() {
		return tablet;
	}


	/**
	 * Switch to tablet mode?
	 * @param context Context of the activity
	 * @return Whether the screen is xlarge with one of the known densities
	 */
	public static boolean detectTablet(Context context) {
		boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
		if (xlarge) {
			DisplayMetrics metrics = new DisplayMetrics();
			// The context must be an Activity, or the cast throws.
			Activity activity = (Activity) context;
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

			if (metrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT || metrics.densityDpi == DisplayMetrics.DENSITY_HIGH || metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM ||
					metrics.densityDpi == DisplayMetrics.DENSITY_TV || metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH) {
				// tablet is only ever set to true here and is never reset by a later call.
				tablet = true;
			}
			else {
				xlarge = false;
			}
		}
		return xlarge;
	}

	public static float identity(float f) {
		return f;
	}

	/** 
	 * Set the country code; "us" is used when none is given
	 * @param s ISO country code
	 */
	public static void setCountryCode(String s) {
		// A null or empty value maps to "us".
		if (s != null && s.length() != 0) {
			countryCode = s;
		} else {
			countryCode = "us";
		}
	}

	public static boolean isPackageInstalled(Context context, String packagename) {
		PackageManager pm = context.getPackageManager();
		boolean installed = false;
		try {
			pm.getPackageInfo(packagename, PackageManager.GET_META_DATA);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}

}
