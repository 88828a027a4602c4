/*
 * Parses a GSA sentence of seventeen fields: selection mode, fix dimension, twelve satellite PRN
 * slots and three dilution values. The PRNs in use are packed to the front of a twelve-slot array,
 * and the remaining slots are filled with -1.
 */
package com.valnozo.toolcore.location;

import java.util.List;

public class GsaSentence extends NmeaSentence {

    private static final String[] formats = new String[] {"a", "x", "xx", "xx", "xx", "xx", "xx", "xx", "xx", "xx", "xx", "xx", "xx", "xx", "x.x", "x.x", "x.x"};
    
    // Fields
    private final String tag;
    public final SelectionMode selectionMode;
    public final Dimension fixType;
    public final int satelliteCount;
    private final int[] prns = new int[12];
    public final Double pdop;
    public final boolean hasPdop;
    public final Double hdop;
    public final boolean hasHdop;
    public final Double vdop;
    public final boolean hasVdop;
	
	public GsaSentence(String aTag, List<String> params) {
		
        // All seventeen fields are read by fixed index below, so shorter lists are rejected first.
        if (params.size() < 17) {
            throw new IllegalArgumentException(String.format("Incorrect parameters set. Need %d, received %d", 17, params.size()));
        }
        tag = aTag;

        // M or A, in either case, selects manual or automatic; any other text gives unknown.
        if (params.get(0).equalsIgnoreCase("M")) {
        	selectionMode = SelectionMode.manual;
        } else if (params.get(0).equalsIgnoreCase("A")) {
        	selectionMode = SelectionMode.auto;
        } else {
        	selectionMode = SelectionMode.unknown;
        }
        
        int fix = (Integer)NmeaParser.parseValue(params.get(1), formats[1]);
        
        // Fix codes 1, 2 and 3 mean no fix, 2D and 3D; any other value gives unknown.
        switch(fix) {
        case 1:
        	fixType = Dimension.none;
        	break;
        case 2:
        	fixType = Dimension.t2d;
        	break;
        case 3:
        	fixType = Dimension.t3d;
        	break;
        default:
        	fixType = Dimension.unknown;
        }
        int counter = 0;
        // Empty PRN slots are skipped and the others are packed forward. For example, slots 05,
        // empty, 12 followed by empty slots give prns 5 and 12, then ten -1 entries, and a
        // satelliteCount of 2.
        for (int i = 0; i < 12; i++) {
           String prn = params.get(2+i);
            if (!prn.isEmpty()) {
                int satNo = (Integer)NmeaParser.parseValue(prn, formats[2+i]);
                prns[counter] = satNo;
                counter++;
            }
        }
        satelliteCount = counter;
        for (int j = counter; j < 12; j++) {
        	prns[j] = -1;
        }

        // Each dilution value is optional: an empty field leaves 0.0 with its has-flag false.
        if (params.get(14).isEmpty()) {
            pdop = 0.0;
            hasPdop = false;
        } else {
            pdop = (Double)NmeaParser.parseValue(params.get(14), formats[14]);
            hasPdop = true;
        }

        if (params.get(15).isEmpty()) {
            hdop = 0.0;
            hasHdop = false;
        } else {
            hdop = (Double)NmeaParser.parseValue(params.get(15), formats[15]);
            hasHdop = true;
        }
        
        if (params.get(16).isEmpty()) {
            vdop = 0.0;
            hasVdop = false;
        } else {
            vdop = (Double)NmeaParser.parseValue(params.get(16), formats[16]);
            hasVdop = true;
        }
	}

	@Override
	public int getFieldCount() {
		return 2;
	}

}
