/*
 * Base start/stop behaviour for sensor sources. Both start and stop first ask isAvailable whether
 * the sensor exists, write a log line with the source name, and return false when it is missing.
 * Subclasses call super.start or super.stop first and go no further on false, so a missing sensor
 * is never registered or unregistered. update restarts a source by calling stop and then start
 * with the new request.
 */
package fenronor.mobility.internal;

import fenronor.pd.internal.SensorSource;
import fenronor.pd.service.ServiceLoggingSettings;

/** Provides sensor source functionality. */
public abstract class AbstractSensorSource implements SensorSource {

	/**
	 * Returns true only when isAvailable reports the sensor present, and logs at the e level
	 * either way, so AccelerometerSource can call this first and stop on false.
	 */
	@Override
	public boolean start(final Matchable samplingInfo) {
		boolean result = true;
		// Subclasses may cache their sensor inside isAvailable (AccelerometerSource stores the
		// looked-up Sensor), so this check also refreshes that field before the subclass
		// registers.
		if (!isAvailable()) {
			int step = stateD + 29;
			stateC = step % 128;
			LogManager.getInstance().log(ServiceLoggingSettings.LogType.e,
					decodeString("").intern(), getName(), decodeString("").intern());
			result = false;
		} else {
			LogManager.getInstance().log(ServiceLoggingSettings.LogType.e, getName(),
					decodeString("").intern());
		}

		return result;
	}

	/**
	 * Mirrors start: false when the sensor is absent, so a subclass stop skips unregistering its
	 * listener.
	 */
	@Override
	public boolean stop() {
		boolean result = true;
		if (!isAvailable()) {
			int step = stateC + 31;
			stateD = step % 128;
			LogManager.getInstance().log(ServiceLoggingSettings.LogType.e,
					decodeString("").intern(), getName(), decodeString("").intern());
			result = false;
		} else {
			LogManager.getInstance().log(ServiceLoggingSettings.LogType.e, getName(),
					decodeString("").intern());
		}

		return result;
	}

	/**
	 * The log tag is the source name itself, so it follows whatever getName returns.
	 */
	public String getLogTag() {
		return getName();
	}

	/** Restarts the source with the merged request of its listeners. */
	public boolean update(final Matchable request) {
		// The stop result is ignored, so the return value reflects only the new start; for an
		// unavailable source both calls log and the result is false.
		stop();
		return start(request);
	}

	private static boolean useBytes = true;
	private static boolean useTable = true;
	private static char[] charTable = new char[] {};
	private static int tableKey = 178;

	/** Decodes an obfuscated string through the character table. */
	private static String decodeString(String encoded) {
		// With useBytes set (its initial value), the bytes are read back to front, each is shifted
		// by 127 into a table index, and tableKey is subtracted from the table entry to give the
		// char.
		try {
			int index = 0;
			byte[] bytes = encoded.getBytes("");
			char[] table = charTable;
			int key = tableKey;
			if (useBytes) {
				int step = stateD + 25;
				stateC = step % 128;
				int length = bytes.length;
				char[] chars = new char[length];
				while (index < length) {
					// Index arithmetic example: a byte of -127 selects table[0], and a byte of 0
					// selects table[127].
					chars[index] = (char) (table[bytes[length - 1 - index] + 127] - key);
					index++;
				}
				return new String(chars);
			}
			if (useTable) {
				int step = stateD + 73;
				stateC = step % 128;
				int length = ((Object[]) null).length;
				char[] chars = new char[length];
				for (int i = 0; i < length; i++) {
					int inner = stateC + 35;
					stateD = inner % 128;
					chars[i] = (char) (table[((char[]) null)[length - 1 - i] - 127] - key);
				}
				return new String(chars);
			}
			int length = ((Object[]) null).length;
			char[] chars = new char[length];
			for (int i = 0; i < length; i++) {
				int step = stateD + 9;
				stateC = step % 128;
				chars[i] = (char) (table[((int[]) null)[length - 1 - i] - 127] - key);
			}
			return new String(chars);
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * The unchecked generic cast lets a checked exception escape without wrapping, and the
	 * RuntimeException return type lets callers write throw rethrow(...) so the compiler sees the
	 * method end.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	private static int stateC = 0;
	private static int stateD = 1;
}
