package com.valnozo.core.appservices;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import java.net.URISyntaxException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * Dashboard cell that starts a stored intent, as a shortcut creator returned it. Predefined
 * shortcuts of the default workspace may have no intent (pseudo shortcuts such as "Applications").
 */
public class ShortcutNode extends AppNode {

	public static final String CELL_TYPE = "Shortcut";

	protected static final String SHORTCUT_ATT = "shortcut";
	protected static final String INTENT_ATT = "intent";

	public final boolean trueShortcut;
	public String intentUri;
	protected Intent mIntent = null;

	public ShortcutNode(String label, String uri) {
		super(label);
		trueShortcut = true;
		intentUri = uri;
		parseIntent();
		mCellType = CELL_TYPE;
	}

	private ShortcutNode(String pkgName, String clsName, String label, int version, boolean fixed, String uri) {
		super(pkgName, clsName, label, version, fixed);
		trueShortcut = false;
		intentUri = uri;
		parseIntent();
		mCellType = CELL_TYPE;
	}

	private void parseIntent() {
		if (intentUri != null && intentUri.length() > 0) {
			try {
				mIntent = Intent.parseUri(intentUri, 0);
			} catch (URISyntaxException e) {
				mIntent = null;
			}
		}
	}

	public Intent getIntent() {
		return mIntent;
	}

	@Override
	public boolean serialize(XmlSerializer serializer) throws Exception {
		super.serialize(serializer);
		serializer.attribute("", SHORTCUT_ATT, String.valueOf(trueShortcut));
		if (intentUri != null && intentUri.length() > 0)
			serializer.attribute("", INTENT_ATT, intentUri);
		return true;
	}

	/**
	 * Reads the attributes serialize writes; fixed, sel and maxchild may be absent in the default
	 * workspace.
	 */
	public static CellNode deserialize(XmlPullParser parser) {
		String name = parser.getAttributeValue(null, NAME_ATT);
		boolean fixed = "true".equals(parser.getAttributeValue(null, FIXED_ATT));
		boolean shortcut = !"false".equals(parser.getAttributeValue(null, SHORTCUT_ATT));
		String uri = parser.getAttributeValue(null, INTENT_ATT);

		ShortcutNode node;
		if (shortcut) {
			node = new ShortcutNode(name, uri);
		} else {
			String verStr = parser.getAttributeValue(null, VERSION_ATT);
			node = new ShortcutNode(parser.getAttributeValue(null, PACKAGE_ATT),
					parser.getAttributeValue(null, CLASS_ATT), name,
					verStr != null ? Integer.valueOf(verStr) : 0, fixed, uri);
		}
		String icon = parser.getAttributeValue(null, ICON_ATT);
		if (icon != null)
			node.iconFileName = icon;
		String action = parser.getAttributeValue(null, ACTION_ATT);
		if (action != null)
			node.action = action;
		String id = parser.getAttributeValue(null, ID_ATT);
		if (id != null)
			node.prevId = Long.valueOf(id);
		node.selected = "true".equals(parser.getAttributeValue(null, IS_SELECTED));
		return node;
	}

	@Override
	public boolean execute(Context context, View view) {
		if (!trueShortcut)
			return super.execute(context, view);
		if (context != null && mIntent != null) {
			Intent intent = new Intent(mIntent);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				context.startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(context, CANNOT_TO_START, Toast.LENGTH_SHORT).show();
			}
		}
		return true;
	}
}
