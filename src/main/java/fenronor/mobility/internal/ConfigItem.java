package fenronor.mobility.internal;

import fenronor.pd.service.userprofile.config.ConfigStatus;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ConfigItem implements ConfigNode {
	private static char[] cipherTable = "".toCharArray();
	private static int decodeCounter = 0;
	private static int decodeIndex = 1;

	public static String valueKey = decrypt("", new int[]{}).intern();
	private String name = null;
	private String value;
	private ConfigStatus status;
	public float weight = 0.0f;
	public String label = "";
	public ArrayList<KeywordWeight> children;

	@Override
	public final String getName() {
		return name;
	}

	@Override
	public final void setStatus(ConfigStatus configStatus) {
		status = configStatus;
	}

	@Override
	public final ConfigStatus getStatus() {
		return status;
	}

	@Override
	public final String getValue() {
		return value;
	}

	@Override
	public final void setValue(String _value) {
		value = _value;
	}

	private ConfigItem(String _name, float _weight) {
		name = _name;
		weight = _weight;
		children = new ArrayList();
	}

	public static ConfigItem fromJson(JSONObject json) {
		try {
			ConfigItem configItem = new ConfigItem(json.getString(decrypt("", new int[]{}).intern()),
												   (float) json.optDouble(decrypt("", new int[]{}).intern()));
			if (json.has(decrypt("", new int[]{}).intern())) {
				int c = decodeCounter;
				int temp = (c + 37) % 128;
				decodeIndex = temp;
				int a = temp % 2;
				JSONArray childrenArr = json.getJSONArray(decrypt("", new int[]{}).intern());
				for (int i = 0; i < childrenArr.length(); ++i) {
					c = decodeCounter;
					temp = (c + 69) % 128;
					decodeIndex = temp;
					a = temp % 2;
					configItem.children.add(KeywordWeight.fromJson(childrenArr.getJSONObject(i)));
				}
			}
			if (json.has(valueKey))
				configItem.label = json.getString(valueKey);
			return configItem;
		} catch (JSONException jsonexc) {
			jsonexc.printStackTrace();
			return null;
		}
	}

	@Override
	public final boolean equals(Object obj) {
		if (obj == null || !(obj instanceof ConfigItem))
			return false;
		ConfigItem other = (ConfigItem) obj;
		if (!other.name.equalsIgnoreCase(name) || other.weight != weight || !other.label.equalsIgnoreCase(label)
				|| other.children.size() != children.size())
			return false;
		for (KeywordWeight child : children) {
			if (other.children.contains(child))
				continue;
			return false;
		}
		return true;
	}

	private static String decrypt(String encoded, int[] params) {
		int v = decodeIndex;
		int temp = (v + 7) % 128;
		decodeCounter = temp;
		int parity = temp % 2;
		byte[] raw;
		try {
			raw = parity != 0 ? encoded.getBytes("") : encoded.getBytes("");
		} catch (UnsupportedEncodingException e) {
			throw sneakyThrow(e);
		}
		int start = params[0];
		int len = params[1];
		int add = params[2];
		int shift = params[3];
		char[] subarr = new char[len];
		System.arraycopy(cipherTable, start, subarr, 0, len);
		char[] accum;
		if (raw != null) {
			accum = new char[len];
			char prev = '\u0000';
			int j = 0;
			while (j < len) {
				if (raw[j] == 1) {
					int c = decodeCounter;
					int back = (c + 1) % 128;
					decodeIndex = back;
					accum[j] = (char) ((subarr[j] << 1) + 1 - prev);
				} else
					accum[j] = (char) ((subarr[j] << 1) - prev);
				prev = accum[j];
				j++;
			}
		} else {
			accum = subarr;
		}
		if (!(shift <= 0)) {
			char[] tmpa = new char[len];
			System.arraycopy(accum, 0, tmpa, 0, len);
			System.arraycopy(tmpa, 0, accum, len - shift, shift);
			System.arraycopy(tmpa, shift, accum, 0, len - shift);
		}
		int d = decodeCounter;
		int fwd = (d + 63) % 128;
		decodeIndex = fwd;
		int mode2 = fwd % 2;
		char[] mixed;
		if (mode2 == 0)
			mixed = new char[len];
		else
			mixed = new char[len];
		for (int k = 0; k < len; ++k) {
			mixed[k] = accum[len - k - 1];
		}
		if (!(add <= 0)) {
			for (int i = 0; i < len; ++i)
				mixed[i] -= params[2];
		}
		return new String(mixed);
	}

	// Rethrows a checked exception unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
