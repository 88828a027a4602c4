package com.valnozo.core.appservices;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.View;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * Dashboard cell that switches one setting of the "PrefFile" preferences between two values,
 * showing the icon of the current one.
 */
public class PrefNode extends AppNode {

	public static final String CELL_TYPE = "Preference";

	protected static final String KEY_ATT = "key";
	protected static final String VALUE_ATT = "value";
	protected static final String ALT_VALUE_ATT = "alt_value";
	protected static final String ALT_ICON_ATT = "alt_icon";

	public String key;
	public String value;
	public String altValue;
	public Bitmap altIcon = null;
	public String altIconFileName = "";

	public PrefNode(String label, String key, String value, String altValue) {
		super(label);
		this.key = key;
		this.value = value;
		this.altValue = altValue;
		mCellType = CELL_TYPE;
	}

	/**
	 * Swaps the current and the alternate value and icon, once the stored setting has changed.
	 */
	public void togglePreference(Context context) {
		String v = value;
		value = altValue;
		altValue = v;

		Bitmap b = iconBitmap;
		iconBitmap = altIcon;
		altIcon = b;

		String f = iconFileName;
		iconFileName = altIconFileName;
		altIconFileName = f;
	}

	/**
	 * Brings the cell in line with the stored setting.
	 */
	public void updateFromPreference(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(DashboardAdapter.PREF_NAME, Context.MODE_PRIVATE);
		String stored = prefs.getString(key, value);
		if (!stored.equalsIgnoreCase(value) && stored.equalsIgnoreCase(altValue))
			togglePreference(context);
	}

	/**
	 * Stores the alternate value; the observer's preference listener then toggles the cell.
	 */
	@Override
	public boolean execute(Context context, View view) {
		SharedPreferences prefs = context.getSharedPreferences(DashboardAdapter.PREF_NAME, Context.MODE_PRIVATE);
		prefs.edit().putString(key, altValue).commit();
		return true;
	}

	@Override
	public boolean serialize(XmlSerializer serializer) throws Exception {
		serializer.attribute("", TYPE_ATT, getCellType());
		serializer.attribute("", NAME_ATT, title);
		serializer.attribute("", FIXED_ATT, String.valueOf(isFixed()));
		serializer.attribute("", ICON_ATT, iconFileName);
		serializer.attribute("", KEY_ATT, key);
		serializer.attribute("", VALUE_ATT, value);
		serializer.attribute("", ALT_VALUE_ATT, altValue);
		serializer.attribute("", ALT_ICON_ATT, altIconFileName);
		serializer.attribute("", IS_SELECTED, String.valueOf(selected));
		return true;
	}

	public static CellNode deserialize(XmlPullParser parser) {
		PrefNode node = new PrefNode(parser.getAttributeValue(null, NAME_ATT),
				parser.getAttributeValue(null, KEY_ATT),
				parser.getAttributeValue(null, VALUE_ATT),
				parser.getAttributeValue(null, ALT_VALUE_ATT));
		String icon = parser.getAttributeValue(null, ICON_ATT);
		if (icon != null)
			node.iconFileName = icon;
		String altIcon = parser.getAttributeValue(null, ALT_ICON_ATT);
		if (altIcon != null)
			node.altIconFileName = altIcon;
		node.selected = "true".equals(parser.getAttributeValue(null, IS_SELECTED));
		return node;
	}
}
