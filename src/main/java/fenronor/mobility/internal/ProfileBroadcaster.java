/*
 * Sends a user profile through the owning Android service as a Parcelable-or-Serializable extra on
 * a broadcast intent, but only while the package-visible enabled flag is set, which ProfileManager
 * can switch later. Both public methods build the intent the same way; the action and extra key
 * strings are produced at call time by decodeString.
 */
package fenronor.mobility.internal;

import fenronor.pd.service.MobilityService;
import fenronor.pd.service.api.userprofile.UserProfileData;

import android.content.Intent;

public final class ProfileBroadcaster {
	private static long keyMask = -5094922348830495030L;
	private static int decodeState = 0;
	private static int decodeIndex = 1;
	boolean enabled = false;
	private MobilityService service;

	public ProfileBroadcaster(MobilityService _service, boolean enable) {
		service = _service;
		enabled = enable;
	}

	public final void broadcastProfile(UserProfileData userProfileData) {
		if (enabled) {
			Intent intent = new Intent();
			intent.setAction(decodeString("").intern());
			intent.putExtra(decodeString("").intern(), userProfileData);
			service.sendBroadcast(intent);
		}
	}

	public final void broadcastProfileChange(UserProfileData userProfileData) {
		if (enabled) {
			Intent intent = new Intent();
			intent.setAction(decodeString("").intern());
			intent.putExtra(decodeString("").intern(), userProfileData);
			service.sendBroadcast(intent);
		}
	}

	/**
	 * Takes the first char as a seed and, for each later char, XORs it with its position times the
	 * seed and with the low 16 bits of keyMask, so the result is one char shorter than the input.
	 */
	private static String decodeString(String input) {
		int counter = decodeIndex;
		int tmp = (counter + 107) % 128;
		decodeState = tmp;
		int state = tmp % 2;
		char[] encoded = input.toCharArray();
		char seed = encoded[0];
		char[] decoded = new char[encoded.length - 1];
		int i = 1;
		while (i < encoded.length) {
			if (state == 0)
				decoded[i - 1] = (char) (encoded[i] ^ i * seed ^ keyMask);
			else
				decoded[i - 1] = (char) (encoded[i] ^ i * seed ^ keyMask);
			// Advances the shared counters after each char, which reselects the state flag for the
			// next iteration.
			int t = (decodeState + 83) % 128;
			decodeIndex = t;
			state = t % 2;
			i++;
		}
		return new String(decoded);
	}
}
