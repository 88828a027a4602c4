/*
 * Starts a new background thread that sends the location fields as decimal strings to
 * HttpClient2.queryService, reads an integer from the XML reply, and broadcasts that integer in an
 * Intent through the service. When the query returns null, the broadcast is still sent with the
 * value 0. Each call starts its own thread, so broadcasts from overlapping calls can arrive in any
 * order. The action, the extra key and the query argument come from a local decode helper that
 * matches the one in EncodedEntry except that it accepts null input.
 */
package fenronor.mobility.internal;

import fenronor.pd.internal.HttpClient2;
import fenronor.pd.service.MobilityService;

import android.content.Intent;

public final class LocationBroadcaster {
	public final void broadcastLocation(final MobilityService service, final double latitude, final double longitude, final double accuracy, final double altitude) {
		new Thread(new Runnable() {
			@Override
			public final void run() {
				// 0 is the value sent when no reply is received.
				int region = 0;
				String region2 = Double.toString(latitude);
				String region3 = Double.toString(longitude);
				String region4 = Double.toString(accuracy);
				String region5 = Double.toString(altitude);
				decode(true, new String(""), new int[]{}).intern();
				String xml = HttpClient2.queryService(region2, region3, region4, region5, decode(false, new String(""), new int[]{}).intern());
				// Only a non-null reply is parsed, so an empty query result never reaches
				// XmlReader.
				if(xml != null) {
					region = new XmlReader(xml).readInt();
				}
				
				Intent intent = new Intent(decode(false, new String(""), new int[]{}).intern());
				// A null input skips the flag step, so the table chars are used directly before
				// the rotation, reversal and offset stages.
				intent.putExtra(decode(true, null, new int[]{}).intern(), region);
				service.sendBroadcast(intent);
			}
			private static char[] keyChars = {};
			
			// Decodes an obfuscated string from the key table.
			private static String decode(boolean reverse, String input, int[] params) {
				try {
					// A null input yields null bytes, which selects the branch that copies the
					// table chars unchanged.
					byte[] bytes = input != null ? input.getBytes("") : (byte[]) (Object) input;
					int offset = params[0];
					int length = params[1];
					int prevBase = params[2];
					int rotation = params[3];
					char[] copy = new char[length];
					System.arraycopy(keyChars, offset, copy, 0, length);
					char[] stage2;
					
					if (bytes == null) {
						stage2 = copy;
					} else {
						stage2 = new char[length];
						char previousPlain = 0;
						for (int i = 0; i < length; i++) {
							if (bytes[i] == 1) {
								stage2[i] = (char) ((copy[i] << 1) + 1 - previousPlain);
							} else {
								stage2[i] = (char) ((copy[i] << 1) - previousPlain);
							}
							previousPlain = stage2[i];
						}
					}
					
					if (rotation > 0) {
						copy = new char[length];
						System.arraycopy(stage2, 0, copy, 0, length);
						System.arraycopy(copy, 0, stage2, length - rotation, rotation);
						System.arraycopy(copy, rotation, stage2, 0, length - rotation);
					}
					char[] stage4;
					
					if (!reverse) {
						stage4 = stage2;
					} else {
						stage4 = new char[length];
						for (int j = 0; j < length; j++) {
							stage4[j] = stage2[length - j - 1];
						}
					}
					
					if (prevBase > 0) {
						for (int j = 0; j < length; j++) {
							stage4[j] -= params[2];
						}
					}
					
					return new String(stage4);
				} catch (Throwable undeclared) {
					throw rethrow(undeclared);
				}
			}
			
			// Lets any exception from decode, checked or not, escape without a throws clause.
			@SuppressWarnings("unchecked")
			private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
				throw (T) thrown;
			}
		}).start();
	}
}
