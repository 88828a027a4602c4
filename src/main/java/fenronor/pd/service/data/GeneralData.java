/*
 * Keeps one process-wide set of typed settings in a java.util.Properties table, reached through
 * getInstance, which builds the single instance on its first call. The typed getters and setters
 * convert values to and from their string form in that table. loadFromString and saveToString move
 * the whole table through a string in a charset whose name decodeString builds. SaveToFile writes
 * that string to a private app file and ReadFromFile merges the file back in, and both raise the
 * static FileOperation flag while they work.
 */
package fenronor.pd.service.data;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

public class GeneralData {
	/**
	 * Holds every value as a string, and nothing reaches disk until SaveToFile runs; ReadFromFile
	 * and loadFromString only add or overwrite keys here and never clear the table.
	 */
	Properties properties = new Properties();
	
	private static GeneralData instance = null;

	/**
	 * Source entries for decodeString: each entry is a step added to the running character, so
	 * changing or reordering one alters every string whose range covers it.
	 */
	private static final byte[] stringData = { 39, 107, 87, -104, -10, -23, -34, 2, 21, 0, -18, 4, -26, 2, -49, 20,
			10, -28, -60, 61, -5, -13 };

	private static int tableSeed = 30;

	private final String fileName;

	private GeneralData(Context context) {
		// SaveToFile and ReadFromFile build their file name from these same arguments, so all
		// three calls must change together.
		int i = stringData[7] - 1;
		fileName = decodeString(i, i, stringData[9]).intern();
		FileOperation = false;
	}

	/**
	 * Creates the shared instance on first use; later calls return that instance unchanged,
	 * whatever context they pass.
	 */
	public static GeneralData getInstance(Context context) {
		if (instance == null) {
			instance = new GeneralData(context);
		}
		return instance;
	}

	public int getInt(String key, int defValue) {
		// A missing key falls back to the string form of defValue; stored text that is not a whole
		// number makes Integer.valueOf throw NumberFormatException.
		return Integer.valueOf(properties.getProperty(key, Integer.toString(defValue)));
	}

	public int getInt(String key) {

		// With no default, a missing key hands null to Integer.valueOf, which throws
		// NumberFormatException.
		return Integer.valueOf(properties.getProperty(key));
	}

	public void setInt(String key, int value) {
		properties.setProperty(key, Integer.toString(value));
	}

	public long getLong(String key, long defValue) {
		return Long.valueOf(properties.getProperty(key, Long.toString(defValue)));
	}

	public long getLong(String key) {
		// A missing key hands null to Long.valueOf, which throws NumberFormatException.
		return Long.valueOf(properties.getProperty(key));
	}

	public void setLong(String key, long value) {
		properties.setProperty(key, Long.toString(value));
	}

	public String getString(String key, String defValue) {
		// Only an absent key yields defValue, which may itself be null; setProperty rejects null
		// values, so a key that is present always maps to a string.
		if (properties.getProperty(key) != null)
			return properties.getProperty(key);
		else
			return defValue;
	}

	public void setString(String key, String value) {
		properties.setProperty(key, value);
	}

	public Float getFloat(String key, float defValue) {
		return Float.valueOf(properties.getProperty(key, Float.toString(defValue)));
	}

	public Float getFloat(String key) {
		// A missing key passes null to Float.valueOf, which throws NullPointerException rather
		// than NumberFormatException.
		return Float.valueOf(properties.getProperty(key));
	}

	public void setFloat(String key, Float value) {
		properties.setProperty(key, Float.toString(value));
	}

	public Double getDouble(String key, double defValue) {
		return Double.valueOf(properties.getProperty(key, Double.toString(defValue)));
	}

	public Double getDouble(String key) {
		return Double.valueOf(properties.getProperty(key));
	}

	public void setDouble(String key, Double value) {
		properties.setProperty(key, Double.toString(value));
	}

	public boolean getBoolean(String key, boolean defValue) {
		return Boolean.valueOf(properties.getProperty(key, Boolean.toString(defValue)));
	}

	public boolean getBoolean(String key) {
		// Boolean.valueOf gives true only for the text "true" in any letter case, so a missing key
		// or any other text reads as false.
		return Boolean.valueOf(properties.getProperty(key));
	}

	public void setBoolean(String key, boolean value) {
		properties.setProperty(key, Boolean.toString(value));
	}

	public void loadFromString(String string){
		try {
			byte a1 = stringData[9];
			// Encodes the string with the decoded charset, then parses it in properties syntax;
			// its entries add to or replace existing ones, and failures are only printed.
			properties.load(new ByteArrayInputStream(string.getBytes(decodeString(a1, a1, a1 + 1).intern())));

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public String saveToString(){
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			// store writes a comment line for the empty text and a timestamp line before the
			// entries, so a successful result is never empty, even for an empty table.
			properties.store(baos, "");
			byte a1 = stringData[9];
			return baos.toString(decodeString(a1, a1, a1 + 1).intern());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Reached only when storing or encoding failed, so an empty result marks a failure.
		return "";
	}

	/**
	 * True while SaveToFile or ReadFromFile is working with the file and false otherwise; being
	 * static, it is shared by every caller in the process.
	 */
	public static boolean FileOperation = false;
	public void SaveToFile(Context context) {
		try {
			FileOperation = true;
			// MODE_PRIVATE replaces any earlier file in the app's private storage with the current
			// table.
			FileOutputStream fos = context.openFileOutput(decodeString((stringData[7] - 1), (stringData[7] - 1), stringData[9]).intern(), Context.MODE_PRIVATE);

			try {
				// getBytes here uses the platform default charset, not the decoded charset that
				// saveToString used.
				fos.write(saveToString().getBytes());
			} finally {
				// Closing in finally releases the stream even when the write throws, and the flag
				// is cleared before the outer catch runs.
				fos.close();
				FileOperation = false;
			}

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Clears the flag on paths that never reached the inner finally, such as openFileOutput
		// throwing.
		FileOperation = false;

	}

	public void ReadFromFile(Context context) {
		try {
			FileOperation = true;
			// Throws FileNotFoundException when nothing has been saved yet; that case is caught
			// silently below, and the table keeps its current entries.
			FileInputStream fis = context.openFileInput(decodeString((stringData[7] - 1), (stringData[7] - 1), stringData[9]).intern());

			try {
				// Properties.load(InputStream) reads the file as ISO 8859-1 with backslash-u
				// escapes and merges the entries into the current table.
				properties.load(fis);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				FileOperation = false;
			}

		} catch (FileNotFoundException e) {
			// no file found - we never saved it!
		}

		FileOperation = false;

	}

	/**
	 * Decodes a string from the encoded byte table.
	 */
	private static String decodeString(int sizeCode, int charCode, int offsetCode) {
		// Builds sizeCode*10+5 bytes. The first is 85-charCode*14, and each later byte adds 9 plus
		// the next table entry, starting at index 8-offsetCode*4, to the one before, keeping the
		// low eight bits. For example, sizeCode 0 gives five bytes drawn from four table entries.
		// The arguments must keep every read inside the table, or ArrayIndexOutOfBoundsException
		// follows.
		int out_char = 85 - charCode * 14;
		byte[] str = stringData;
		int in_ptr = 8 - offsetCode * 4;
		int out_len = sizeCode * 10 + 5;
		byte[] out = new byte[out_len];
		int pos;
		if (str == null) {
			pos = 0;
			out_char = out_len + out_char + 9;
			in_ptr++;
		} else {
			pos = 0;
		}
		while (true) {
			out[pos] = (byte) out_char;
			if (++pos == out_len) {
				// This hibyte constructor turns each byte into the char with that low byte and a
				// zero high byte, so values above 127 become chars 128 to 255 without going
				// through a charset.
				return new String(out, 0);
			}
			out_char = str[in_ptr] + out_char + 9;
			in_ptr++;
		}
	}
}
