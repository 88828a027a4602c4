/*
 * Holds two in-memory lists of AppNode, installed apps and shortcuts, and persists the app list
 * between runs. saveCachedData writes the app list as one UTF-16 XML file and each non-default
 * icon as its own PNG. loadCachedData reads the XML back, rebuilding nodes through
 * AppNode.deserialize and reattaching icons from the PNG files. Between those calls, callers keep
 * the lists current through addApp and addShortcut, which insert in title order, and through
 * removePackage or the single-item removals. Every list operation does nothing while that list is
 * unset.
 */
package com.valnozo.core.appservices;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Xml;

import com.valnozo.core.applauncher.AppIconLoader;
import com.valnozo.core.applist.FileStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.apache.http.util.EncodingUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class AppObserverAdapter {

	// XML constants
    protected static final String CHARSET = "UTF-16";

    /**
     * Icons are stored in the same file store under package.class.png names.
     */
    protected static final String CACHE_FILE_NAME = "observer_cache.xml";
    protected static final String APPS_TAG = "applications";
    protected static final String APP_TAG = "app";
    protected static final String NUMBER_ATT = "number";

    /**
     * Upper bound on the count announced in the XML that is used to pre-size the parsed list.
     */
    private final static int MAX_CACHE_SIZE = 1024;

    
    private List<AppNode> mAppData = null; 
    private List<AppNode> mShortcutData = null; 

    protected Context mContext = null;
    /**
     * Set by loadCachedData whether or not a cache file was found or parsed.
     */
    protected boolean mIsAppDataValid = false;
    
    protected FileStore mXMLFiler = null;
    protected AppIconLoader mIconManager = null;
    protected PackageManager mPackageManager = null;
    
	public AppObserverAdapter(Context context, AppIconLoader iconMgr, PackageManager pkgMgr) {
		super();
		mContext = context;
		// One store holds both the XML cache and the icon files.
		mXMLFiler = new FileStore(context);
		mIconManager = iconMgr;
		mPackageManager = pkgMgr;
	}
	
	public void setAppData(List<AppNode> data) {
		mAppData = data;
	}
	
	public List<AppNode> getAppData() {
		return mAppData;
	}
	
	public void setShortcutData(List<AppNode> data) {
		mShortcutData = data;
	}
	
	public List<AppNode> getShortcutData() {
		return mShortcutData;
	}
	
	/**
	 * If a cache file exists, mAppData is replaced with the parsed list, or with null if parsing
	 * fails; a missing file leaves mAppData unchanged.
	 */
	public void loadCachedData() {
		readAppData();
		mIsAppDataValid = true;
	}
	
	/**
	 * Only app icons are saved; shortcuts are neither written to XML nor given icon files.
	 */
	public void saveCachedData() {
		writeAppData();
		saveCachedIcons(mAppData);
	}
	
	public void addApp(AppNode item) {
		addItem(item, mAppData);
	}
	
	public void addShortcut(AppNode item) {
		addItem(item, mShortcutData);
	}
	
	/**
	 * Bypasses the sorted insert, so the shortcut list stays in title order only until this is
	 * used.
	 */
	public void addShortcutToTop(AppNode item) {
		if (mShortcutData != null)
			mShortcutData.add(0, item);
	}
	
	/**
	 * Collects matches from the app list first, then from the shortcut list; returns null, not an
	 * empty list, when nothing matched.
	 */
	public List<AppNode> removePackage(String pkgName) {
		List<AppNode> result = null;
		ListIterator<AppNode> iterator;
		
		if (mAppData != null) {
			iterator = mAppData.listIterator();
			while (iterator.hasNext()) {
				AppNode appNode = iterator.next();
				if (appNode.packageName.equals(pkgName)) {
					if (result == null) {
						result = new ArrayList<AppNode>();
					}
					result.add(appNode);
					// Removing through the iterator lets the scan continue without a
					// ConcurrentModificationException.
					iterator.remove();
				}
			}
		}
		
		if (mShortcutData != null) {
			iterator = mShortcutData.listIterator();
			while (iterator.hasNext()) {
				AppNode appNode = iterator.next();
				if (appNode.packageName.equals(pkgName)) {
					if (result == null) {
						result = new ArrayList<AppNode>();
					}
					result.add(appNode);
					iterator.remove();
				}
			}
		}

		return result;
	}
	
	public void removeApp(AppNode item) {
		if (mAppData != null) {
			mAppData.remove(item);
		}
	}
	
	public void removeShortcut(AppNode item) {
		if (mShortcutData != null) {
			mShortcutData.remove(item);
		}
	}
	
	/**
	 * Only icon and title are copied; the node keeps its list position, so a changed title is not
	 * re-sorted.
	 */
	public void updateApp(AppNode dest, AppNode src) {
		dest.iconBitmap = src.iconBitmap;
		dest.title = src.title;
	}
	
	public AppNode findAppNode(String pkgName, String clsName) {
		if (mAppData != null) {
			// Scans from the end, so with duplicate package and class pairs the last one in the
			// list is returned.
			for (int i = mAppData.size() - 1; i >= 0; i--) {
				AppNode node = mAppData.get(i);
				if (node.className.equals(clsName) && node.packageName.equals(pkgName) ) {
					return node;
				}
			}
		}
		return null;
	}

	public AppNode findShortcut(String pkgName, String clsName) {
		if (mShortcutData != null) {
			for (int i = mShortcutData.size() - 1; i >= 0; i--) {
				AppNode node = mShortcutData.get(i);
				if (node.className.equals(clsName) && node.packageName.equals(pkgName) ) {
					return node;
				}
			}
		}
		return null;
	}
	
	protected void addItem(AppNode item, List<AppNode> data) {
		if (data != null) {
			// sort data upon inserting
			for (int i = data.size() - 1; i >= 0; i--) {
				if (item.compareNode(data.get(i)) >= 0) {
					data.add(i + 1, item);
					return;
				}
			}
			data.add(0, item);
		}
	}
	
	protected boolean writeAppData() {
		boolean res = false;
		if (mXMLFiler != null) {
			String xml = writeAppDataToXml(mAppData);
			try {
				// Encodes with the same charset the serializer declared, so the bytes match the
				// XML declaration.
				mXMLFiler.writeFile(CACHE_FILE_NAME, xml.getBytes(CHARSET));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			res = true;
		}
		return res;
	}

	protected boolean readAppData() {
		boolean res = false;
		if (mXMLFiler != null) {
			byte[] data = mXMLFiler.readFile(CACHE_FILE_NAME);
			if (data != null) {
				// Decodes with the same UTF-16 charset used by writeAppData.
				String xml = EncodingUtils.getString(data, CHARSET);
				mAppData = readAppDataFromXml(xml);
				res = true;
			}
		}
		
		return res;
	}
	
	protected String writeAppDataToXml(List<AppNode> list) {

		// A null or empty list returns this empty string without starting a document.
		String xmlString = "";
		if (list == null || list.size() == 0)
			return xmlString;
		
        XmlSerializer serializer = Xml.newSerializer();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        try {
            serializer.setOutput(buffer, CHARSET);
            // Declares the document standalone, with the same charset used for the output bytes.
            serializer.startDocument(CHARSET, Boolean.valueOf(true));            
            serializer.startTag("", APPS_TAG);
            // The count lets the reader pre-size its list.
            serializer.attribute("", NUMBER_ATT, String.valueOf(list.size()));

            
            for (int i = 0; i < list.size(); i++) {
            	AppNode node = list.get(i);
            	serializer.startTag("", APP_TAG);
            	node.serialize(serializer);
            	serializer.endTag("", APP_TAG);
            }

            serializer.endTag("", APPS_TAG);
            
            serializer.endDocument();
            // Reached only if every step succeeded; any exception leaves the result as the empty
            // string.
            xmlString = buffer.toString(CHARSET);
        } catch (Exception e) {
        }
		return xmlString;
	}
	
	protected List<AppNode> readAppDataFromXml(String xmlString) {
		XmlPullParser parser = Xml.newPullParser();
		AppNode appNode = null;
		
		try {
			parser.setInput(new StringReader(xmlString));
		
			ArrayList<AppNode> list = null;
			// A fresh pull parser reports START_DOCUMENT first, which is where the list gets
			// created.
			int eventCode = parser.getEventType();
			boolean done = false;
			while (eventCode != XmlPullParser.END_DOCUMENT && !done) {
				String name;
				switch (eventCode){
					case XmlPullParser.START_DOCUMENT:
						list = new ArrayList<AppNode>();
						break;
					case XmlPullParser.START_TAG:
						name = parser.getName();
						if (name.equalsIgnoreCase(APPS_TAG)){
							String numberStr = parser.getAttributeValue(null, NUMBER_ATT);
							// A missing or non-numeric count throws and the whole parse returns
							// null. Counts from 1 to 1023 pre-size the list; other counts are
							// ignored, but entries are still added.
							int number = Integer.valueOf(numberStr);
							// reserve capacity for the announced number of entries
							if (number > 0 && number < MAX_CACHE_SIZE)
								list.ensureCapacity(number);
						}
						else if (name.equalsIgnoreCase(APP_TAG)){
							// Each app tag is turned into a node and gets its icon at the start
							// tag; the node joins the list only at the matching end tag.
							appNode = (AppNode)AppNode.deserialize(parser);
							loadCachedIcon(appNode);
						}
						break;
					case XmlPullParser.END_TAG:
						name = parser.getName();
						if (name.equalsIgnoreCase(APP_TAG) && appNode != null){
							list.add(appNode);
						}
						else if (name.equalsIgnoreCase(APPS_TAG)){
							// Stops at the closing root tag without reading further events.
							done = true;
						}
						break;
				}
				eventCode = parser.next();
			}
			// Any exception in parsing or deserializing drops every entry read so far and yields
			// null.
			return list;
		} catch (Exception e) {
		}
		return null;
	}
	
	/**
	 * The file name is built from package and class names, matching saveCachedIcon. A missing or
	 * undecodable file falls back to the default icon.
	 */
	protected void loadCachedIcon(AppNode appNode) {
		if (appNode != null) {
			// lets try to read the icon from cache
			String iconFileName = appNode.packageName + "." + appNode.className + ".png";
			byte[] array = mXMLFiler.readFile(iconFileName);
			if (array != null) {
				BitmapDrawable icon = (BitmapDrawable)BitmapDrawable.createFromStream(
						new ByteArrayInputStream(array), "src");
				appNode.iconBitmap = icon != null ? icon.getBitmap() : mIconManager.getDefaultIcon();
			}
			else {
				appNode.iconBitmap = mIconManager.getDefaultIcon();
			}
		}
	}
	
	/**
	 * Returns true for a null or empty list, and false if loading any icon throws.
	 */
	protected boolean loadCachedIcons(List<AppNode> list) {
		if (list == null || list.size() <= 0)
			return true;

		FileStore f = mXMLFiler;
		try {
			if (f != null) {
				for (int i = 0; i < list.size(); i++) {
					AppNode node = list.get(i);
					loadCachedIcon(node);
				}
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
	protected void saveCachedIcon(AppNode appNode) {
		// The identity check against the default icon keeps the shared default from being written;
		// on load, the missing file yields the default again.
		if (appNode != null && appNode.iconBitmap != null && appNode.iconBitmap != mIconManager.getDefaultIcon()) {
			// write the icon to cache
			String iconFileName = appNode.packageName + "." + appNode.className + ".png";
			Bitmap temp = appNode.iconBitmap;
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// PNG keeps the icon lossless for loadCachedIcon to decode.
			temp.compress(Bitmap.CompressFormat.PNG, 100, stream);
			byte[] byteArray = stream.toByteArray();
			mXMLFiler.writeFile(iconFileName, byteArray);
		}
	}

	/**
	 * Returns false as soon as writing any icon throws, which leaves the later icons unsaved.
	 */
	protected boolean saveCachedIcons(List<AppNode> list) {
		if (list == null || list.size() <= 0)
			return true;

		FileStore f = mXMLFiler;
		try {
			if (f != null) {
				for (int i = 0; i < list.size(); i++) {
					AppNode node = list.get(i);
					saveCachedIcon(node);
				}
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}	
}
