package com.valnozo.core.appservices;

import android.graphics.Bitmap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * Dashboard folder; a content-fixed folder takes no new or removed items.
 */
public class FolderNode extends CellNode {

	public static final String CELL_TYPE = "folder";

	protected static final String SIZE_ATT = "size";
	protected static final String CONTENT_FIXED_ATT = "content_fixed";

	public boolean isContentFixed = false;

	public FolderNode(int leaves, boolean fixed, boolean contentFixed, Bitmap icon, String label) {
		super(leaves, fixed, label);
		isContentFixed = contentFixed;
		iconBitmap = icon;
		mCellType = CELL_TYPE;
	}

	@Override
	public boolean serialize(XmlSerializer serializer) throws Exception {
		serializer.attribute("", TYPE_ATT, getCellType());
		serializer.attribute("", NAME_ATT, title);
		serializer.attribute("", FIXED_ATT, String.valueOf(isFixed()));
		serializer.attribute("", ICON_ATT, iconFileName);
		serializer.attribute("", SIZE_ATT, String.valueOf(leavesNumber));
		serializer.attribute("", CONTENT_FIXED_ATT, String.valueOf(isContentFixed));
		serializer.attribute("", IS_SELECTED, String.valueOf(selected));
		return true;
	}

	/**
	 * Reads the attributes serialize writes; a missing size throws.
	 */
	public static CellNode deserialize(XmlPullParser parser) {
		String name = parser.getAttributeValue(null, NAME_ATT);
		boolean fixed = "true".equals(parser.getAttributeValue(null, FIXED_ATT));
		boolean contentFixed = "true".equals(parser.getAttributeValue(null, CONTENT_FIXED_ATT));
		int size = Integer.valueOf(parser.getAttributeValue(null, SIZE_ATT));

		FolderNode node = new FolderNode(size, fixed, contentFixed, null, name);
		String icon = parser.getAttributeValue(null, ICON_ATT);
		if (icon != null)
			node.iconFileName = icon;
		node.selected = "true".equals(parser.getAttributeValue(null, IS_SELECTED));
		return node;
	}
}
