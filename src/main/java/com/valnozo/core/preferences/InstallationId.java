/*
 * Produces an identifier string for the installation and caches it in a static field after the
 * first synchronized call. That call first builds a value from a random UUID and the Android ID.
 * When a files directory exists, it creates a state file if absent and reads the file's contents
 * as the id. It rewrites the file when the first colon-separated field is not the expected prefix.
 * createSessionId builds a fresh, uncached value with a timestamp on each call.
 */
package com.valnozo.core.preferences;

import android.content.Context;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class InstallationId {

	/**
	 * Once set by the first call, it is returned unchanged by later calls.
	 */
	private static String installId = null;

	synchronized public static String getInstallId(Context context) {
		if (installId == null) {

			// Kept as the result if the files directory is null, or if an exception is thrown
			// before a file read succeeds.
			installId = buildIdFromAndroidId(context);
			
			if (context.getFilesDir() != null) {
				String directory = context.getFilesDir().getAbsolutePath();
				File uniqueStateFile = new File(directory, "STATES");
				try {
					if (!uniqueStateFile.exists()) {
						try {
							writeStateFile(context, uniqueStateFile);
						} catch (IOException e) {
							// fall back to the default files directory path
							directory = "/data/data/" + context.getPackageName() + "/files";
							uniqueStateFile = new File(directory, "STATES");
							writeStateFile(context, uniqueStateFile);
						}
					}

					// The whole file becomes the id, in the form
					// "BT2014:004:<uuid>:<millis>:<android id>" as written by writeStateFile.
					installId = readStateFile(uniqueStateFile);

					String[] fields = splitFields(installId);

					// fields are split on ':', so the prefix has no colon here
					if (fields != null && fields[0].compareToIgnoreCase("BT2014") != 0) {
						writeStateFile(context, uniqueStateFile);
						installId = readStateFile(uniqueStateFile);
					}
				} catch (Exception e) {
				}
			}
		}
		return installId;
	}

	private static String readStateFile(File file) throws IOException {
		RandomAccessFile f = new RandomAccessFile(file, "r");
		// The file length is cast to int and read in one piece; the bytes are decoded with the
		// platform default charset.
		byte[] bytes = new byte[(int) f.length()];
		f.readFully(bytes);
		f.close();

		String fields = null;
		fields = new String(bytes);
		return fields;

	}

	/**
	 * Not cached: each call gives a new UUID and the current time, as
	 * "BT2014:004:<uuid>:<millis>".
	 */
	public static String createSessionId(Context context) {

		StringBuilder sb = new StringBuilder();

		sb.append("BT2014:");
		String s = "004";
		sb.append(s);
		sb.append(":");
		s = UUID.randomUUID().toString();
		sb.append(s);
		sb.append(":");

		s = String.valueOf(System.currentTimeMillis());
		sb.append(s);

		return sb.toString();
	}

	private static String buildIdFromAndroidId(Context context) {

		StringBuilder sb = new StringBuilder();

		sb.append("BT2014:");
		String s = "004";
		sb.append(s);
		sb.append(":");
		s = UUID.randomUUID().toString();
		sb.append(s);
		// Puts a literal 0 field where the state file has its timestamp, so this value also has
		// five fields.
		sb.append(":0");
		sb.append(":");

		s = Settings.Secure.getString(
				context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		sb.append(s);

		return sb.toString();
	}

	private static void writeStateFile(Context context, File uniqueStateFile)
			throws IOException {

		// Opening the stream truncates any existing file, so a rewrite replaces the whole content.
		FileOutputStream os = new FileOutputStream(uniqueStateFile);

		// Writing UUID
		String installId = UUID.randomUUID().toString();
		String timestamp = ":" + String.valueOf(System.currentTimeMillis());
		String android_ID = ":"
				+ Settings.Secure.getString(
						context.getContentResolver(),
						Settings.Secure.ANDROID_ID);

		// PREVIOUS and VERSION each end in ':', so the five written fields come out
		// colon-separated.
		os.write(PREVIOUS.getBytes());
		os.write(VERSION.getBytes());
		os.write(installId.getBytes());
		os.write(timestamp.getBytes());
		os.write(android_ID.getBytes());
		os.close();

	}

	public static String[] splitFields(String line) {
		// Splits on every colon; a value with no colon yields a one-element array holding the
		// whole string.
		return line.split("[:]");
	}

	private static final String PREVIOUS = "BT2014:";

	private static final String VERSION = "004:";

}
