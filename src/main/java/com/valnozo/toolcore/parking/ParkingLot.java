package com.valnozo.toolcore.parking;

import com.valnozo.toolcore.poi.PoiRecord;

import org.json.JSONObject;

/**
 * A parking place: a POI record of type 100 with the name, note, address and value fields of the
 * JSON it was read from.
 */
public class ParkingLot extends PoiRecord {

	public static final int TYPE = 100;

	public ParkingLot(int latE6, int lonE6, JSONObject object) {
		super(latE6, lonE6, TYPE);
		if (object != null)
			fromJson(object);
	}
}
