/*
 * Server-side configuration manager that plugs into ConfigManager by reporting type SERVER and the
 * SERVER_CONFIG addresses, keying each JSON entry by one string field and turning each entry into
 * a ConfigItem. The manager name passed to the superclass and the key field name are both built at
 * runtime by decodeString from the byte table.
 */
package fenronor.mobility.internal;

import fenronor.pd.service.MobilityService;
import fenronor.pd.service.MobilityService.ServiceDeviceState;
import fenronor.pd.service.userprofile.config.ConfigType;
import fenronor.pd.service.util.ServerAddresses;

import org.json.JSONException;
import org.json.JSONObject;

public final class ServerConfigEntry extends ConfigManager {
	private static byte[] table = {};
	private static int lengthBias = 62;
	private static int charBase = -1656302235;
	private static int tableOffset = -519813465;

	public ServerConfigEntry(MobilityService service, ServiceDeviceState configListener, PeriodicFlusher flusher, boolean enableAddressingLogging) {
		super(service, configListener, flusher, decodeString((byte)1, 519813465).intern(), enableAddressingLogging);
	}

	@Override
	protected final String getEntryKey(JSONObject jsonObject) throws JSONException {
		return jsonObject.getString(decodeString((byte)-120, 519813475).intern());
	}

	@Override
	protected final ConfigNode parseEntry(JSONObject jsonObject) {
		return ConfigItem.fromJson(jsonObject);
	}

	@Override
	public final ConfigType getConfigType() {
		return ConfigType.SERVER;
	}

	@Override
	protected final ServerAddresses getServerAddresses() {
		return ServerAddresses.SERVER_CONFIG;
	}

	// Rebuilds a string from the byte table, walking backwards and accumulating char deltas
	private static String decodeString(byte key, int index) {
		StringBuilder builder = new StringBuilder();
		// With the fields as initialised, length starts at 62 - 63 = -1, so fromTable is true and
		// the real length is the table byte at tableOffset + index plus 62, narrowed to a byte.
		int length = lengthBias - 63;
		boolean fromTable = length == -1;
		if (fromTable)
			length = (byte) (table[tableOffset + index] + lengthBias);
		// A length of zero or less gives an empty string.
		if (length > 0) {
			// Starts at the last byte of the run, tableOffset + index + length - 1 when read from
			// the table, and moves down one byte per further char.
			int pos = tableOffset + (index + length - 2) + (fromTable ? 1 : 0);
			char c = (char) (1656302300 + charBase);
			builder.append(c);
			for (int n = 1; n < length; ++n) {
				// Table bytes are signed, so a step can lower the char as well as raise it; the
				// sum is narrowed to char each time.
				c = (char) ((table[pos] ^ key) + c);
				builder.append(c);
				pos--;
			}
		}
		return builder.toString();
	}
}
