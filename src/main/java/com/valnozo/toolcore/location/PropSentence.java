/*
 * Represents a proprietary NMEA sentence and stores the manufacturer and sentence ID strings.
 * isProprietary returns true, while the other identity getters return null or 0.
 */
package com.valnozo.toolcore.location;

import java.util.List;

public class PropSentence extends NMEASentence {
	private final String manufacturerId;
	private final String sentenceId;
	
	public PropSentence(String manufacturer, String sentenceId, List<String> params) {

		this.manufacturerId = manufacturer;
		this.sentenceId = sentenceId;
		
	}

	@Override
	public String getSentenceIdString() {
		return null;
	}

	@Override
	public String getTalkerId() {
		return null;
	}

	@Override
	public boolean isProprietary() {
		return true;
	}

	@Override
	public int getSentenceId() {
		return 0;
	}

}
