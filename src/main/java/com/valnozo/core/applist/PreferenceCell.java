/*
 * Cell that carries a preference key with a value, an alternate value and an alternate icon. It
 * writes them as XML attributes under type "Preference" in place of Cell's set.
 */
package com.valnozo.core.applist;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public class PreferenceCell extends Cell {
    
    public String key;
    public String value;
    public String altValue;
    public String altIcon;
    
	/**
	 * Unlike Cell, this does not write id, parent or maxchild.
	 */
	@Override
	public boolean writeXml(XmlSerializer serial) throws IOException {

		serial.attribute("", "type", "Preference");
		serial.attribute("", "name", name);
		serial.attribute("", "fixed", String.valueOf(isFixed()));
        serial.attribute("", "icon", iconName);
        serial.attribute("", "key", key);
        serial.attribute("", "value", value);
        serial.attribute("", "alt_value", altValue);
        serial.attribute("", "alt_icon", altIcon);
        serial.attribute("", "sel", String.valueOf(selected));
		
		return true;
	}
}
