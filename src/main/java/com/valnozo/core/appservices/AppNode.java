/*
 * Represents a launchable app entry as a cell. It is built from a PackageManager ResolveInfo, from
 * stored XML attributes, or as a titled shortcut, and it records package, class, action and
 * version code. execute starts the activity with an explicit Intent built from those fields and
 * shows a toast on failure. serialize and the static deserialize round-trip the fields as XML
 * attributes on top of the base cell attributes. checkAndUpdate merges a freshly scanned node into
 * a cached one, and compareNode gives the title order used to keep lists sorted.
 */
package com.valnozo.core.appservices;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Toast;

import com.valnozo.core.R;
import com.valnozo.lib.util.ApiFeatures;

import java.text.Collator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class AppNode extends CellNode {

	// XML constants
	public static final String CELL_TYPE = "app";
	
    protected static final String VERSION_ATT	= "version";
    protected static final String PACKAGE_ATT	= "package";
    protected static final String CLASS_ATT		= "class";
    protected static final String ACTION_ATT	= "action";

	/**
	 * Action string placed on the launch Intent; it defaults to MAIN and is replaced by the
	 * constructor argument or by the stored attribute.
	 */
	public String action = Intent.ACTION_MAIN;
	/**
	 * When non-null, execute also sets this as the Intent's MIME type.
	 */
	public String mMimeType = null;
	Intent intent = null;
	
	public String CANNOT_TO_START = "Unable to launch application";
	public String SECURITY_FAULT = "Security exception during application launch";
	public String GENERAL_ERROR = "General error during application launch";

	public String packageName;
	public String className;
	public int versionCode;

	/**
	 * Final, so every constructor must assign it exactly once from packageName and className.
	 */
	public final ComponentName comName;
	
	public AppNode(PackageManager pm, ResolveInfo rInfo, Bitmap iconBMP, String act) {
		super();
		action = act;
		title = rInfo.loadLabel(pm).toString();		
		// Prefers the activity component and falls back to the service component when the resolve
		// result describes a service.
		ComponentInfo cInfo = (rInfo.activityInfo == null) ? rInfo.serviceInfo : rInfo.activityInfo;
		if (title == null && cInfo != null)
			title = rInfo.activityInfo.name;
		iconBitmap = iconBMP;
		
		packageName = cInfo.applicationInfo.packageName;
		className = cInfo.name;
		
		comName = new ComponentName(packageName, className);
		
		// Any failure here, such as the package no longer being installed, leaves versionCode at
		// 0, which serialize then omits.
		PackageInfo pk = null;
		try {
			pk = pm.getPackageInfo(packageName, 0);
			versionCode = pk.versionCode;
		} catch (Exception e) {
			versionCode = 0;
		}
		
		setActivity(new ComponentName(packageName, className), 
					Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		mCellType = CELL_TYPE;
	}

	/**
	 * Shortcut constructors set no launch intent and keep versionCode at 0; all of them share the
	 * same fixed package and class names.
	 */
	public AppNode(String shortcut) {
		super();
		title = shortcut;
		packageName = "com.valnozo";
		className = "shortcut";
		comName = new ComponentName(packageName, className);
		mCellType = CELL_TYPE;
	}

	public AppNode(String shortcut, Bitmap iconBMP) {
		super();
		title = shortcut;
		iconBitmap = iconBMP;
		packageName = "com.valnozo";
		className = "shortcut";
		comName = new ComponentName(packageName, className);
		mCellType = CELL_TYPE;
	}	
	
	/**
	 * Used when restoring from XML; fixed and label go to the base cell, which leaves leavesNumber
	 * at 0 and no child list.
	 */
	public AppNode(String pkgName, String clsName, String lbl, int version, boolean fixed) {
		super(fixed, lbl);
		packageName = pkgName;
		className = clsName;
		comName = new ComponentName(packageName, className);
		versionCode = version;
		
		setActivity(new ComponentName(pkgName, clsName), 
				Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);		
		mCellType = CELL_TYPE;
	}
	
	/**
	 * Locale-sensitive title comparison from the default Collator; addItem relies on its sign to
	 * find the insertion point.
	 */
	public int compareNode(AppNode another) {
		String thisTitle = title;
		String otherTitle = another.title;
		return Collator.getInstance().compare(thisTitle, otherTitle);
	}
	
	/**
	 * Only a strictly higher version counts. With stored 3 and new 4 with different pixels, the
	 * version is raised, the new icon installed and the old bitmap returned. With new 4 and
	 * identical pixels, only the version changes and null is returned; new 3 returns null with no
	 * change.
	 */
	public Bitmap checkAndUpdate(AppNode newNode) {
		Bitmap bmp = null;
		if (newNode.versionCode > versionCode) {
			versionCode = newNode.versionCode;
			Bitmap newBMP = newNode.iconBitmap;
			if (!compareBitmap(iconBitmap, newBMP)) {
				bmp = iconBitmap;
				iconBitmap = newNode.iconBitmap;
			}
		}
		return bmp;
	}
	
	/**
	 * Sizes are checked first, so bitmaps of different dimensions count as different without a
	 * pixel scan; otherwise every pixel is read with getPixel, which is width times height calls.
	 */
	private boolean compareBitmap(Bitmap bitmapA, Bitmap bitmapB) {
		int width = bitmapA.getWidth();
		int height = bitmapA.getHeight();
		if (width != bitmapB.getWidth() ||
			height != bitmapB.getHeight() )
			return false;
		
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				if (bitmapA.getPixel(x, y) != bitmapB.getPixel(x, y))
					return false;
			}
		}
		return true;
	}
	
	@Override
	public boolean serialize(XmlSerializer serializer) throws Exception {

		// Base attributes come first; all attributes must be written while the app tag is open,
		// before the caller's endTag.
		super.serialize(serializer);
		serializer.attribute("", ACTION_ATT, action);
		// Package and class are written as a pair or not at all.
		if (packageName != null && 
			className != null && 
			packageName.length() > 0 && 
			className.length() > 0) {
			serializer.attribute("", PACKAGE_ATT, packageName);
			serializer.attribute("", CLASS_ATT, className);
		}
		// A missing version attribute reads back as 0, so omitting 0 loses nothing.
		if (versionCode > 0) {
			serializer.attribute("", VERSION_ATT, String.valueOf(versionCode));
		}		
		
		return true;
	}
	
	/**
	 * Reads attributes of the current start tag. fixed, parent, id, maxchild and sel must be
	 * present, since a missing value throws here and readAppDataFromXml then discards the whole
	 * list. The stored id goes to prevId because the node's own id is freshly generated.
	 */
	public static CellNode deserialize(XmlPullParser parser){
		String lblName = parser.getAttributeValue(null, NAME_ATT);
		String lblType = parser.getAttributeValue(null, TYPE_ATT);
		String fixed = parser.getAttributeValue(null, FIXED_ATT);
		boolean isFixed = fixed.equals("true");
		String icon = parser.getAttributeValue(null, ICON_ATT);
		String parentStr = parser.getAttributeValue(null, PARENT_ATT);
		Long parentId = Long.valueOf(parentStr);
		String idStr = parser.getAttributeValue(null, ID_ATT);
		long storedId = Long.valueOf(idStr);
		String maxChildStr = parser.getAttributeValue(null, MAX_CHILD_ATT);
		int leaves = Integer.valueOf(maxChildStr);
		boolean isSelected = parser.getAttributeValue(null, IS_SELECTED).equals("true");

		String action = parser.getAttributeValue(null, ACTION_ATT);
		String pkg = parser.getAttributeValue(null, PACKAGE_ATT);
		String cls = parser.getAttributeValue(null, CLASS_ATT);
		String verStr = parser.getAttributeValue(null, VERSION_ATT);
		int version = 0;
		if (verStr != null)
			version = Integer.valueOf(verStr);
		
		AppNode node = new AppNode(pkg, cls, lblName, version, isFixed);
		
		node.action = action;
		node.leavesNumber = leaves;
		node.prevId = storedId;
		node.selected = isSelected;
		
		return node;
	}

	/**
	 * Builds a launcher MAIN intent for the given component and replaces all of its flags with
	 * launchFlags.
	 */
	final void setActivity(ComponentName className, int launchFlags) {
		intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setComponent(className);
		intent.setFlags(launchFlags);
	}

	@Override
	public boolean execute(Context context, View view) {
		boolean res = true;
		// Built fresh on each call from the current fields, so later changes to action or
		// mMimeType take effect.
		Intent intent = new Intent();
		
		if (context != null && intent != null) {
			intent.setClassName(packageName, className);
			intent.setAction(action);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (mMimeType != null) {
				intent.setType(mMimeType);
			}
			try {
				context.startActivity(intent);
				// Runs only after startActivity returned without throwing.
				ApiFeatures.getInstance().getOsAdapter().overrideActivityTransition((Activity)context,
						R.anim.zoom_enter, R.anim.zoom_exit);
			}
			catch (ActivityNotFoundException e) {
	        	// Each failure kind maps to its own message; the method returns true whether or
	        	// not the launch succeeded.
	        	Toast.makeText(context, CANNOT_TO_START, Toast.LENGTH_SHORT).show();
	        } catch (SecurityException e) {
        		Toast.makeText(context, SECURITY_FAULT, Toast.LENGTH_SHORT).show();
	        } catch (Exception e) {
	        	Toast.makeText(context, GENERAL_ERROR, Toast.LENGTH_SHORT).show();
	        }
		}
		return res;
	}
	
}
