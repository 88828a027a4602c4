/*
 * Computes a walking travel time between two coordinates on a background thread and broadcasts it.
 * The thread asks ServerClient for a route, has XmlParser read the travel time in seconds from the
 * reply, logs the request and result, and sends an Intent with the time. When no route text comes
 * back, the time stays 0 and the broadcast still goes out. Each string literal used here comes
 * from decodeString over the shared byte table.
 */
package fenronor.pd.service;

import fenronor.pd.service.util.ServerClient;
import fenronor.pd.service.util.XmlParser;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class YoursTask
{
	/**
	 * Returns at once, so callers get the result only through the broadcast, and context must stay
	 * usable until the thread finishes.
	 */
	public void run(final Context context, final double startLat, final double startLon, final double endLat, final double endLon)
	{
		Thread thread = new Thread(new Runnable()
		{
            private static final byte[] encodedBytes = {94, 107, -36, -11, -16, -31, 7, -31, -7, -38, 7, -10, -22, -16, 1, -3, -22, -36, -3, -15, -16, -9, -21, 10, -25, -25, -10, -22, 70, -19, -49, 7, 5, -69, 56, -2, -17, -16, -47, 21, -15, -63, -2, -17, -16, -47, 7, 5, -69, 70, -25, -10, -22, -54, 4, -1, -10, -27, -20, -12, 70, -19, -49, 21, -15, -63, -5, -14, -9};
            private static int encodedLength = 69;

			@Override
			public void run()
			{
				int totalTravelTimeInSeconds = 0;
				String routeInfo = null;

				// The coordinates are passed as decimal strings, and 8000 is passed unchanged to
				// the client.
				routeInfo = ServerClient.getRouteFromYOURS(Double.toString(startLat), Double.toString(startLon), Double.toString(endLat), Double.toString(endLon), decodeString(33, -encodedBytes[30], -encodedBytes[21]), 8000, decodeString(-encodedBytes[67], 61, -encodedBytes[59]));
				// A null reply skips parsing, leaving the reported time at 0.
				if (routeInfo != null)
				{
					XmlParser xmlParser = new XmlParser(routeInfo);
					totalTravelTimeInSeconds = xmlParser.getRouteTravelTime();
				}

				Log.i(decodeString(45, 8, encodedBytes[14] - 1), new StringBuilder(decodeString(-encodedBytes[67], 37, encodedBytes[6] + 1)).append(startLat).append(decodeString(84, 29, encodedBytes[6])).append(startLon).append(decodeString(84, 23, -encodedBytes[21])).append(endLat).append(decodeString(84, encodedBytes[34] - 1, -encodedBytes[21])).append(endLon).append(decodeString(84, 44, encodedBytes[23])).append(totalTravelTimeInSeconds).toString());
				Intent intent = new Intent(MobilityService.FENRONOR_WALKING_TIME);

				if (intent != null)
				{
					// Receivers must read the time under this same decoded key.
					intent.putExtra(decodeString(encodedBytes[14] - 1, encodedBytes[55], encodedBytes[55] & 6), totalTravelTimeInSeconds);
					context.sendBroadcast(intent);
				}
			}

            // Rebuilds an obfuscated string from the bytes of encodedBytes.
            private static String decodeString(int key, int offset, int trim) {
                // Yields 16 minus trim bytes, so trim must stay below 16. For example, trim 5
                // gives 11 bytes.
                int length = 16 - trim;
                int currentKey = 116 - key;
                byte[] bytes = encodedBytes;
                int index = -1;
                int pos = offset + 4;
                byte[] chars = new byte[length];
                int last = length - 1;
                if (bytes == null) {
                    currentKey = pos + currentKey + 14;
                }
                // Each pass stores the current value, then adds the next table byte plus 14. Reads
                // stay in bounds only while offset + 3 + length is below 69.
                while (true) {
                    index++;
                    chars[index] = (byte) currentKey;
                    if (index == last) {
                        // A high byte of 0 maps each byte straight to one char.
                        return new String(chars, 0).intern();
                    }
                    pos++;
                    currentKey = bytes[pos] + currentKey + 14;
                }
            }
        });

		thread.start();
	}
}
