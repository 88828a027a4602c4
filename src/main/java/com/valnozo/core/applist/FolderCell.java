/*
 * Folder node that writes its own attribute set in place of Cell's: the type is always "folder",
 * the capacity goes under size, contentFixed is added, and no parent is written.
 */
package com.valnozo.core.applist;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public class FolderCell extends Cell {
    
    /**
     * Defaults to false and is written as content_fixed.
     */
    public boolean contentFixed = false;

    public FolderCell() {
    }

    public FolderCell(int maxChild) {
        super(maxChild);
    }
    
	@Override
	public boolean writeXml(XmlSerializer serial) throws IOException {

		serial.attribute("", "type", "folder");
		serial.attribute("", "name", name);
		serial.attribute("", "fixed", String.valueOf(isFixed()));
        serial.attribute("", "icon", iconName);
        serial.attribute("", "size", String.valueOf(maxChildren));
        serial.attribute("", "content_fixed", String.valueOf(contentFixed));
        serial.attribute("", "sel", String.valueOf(selected));
        serial.attribute("", "id", String.valueOf(uniqueId));
		
		return true;
	}
}
