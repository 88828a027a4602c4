package com.valnozo.util.geo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.util.regex.Pattern;

/**
 * A reference within the Military Grid Reference System (MGRS), made of a zone
 * number, a band letter, column and row letters, an easting and a northing.
 */
public class MgrsReference extends GeoReference {	
	/**
	 * Groups are: zone of 1–2 digits, band letter, column letter, row letter, and 2–10 digits of
	 * easting followed by northing.
	 */
	private static final Pattern pattern = Pattern.compile("(\\d{1,2})([A-Z])([A-Z])([A-Z])(\\d{2,10})");
	private static char bandLetters[] = { 
			'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'J', 'K', 'L', 'M', 'N', 'P', 'Q', 'R', 'S', 'T', 'U', 'V'};
	/**
	 * Bands run from south to north, in the same order as bandLetters. Each band is 8° tall except
	 * the first and last, whose bounds are -80.5° and 84.5°.
	 */
	private static LatitudeBand latitudeBands[] = {
			new LatitudeBand(2L, 1100000D, -72D, -80.5D), 
			new LatitudeBand(3L, 2000000D, -64D, -72D), 
			new LatitudeBand(4L, 2800000D, -56D, -64D), 
			new LatitudeBand(5L, 3700000D, -48D, -56D), 
			new LatitudeBand(6L, 4600000D, -40D, -48D), 
			new LatitudeBand(7L, 5500000D, -32D, -40D), 
			new LatitudeBand(9L, 6400000D, -24D, -32D), 
			new LatitudeBand(10L, 7300000D, -16D, -24D), 
			new LatitudeBand(11L, 8200000D, -8D, -16D), 
			new LatitudeBand(12L, 9100000D, 0.0D, -8D), 
			new LatitudeBand(13L, 0.0D, 8D, 0.0D), 
			new LatitudeBand(15L, 800000D, 16D, 8D), 
			new LatitudeBand(16L, 1700000D, 24D, 16D), 
			new LatitudeBand(17L, 2600000D, 32D, 24D), 
			new LatitudeBand(18L, 3500000D, 40D, 32D), 
			new LatitudeBand(19L, 4400000D, 48D, 40D), 
			new LatitudeBand(20L, 5300000D, 56D, 48D), 
			new LatitudeBand(21L, 6200000D, 64D, 56D), 
			new LatitudeBand(22L, 7000000D, 72D, 64D), 
			new LatitudeBand(23L, 7900000D, 84.5D, 72D) 
	};

	/** The UTM zone number for this reference. */
	private int zoneNumber = 0;
	/** The latitude band for this reference. */
	private char bandLetter = 'm';
	/** The column letter for this reference. */
	private char columnLetter = 'g';
	/** The row letter for this reference. */
	private char rowLetter = 'r';
	/** The easting for this reference. */
	private int easting = 0;
	/** The northing for this reference. */
	private int northing = 0;
	/** The precision of this reference, used as divisor when formatting. */
	private int precision = 0;
	/** A flag set to true if the reference is valid. */
	private boolean isValid = false;
	
	/**
	 * Constructs a reference with default values.
	 */
	public MgrsReference() {
	}
	
	/**
	 * Fields are read in the same order and with the same types that writeEmpty writes: int, three
	 * chars, three ints, boolean. Changing the order breaks files that are already stored. The
	 * datum is always WGS 84 and is not read from the stream.
	 */
	public MgrsReference(DataInputStream input) throws IOException {
		super(com.valnozo.util.geo.datum.Wgs84Datum.WGS84);
		this.zoneNumber = input.readInt();
		this.bandLetter = input.readChar();
		this.columnLetter = input.readChar();
		this.rowLetter = input.readChar();
		this.easting = input.readInt();
		this.northing = input.readInt();
		this.precision = input.readInt();
		this.isValid = input.readBoolean();
	}

	/**
	 * This must stay in step with the DataInputStream constructor and with
	 * writeEmpty(ObjectOutputStream).
	 */
	public MgrsReference(ObjectInputStream input) throws IOException {
		super(com.valnozo.util.geo.datum.Wgs84Datum.WGS84);
		this.zoneNumber = input.readInt();
		this.bandLetter = input.readChar();
		this.columnLetter = input.readChar();
		this.rowLetter = input.readChar();
		this.easting = input.readInt();
		this.northing = input.readInt();
		this.precision = input.readInt();
		this.isValid = input.readBoolean();
	}
	
	/**
	 * Converts this reference to a string of the reference.
	 */
	@Override
	public String toString() {
		// A default-built reference has precision 0, which format cannot divide by, so it is
		// formatted with precision 1 instead.
		return format(precision == 0 ? 1 : precision);
	}

	/**
	 * Formats this reference, with easting and northing divided by the given
	 * precision and zero-padded to the matching number of digits.
	 */
	public String format(int precision) {
		// This is integer division, so the value is truncated before floor is applied. A precision
		// of 0 throws ArithmeticException. Example: easting 12345 with precision 100 gives 123.
		int e = (int) Math.floor(easting / precision);
		int n = (int) Math.floor(northing / precision);

		// Any precision other than the four listed, including 1, keeps 5 digits per coordinate.
		int prec = 5;
		switch (precision) {
		case 10000:
			prec = 1;
			break;
		case 1000:
			prec = 2;
			break;
		case 100:
			prec = 3;
			break;
		case 10:
			prec = 4;
			break;
		}

		String eString = String.valueOf(e);
		// Pads with zeros on the left only. A value wider than prec is left as it is and is not
		// cut down.
		int padLength = prec - eString.length();
		for (; padLength > 0; --padLength) {
			eString = "0" + eString;
		}

		String nString = String.valueOf(n);
		padLength = prec - nString.length();
		for (; padLength > 0; --padLength) {
			nString = "0" + nString;
		}

		// The zone is written with two digits, so zone 4 becomes "04". Example: zone 4, band Q,
		// column F, row J, e=123, n=456 gives "04QFJ123456".
		return (zoneNumber < 10 ? "0" : "") + zoneNumber + bandLetter + columnLetter + rowLetter + eString + nString;
	}
	
	/**
	 * Writes the same field layout the stream constructors read, filled with the default field
	 * values and isValid false.
	 */
	public static void writeEmpty(ObjectOutputStream output) throws IOException {
		output.writeInt(0);
		output.writeChar('m');
		output.writeChar('g');
		output.writeChar('r');
		output.writeInt(0);
		output.writeInt(0);
		output.writeInt(0);
		output.writeBoolean(false);
	}

	/**
	 * Same layout as the ObjectOutputStream overload. Keep all three overloads identical.
	 */
	public static void writeEmpty(DataOutputStream output) throws IOException {
		output.writeInt(0);
		output.writeChar('m');
		output.writeChar('g');
		output.writeChar('r');
		output.writeInt(0);
		output.writeInt(0);
		output.writeInt(0);
		output.writeBoolean(false);
	}
	
	/**
	 * Writes at the file's current pointer and moves it forward by the size of one record.
	 */
	public static void writeEmpty(RandomAccessFile raFile) throws IOException {
		raFile.writeInt(0);
		raFile.writeChar('m');
		raFile.writeChar('g');
		raFile.writeChar('r');
		raFile.writeInt(0);
		raFile.writeInt(0);
		raFile.writeInt(0);
		raFile.writeBoolean(false);
	}

	/**
	 * Latitude band definition.
	 */
	private static class LatitudeBand {
		/**
		 * The northingLimit values are not uniform and are not ordered with latitude. Band 13L
		 * starts at 0.
		 */
		long number;
		double northingLimit;
		double northBound;
		double southBound;

		public LatitudeBand(long number, double northingLimit, double northBound, double southBound) {
			this.number = number;
			this.northingLimit = northingLimit;
			this.northBound = northBound;
			this.southBound = southBound;
		}
	}
}
