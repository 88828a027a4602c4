package fenronor.mobility.internal;

import fenronor.pd.service.MobilityService;
import fenronor.pd.service.MobilityService.ServiceDeviceState;
import fenronor.pd.service.userprofile.config.ConfigType;
import fenronor.pd.service.util.ServerAddresses;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * configuration of user profiles
 */

public final class UserProfileConfigRequest extends ConfigManager {

	private static char xorKey = '\ub5f3';
	private static int nextIndex = 0;
	private static int currentIndex = 1;


	
	public UserProfileConfigRequest(MobilityService mobilityService,
			ServiceDeviceState listener, PeriodicFlusher flusher,
			boolean offlineMode) {
		super(mobilityService,listener, flusher, decode("", "", "", '\u0000', 0).intern(),  offlineMode);
	}

	@Override
	protected final ConfigNode parseEntry(JSONObject json) {
		return PoiCategory.fromJson(json);
	}

	@Override
	protected final String getEntryKey(JSONObject json) throws JSONException {
		return (
			json.getString(decode("", "", "", '\uCF0C', 1913248752).intern()).toLowerCase()
		+
		decode("", "", "", '\u7FFD', -2524226).intern()
		+
		json.getString(decode("", "", "", '\u01A6', 319512548).intern()).toLowerCase()
		);
	}

	@Override
	public final ConfigType getConfigType() {
		return ConfigType.POI_CATEGORY;
	}

	@Override
	protected final ServerAddresses getServerAddresses() {
		return ServerAddresses.POI_CATEGORY_CONFIG;
	}

	/**
	 * Decodes an obfuscated string by mixing two working blocks per character.
	 */
	private static  String decode(String block, String encoded, String keyBlock, char blockSalt, int keyOffset) {
		nextIndex = (currentIndex + 119) % 128;
		char[] keyChars = keyBlock.toCharArray();
		char[] seed = encoded.toCharArray();
		currentIndex = (nextIndex + 13) % 128;
		char[] wA = block.toCharArray().clone();
		char[] wB = keyChars.clone();
		wA[0] = (char)(wA[0] ^ blockSalt);
		wB[2] = (char)(wB[2] + keyOffset);
		char[] result = new char[seed.length];
		for (int i = 0; i < result.length; ++i)
			{ HashMixer.mixBlock(wA, wB, i);
			result[i] = (char)(seed[i] ^ wA[(i+3)%4] ^ xorKey); }
			return new String(result);
			
		}
	


}
