/*
 * Parses a GSV sentence. Its three header fields give the message count, the message number and
 * the satellites in view. The fields after the header are read as four satellite records, each
 * holding PRN, elevation, azimuth and SNR, into a fixed four-slot array.
 */
package com.valnozo.toolcore.location;

import java.util.List;

public class GsvSentence extends NmeaSentence {

	public static class SatelliteInfo {
		public int prn;
		public int elevation;
		public int azimuth;
		public int snr;
	}
	
	/**
	 * Formats for message count, message number and satellites in view, in field order.
	 */
	private static final String[] headerFormats = new String[] {"x", "x", "xx"};
	private static final String[] satelliteFormats = new String[] {"xx", "xx", "xxx", "xx"};
    
    // Fields
    private final String tag;
    
    public final int messageCount;
    public final int messageNumber;
    public final int satelliteCount;
    /**
     * One record for each group of four fields after the header.
     */
    private final SatelliteInfo[] satellites = new SatelliteInfo[4];
	
	public GsvSentence(String aTag, List<String> params) {
        tag = aTag;

        messageCount = (Integer)NmeaParser.parseValue(params.get(0), headerFormats[0]);
        messageNumber = (Integer)NmeaParser.parseValue(params.get(1), headerFormats[1]);
        satelliteCount = (Integer)NmeaParser.parseValue(params.get(2), headerFormats[2]);
        
        // Fields needed are 3 header fields plus 4 per satellite, e.g. 3 satellites need 15; the
        // count is of all satellites in view, and one sentence carries at most 4 of them.
        int parsLen = 3 + Math.min(satelliteCount, 4) * 4;
        if (params.size() < parsLen) {
            throw new IllegalArgumentException(String.format("Incorrect parameters set. Need %d, received %d", parsLen, params.size()));
        }


        // Record i starts at field 3 + 4i, so record 1 reads PRN, elevation, azimuth and SNR from
        // fields 7, 8, 9 and 10.
        for (int i = 0; i < 4; ++i) {
        	SatelliteInfo satinfo = new SatelliteInfo();
            int index = i * 4;
            satinfo.prn = (Integer)NmeaParser.parseValue(params.get(3 + index), satelliteFormats[0]);
            satinfo.elevation = (Integer)NmeaParser.parseValue(params.get(3 + index + 1), satelliteFormats[1]);
            satinfo.azimuth = (Integer)NmeaParser.parseValue(params.get(3 + index + 2), satelliteFormats[2]);
            satinfo.snr = (Integer)NmeaParser.parseValue(params.get(3 + index + 3), satelliteFormats[3]);
            satellites[i] = satinfo;
        }
	}

	@Override
	public int getFieldCount() {
		return 3;
	}
}
