package com.valnozo.lib.geo2;

import com.valnozo.geo.MgrsConverter;
import com.valnozo.geo.UtmConverter;
import com.valnozo.geo.WGS84Ellipsoid;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A reference in the Military Grid Reference System: UTM zone, latitude band, 100 km square
 * letters, and the easting and northing in metres within the zone. It is stored as zone, band,
 * column and row letters, easting, northing, precision and a valid flag.
 */
public class MGRSRef {
   private static final Pattern PATTERN = Pattern.compile("(\\d{1,2})([A-Z])\\s*([A-Z])([A-Z])\\s*(\\d*)\\s*(\\d*)");
   private static final String[] COLUMN_LETTERS = { "ABCDEFGH", "JKLMNPQR", "STUVWXYZ" };
   private static final String ROW_LETTERS = "ABCDEFGHJKLMNPQRSTUV";
   private static final String BAND_LETTERS = "CDEFGHJKLMNPQRSTUVWX";

   private int zone = 0;
   private char band = 'm';
   private char column = 'g';
   private char row = 'r';
   private int easting = 0;
   private int northing = 0;
   private int precision = 1;
   private boolean valid = false;

   MGRSRef(LatLon point) {
      double lat = Math.toRadians(point.getLatitude());
      double lon = Math.toRadians(point.getLongitude());
      UtmConverter utm = new UtmConverter(new WGS84Ellipsoid());
      MgrsConverter mgrs = new MgrsConverter();
      if (utm.convert(lat, lon) == 0L && mgrs.convert(lat, lon, 5) == 0L) {
         zone = utm.zone;
         band = mgrs.band;
         column = mgrs.squareId.charAt(0);
         row = mgrs.squareId.charAt(1);
         easting = (int) Math.floor(utm.easting);
         northing = (int) Math.floor(utm.northing);
         valid = true;
      }
   }

   /**
    * Parses a reference such as "31UDQ4825111932" or "31U DQ 48251 11932".
    */
   public MGRSRef(String ref) {
      Matcher m = ref == null ? null : PATTERN.matcher(ref.trim().toUpperCase());
      if (m == null || !m.matches())
         return;
      zone = Integer.parseInt(m.group(1));
      band = m.group(2).charAt(0);
      column = m.group(3).charAt(0);
      row = m.group(4).charAt(0);
      String digits = m.group(5) + m.group(6);
      int half = digits.length() / 2;
      int colIndex = zone >= 1 && zone <= 60 ? COLUMN_LETTERS[(zone - 1) % 3].indexOf(column) : -1;
      int rowIndex = ROW_LETTERS.indexOf(row);
      int bandIndex = BAND_LETTERS.indexOf(band);
      if (colIndex < 0 || rowIndex < 0 || bandIndex < 0 || digits.length() % 2 != 0)
         return;
      precision = (int) Math.pow(10, 5 - half);
      int e = half == 0 ? 0 : Integer.parseInt(digits.substring(0, half)) * precision;
      int n = half == 0 ? 0 : Integer.parseInt(digits.substring(half)) * precision;
      easting = (colIndex + 1) * 100000 + e;
      if (zone % 2 == 0)
         rowIndex = (rowIndex + 15) % 20;
      n += rowIndex * 100000;
      // the rows repeat every 2000 km: take the first repeat north of the band's southern edge
      UtmConverter utm = new UtmConverter(new WGS84Ellipsoid());
      utm.convert(Math.toRadians(-80 + 8 * bandIndex), Math.toRadians(zone * 6 - 183));
      double bandSouth = utm.northing - 100000;
      while (n < bandSouth)
         n += 2000000;
      northing = n;
      valid = true;
   }

   public MGRSRef(DataInputStream input) throws IOException {
      read(input);
   }

   public MGRSRef(ObjectInputStream input) throws IOException {
      read(input);
   }

   private void read(DataInput input) throws IOException {
      zone = input.readInt();
      band = input.readChar();
      column = input.readChar();
      row = input.readChar();
      easting = input.readInt();
      northing = input.readInt();
      precision = input.readInt();
      valid = input.readBoolean();
   }

   private void write(DataOutput output) throws IOException {
      output.writeInt(zone);
      output.writeChar(band);
      output.writeChar(column);
      output.writeChar(row);
      output.writeInt(easting);
      output.writeInt(northing);
      output.writeInt(precision);
      output.writeBoolean(valid);
   }

   public void writeToStream(DataOutputStream output) throws IOException {
      write(output);
   }

   public void writeToStream(ObjectOutputStream output) throws IOException {
      write(output);
   }

   public void writeToFile(RandomAccessFile output) throws IOException {
      write(output);
   }

   public boolean isSameZone(MGRSRef other) {
      return valid && other != null && other.valid && zone == other.zone;
   }

   public int getEasting() {
      return easting;
   }

   public int getNorthing() {
      return northing;
   }

   public boolean isValid() {
      return valid;
   }

   @Override
   public String toString() {
      if (!valid)
         return "";
      return String.format("%d%c%c%c%05d%05d", zone, band, column, row, easting % 100000, northing % 100000);
   }
}
