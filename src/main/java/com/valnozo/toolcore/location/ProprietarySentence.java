/*
 * Keeps the manufacturer code and sentence code that the parser splits from a proprietary header,
 * and reports a field count of zero.
 */
package com.valnozo.toolcore.location;

import java.util.List;

public class ProprietarySentence extends NmeaSentence{
	private final String manufacturer, sentenceCode;
	
	public ProprietarySentence(String manafactorCode, String sentenceCode, List<String> fields){
		super();
		
		this.manufacturer = manafactorCode;
		this.sentenceCode = sentenceCode;
	}
	
	@Override
	public int getFieldCount() {
		return 0;
	}

}
