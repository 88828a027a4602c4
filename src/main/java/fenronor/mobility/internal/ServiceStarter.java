/*
 * Builds an intent for MobilityService and starts it. The two shortcut methods pass one fixed
 * action to startService, which checks its arguments, logs, copies the extras and then records the
 * source. Every string it uses is rebuilt by decode from encodedData.
 */
package fenronor.mobility.internal;

import fenronor.pd.service.MobilityService;
import fenronor.pd.service.ServiceLoggingSettings;
import fenronor.pd.service.util.StartServiceSource;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Util methods for starting the service
 * 
 */
public final class ServiceStarter {

	/**
	 * Byte table read by decode; each caller's index plus indexBase selects where its string
	 * starts.
	 */
	private static byte[] encodedData = {};
	private static int baseValue = 119;
	private static int charSeed = 950782822;
	private static int indexBase = 1364841991;
	private static int counter = 0;
	private static int state = 1;

	ServiceStarter() {
	}

	/**
	 * Internal start service method, takes all possible arguments
	 */
	public static void startService(final Context from, final String action,
			final StartServiceSource source, final Bundle extras) {
		// Checked first since source.name() below would otherwise fail; the message is the same
		// decoded string later used as the source extra key.
		if (source == null) {
			throw new NullPointerException(
					decode(-1364841991, -950782707).intern());
		}
		if (action == null) {
			throw new NullPointerException(
					decode(-1364841985, -950782725).intern());
		}
		final String sourceString = source.name();
		final Intent serviceIntent = new Intent(from, MobilityService.class);
		serviceIntent.setAction(action);
		// Logs the action, source and extras before the intent is sent, so the entry exists even
		// if startService throws.
		LogManager.getInstance().log(ServiceLoggingSettings.LogType.e,
				decode(-1364841979, -950782757).intern() + action,
				decode(-1364841935, -950782739).intern() + sourceString,
				decode(-1364841927, -950782753).intern() + PointSerializer.bundleToString(extras));
		if (extras != null) {
			serviceIntent.putExtras(extras);
		}
		// putExtra() comes after putExtras() so that the source given as
		// parameter overrides any source contained in the extras
		serviceIntent.putExtra(decode(-1364841991, -950782707).intern(), sourceString);
		// try and start the service
		from.startService(serviceIntent);
	}

	/**
	 * Start Service with extras
	 */
	public static void startServiceWithExtras(final Context from,
			final StartServiceSource source, final Bundle extras) {
		// Same decoded action as startServiceNoExtras; the two differ only in passing extras.
		startService(from, decode(-1364841919, -950782725).intern(), source, extras);
	}

	/**
	 * Start Service without extras
	 */
	public static void startServiceNoExtras(final Context from,
			final StartServiceSource source) {
		startService(from, decode(-1364841919, -950782725).intern(), source, null);
	}

	/**
	 * Decodes a string from the encoded data table.
	 */
	private static String decode(int index, int seedOffset) {
		StringBuilder builder = new StringBuilder();
		int length = baseValue - 120;
		int shift;
		// With baseValue 119 the length is -1, so shift becomes 1 and the real length is read from
		// the table entry at indexBase + index, e.g. 0 for index -1364841991.
		if (length == -1) {
			counter = (state + 61) % 128;
			shift = 1;
		} else {
			shift = 0;
		}
		if (shift != 0) {
			if (encodedData != null) {
				length = (byte) (encodedData[indexBase + index] + baseValue);
			} else {
				length = (short) (((short[]) null)[indexBase + index] + baseValue);
			}
		}
		if (length > 0) {
			counter = (state + 41) % 128;
			// With shift 1 and length L, reading starts L - 1 entries past the length byte and
			// walks back to the entry just after it, each value added to the previous char.
			int position = index + length - 2 + indexBase + shift;
			char current = (char) (charSeed + seedOffset);
			builder.append(current);
			for (int i = 1; i < length; i++) {
				if (encodedData != null) {
					current = (char) (encodedData[position] + current);
				} else {
					current = (char) (((short[]) null)[position] + current);
				}
				position--;
				builder.append(current);
			}
		}
		return builder.toString();
	}

}
