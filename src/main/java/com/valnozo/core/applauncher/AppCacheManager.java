package com.valnozo.core.applauncher;

import com.valnozo.core.R;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Xml;

import com.valnozo.core.applist.AppShortcut;
import com.valnozo.core.applist.Cell;
import com.valnozo.core.applist.FileStore;
import com.valnozo.core.applist.FolderCell;
import com.valnozo.core.applist.ShortcutCell;
import com.valnozo.toolcore.util.TextUtils2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * Stores application lists and their icons
 * in the file store and provides access to the lists
 * by list id.
 */
public class AppCacheManager {

	/**
	 * Shared by AppCacheStore too, so reads and writes of the cache files from both classes are
	 * serialized.
	 */
	public static final Object[] fileLock = new Object[0];
	
	/** The component cache. */
	private final HashMap<ComponentName, AppShortcut> componentCache = 
			new HashMap<ComponentName, AppShortcut>();

	/** The id cache. */
	private final HashMap<Long, AppShortcut> idCache = 
			new HashMap<Long, AppShortcut>();
	
	/** Maps entry ids to unique ids. */
	private final HashMap<Long, Long> parentIdMap = 
		new HashMap<Long, Long>(50);
	
	/** The component id cache. */
	private final HashMap<ComponentName, HashMap<Long,AppShortcut>> componentIdCache = 
			new HashMap<ComponentName, HashMap<Long,AppShortcut>>();
	
	/**
	 * Declared but never used in this class.
	 */
	private final HashMap<ComponentName, HashMap<Long,AppShortcut>> pendingCache = 
			new HashMap<ComponentName, HashMap<Long,AppShortcut>>();
	
	private final HashMap<ComponentName, HashMap<Long,AppShortcut>> hiddenCache = 
			new HashMap<ComponentName, HashMap<Long,AppShortcut>>();

	/** The context. */
	protected Context context = null;
	
	/** The Ready flag. True means all list ready for access. */
	protected boolean ready = false;
	
	/** The icon store. */
	protected FileStore iconStore = null;
	
	/** The bitmap loader. */
	protected AppIconLoader bitmapLoader = null;
	
	/** The package manager. */
	protected PackageManager packageManager = null;

	/** All applications. */
	private final Cell appItems = new Cell(36);

	/** Navigation applications. */
	private final Cell naviItems = new Cell(36);

	/** Communication list. */
	private final Cell commItems = new Cell(36);

	/**
	 * Instantiates a new application cache storage.
	 * 
	 * @param context the application context
	 * @param bitmapLoader the icon loader utility class
	 * @param packageManager the package manager
	 */
	public AppCacheManager(Context context, AppIconLoader bitmapLoader, PackageManager packageManager) {
		this.context = context;
		iconStore = new FileStore(context);
		this.bitmapLoader = bitmapLoader;
		this.packageManager = packageManager;
	}

	/**
	 * Inserts new item into list.
	 * 
	 * @param listId the list id (0-all, 1-nav, 2-comm)
	 * @param item the new item
	 * @param folderId id of folder to place item into
	 * @return true, if successful
	 */
	public boolean addItem(int listId, Cell item, long folderId) {
    	// List ids map as follows: 2 is communication, 1 is navigation, and any other value falls
    	// back to all applications.
    	Cell cacheList = null;
		if (listId == 2) {
			cacheList = commItems;
    	} else if (listId == 1) {
    		cacheList = naviItems;
    	} else {
    		cacheList = appItems;
    	}
		
		boolean result = false;
		// first check if we have folder for it (-1 means no folder)
		if (folderId != -1L && folderId != cacheList.uniqueId) {
			Cell parentFolder = cacheList.findById(folderId);
			if (parentFolder != null) {
				parentFolder.addChild(item);
				result = true;
			}
		} else {
		    result = cacheList.addChild(item);
		}
		
		return result;
    }

	/**
	 * Delete item from the cache list.
	 * 
	 * @param listId the list id
	 * @param id the id of item to delete
	 */
	public void removeItem(int listId, long id) {
    	Cell cacheList = null;
		if (listId == 2) {
			cacheList = commItems;
    	} else if (listId == 1) {
    		cacheList = naviItems;
    	} else {
    		cacheList = appItems;
    	}
		
		cacheList.removeChildById(id);
    }

	/**
	 * Sets the new items list for specified table.
	 * 
	 * @param listId the list id (0-all, 1-nav, 2-comm)
	 * @param items the new cell list
	 */
	public void setItems(int listId, List<Cell> items) {

		if (items == null)
			return;
		Cell cacheList = null;
		if (listId == 2) {
			cacheList = commItems;
    	} else if (listId == 1) {
    		cacheList = naviItems;
    	} else {
    		cacheList = appItems;
    	}

		// clear list first
		cacheList.clearChildren();
		// now fill the new list
		// map entry ids to unique ids first
		parentIdMap.clear();
		// Items store their parent by entryId, but the tree is addressed by uniqueId. This first
		// pass builds that map so the order of items in the list does not matter.
		for (Cell item : items) {
			parentIdMap.put(item.entryId, item.uniqueId);
		}
		
		for (Cell item : items) {
			if (item.getParentId() == -1L) {
				cacheList.addChild(item);	
			} else {
				// An item whose parent entryId is not in the list is dropped silently.
				Long uniqueParentId = parentIdMap.get(item.getParentId());
				if(uniqueParentId != null) {
					cacheList.addChildTo(item, uniqueParentId);
				}
			}
		}
	}

    /**
     * Returns the array of items of given table.
     * @param listId the list id
     * @return the items of the list
     */
	public List<Cell> getItems(int listId) {
    	Cell cacheList = null;
		if (listId == 2) {
			cacheList = commItems;
    	} else if (listId == 1) {
    		cacheList = naviItems;
    	} else {
    		cacheList = appItems;
    	}
		
		// The lock covers only the fetch. Whether the returned list is a shared view or a copy
		// depends on Cell.
		synchronized (cacheList) {
			return cacheList.getChildren(); 
		}
    }

    /**
     * Returns item list for required table.
     * 
     * @param listId the list id
     * @return the cell list
     */
    public Cell getListByType(int listId) {
    	Cell cacheList = null;
		if (listId == 2) {
			cacheList = commItems;
    	} else if (listId == 1) {
    		cacheList = naviItems;
    	} else {
    		cacheList = appItems;
    	}
		
		return cacheList;
    }
    
	/**
	 * Load cached data of the given list from store.
	 */
	public void loadCache(int listId) {
		String fileName = null;
		if (listId == 2) {
			fileName = "comm_cache.xml";
    	} else if (listId == 1) {
    		fileName = "navi_cache.xml";
    	} else {
    		fileName = "app_cache.xml";
    	}
		
		boolean loaded = false;

		// Defaults are created only when the file is missing or empty, or its decoding fails. A
		// parse failure still counts as loaded, because setItems ignores null and leaves the list
		// as it was.
		if (iconStore != null) {
			synchronized (fileLock) {		
				byte[] data = iconStore.readFile(fileName);
				try {
					if(data != null) {
						String dataStr = TextUtils2.bytesToString(data, "UTF-16");
						if(dataStr != null && dataStr.length() != 0) {
							setItems(listId, parseItems(dataStr));
							loaded = true;
						}
					}
				} catch (UnsupportedEncodingException e) {
				}
			}
		}		

		// if we could not load cache, create new
		// from system packages
		if (!loaded) {
			// Add default items to phone call table
			if (listId == 2) {
				// These defaults also save the cache, so they are written once and later loads
				// read the file instead.
				addPhoneShortcuts();
			} else if (listId == 1) {
				addMapShortcuts();
			}
		}
		
		// Set even when nothing could be loaded.
		ready = true;
	}

	/**
	 * Adds the phone shortcuts.
	 */
	private void addPhoneShortcuts() {

		// Contact app
		Intent contactIntent = new Intent();
		contactIntent.setAction(Intent.ACTION_DIAL);
		contactIntent
				.setClassName("com.android.contacts",
						"com.android.contacts.DialtactsActivity");
		contactIntent.setType("vnd.android.cursor.item/phone");

		// createShortcut may return null, for example when the target activity does not exist on
		// the device, so each default is optional.
		ShortcutCell shortcut = ((AppLauncherActivity) context).createShortcut(contactIntent, 0);
		if (shortcut != null) {
			commItems.addChild(shortcut);
		}

		// Phone - recent calls
		Intent calllogIntent = new Intent();
		calllogIntent.setAction(Intent.ACTION_VIEW);
		calllogIntent.setClassName("com.android.contacts",
				"com.android.contacts.DialtactsActivity");
		calllogIntent.setType("vnd.android.cursor.dir/calls");
		ShortcutCell shortcut2 = ((AppLauncherActivity) context).createShortcut(calllogIntent, 0);
		if (shortcut2 != null) {
			
			shortcut2.name = context.getResources().getString(
					R.string.recentCallsIconLabel);
			commItems.addChild(shortcut2);
		}

		// Contacts
		Intent contactsIntent = new Intent();
		contactsIntent.setAction(Intent.ACTION_MAIN);
		contactsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		contactsIntent
				.setClassName(
						"com.android.contacts",
						"com.android.contacts.DialtactsContactsEntryActivity");
		ShortcutCell shortcut3 = ((AppLauncherActivity) context).createShortcut(contactsIntent, 0);
		if (shortcut3 != null) {
			commItems.addChild(shortcut3);
		}
		
		// voice dialer
		Intent voiceIntent = new Intent();
		voiceIntent.setAction(Intent.ACTION_MAIN);
		voiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		voiceIntent.setClassName("com.android.voicedialer", "com.android.voicedialer.VoiceDialerActivity");
		ShortcutCell shortcut4 = ((AppLauncherActivity) context).createShortcut(voiceIntent, 0);
		if (shortcut4 != null) {
			commItems.addChild(shortcut4);
		}

		saveCache(2);
	}

	/**
	 * Add default map applications.
	 */
	private void addMapShortcuts() {

		// Maps application
		Intent mapIntent = new Intent();
		mapIntent.setAction(Intent.ACTION_MAIN);
		mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mapIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");

		ShortcutCell mapShortcut = ((AppLauncherActivity) context).createAppShortcut(mapIntent);
		if (mapShortcut != null) {
			naviItems.addChild(mapShortcut);
		}
		
		// Destinations page
		Intent destIntent = new Intent();
		destIntent.setAction(Intent.ACTION_MAIN);
		destIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		destIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.driveabout.app.DestinationActivity");

		ShortcutCell destShortcut = ((AppLauncherActivity) context).createAppShortcut(destIntent);
		if (destShortcut != null) {
			naviItems.addChild(destShortcut);
		}

		saveCache(1);
	}

	/**
	 * Save cell list.
	 * 
	 * @param listId the list id
	 * @return true, if successful
	 */
	public boolean saveCache(int listId) {
		String fileName = null;
		if (listId == 2) {
			fileName = "comm_cache.xml";
    	} else if (listId == 1) {
    		fileName = "navi_cache.xml";
    	} else {
    		fileName = "app_cache.xml";
    	}

		// write the xml
		boolean result = false;
		if (iconStore != null) {
			// An empty list serializes to "", which writes an empty file. loadCache treats an
			// empty file as a missing one.
			String dataStr = serializeItems(getItems(listId));
			try {
				if (dataStr != null) {
					synchronized (fileLock) {
						iconStore.writeFile(fileName, dataStr.getBytes("UTF-16"));
					}
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// Reports true even when encoding failed and nothing was written.
			result = true;
		}

		return result;

	}

	/**
	 * Convert cell list to XML string.
	 * 
	 * @param cells the cell array
	 * @return the string built from cell list
	 */
	protected String serializeItems(List<Cell> cells) {
		if(cells == null || cells.size() == 0) {
			return "";
		}
		
		XmlSerializer serializer = Xml.newSerializer();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		String result = "";
		try {
			serializer.setOutput(baos,"UTF-16");
			serializer.startDocument("UTF-16", true);
			serializer.startTag("", "applications");

			// The count is only a capacity hint for the parser and is not checked against the
			// actual number of items.
			serializer.attribute("", "number", String.valueOf(cells.size()));
		
			for (Cell cell : cells) {
				writeCell(serializer, cell);
			}
			serializer.endTag("", "applications");

			serializer.endDocument();
			result = baos.toString("UTF-16");
		} catch (Exception ex) {
			result = null;
		}
		
		return result;
	}

	/**
	 * A folder's items follow the folder, each naming it as its parent.
	 */
	private void writeCell(XmlSerializer serializer, Cell cell) throws IOException {
		serializer.startTag("", "app");
		cell.writeXml(serializer);
		if (cell instanceof AppShortcut)
			saveIcon((AppShortcut)cell);
		serializer.endTag("", "app");

		List<Cell> children = cell.getChildren();
		if (children != null) {
			for (Cell child : children) {
				writeCell(serializer, child);
			}
		}
	}

	/**
	 * Parses the XML text and returns a cell array.
	 * 
	 * @param dataStr the XML text
	 * @return the cell array
	 */
	protected List<Cell> parseItems(String dataStr) {
		ArrayList<Cell> items = null;
		XmlPullParser parser  = Xml.newPullParser();
		try {
			parser.setInput(new StringReader (dataStr) );
			
			String name;
			boolean done = false;
			AppShortcut r = null;
			Cell cell = null;
			FolderCell parentFolder = null;
			HashMap<String, FolderCell> folders = new HashMap<String, FolderCell>();
			
			// Stops at the closing applications tag, even if more content follows.
			int eventType = parser.getEventType();
		    while (eventType != XmlPullParser.END_DOCUMENT && !done){

		     switch (eventType){
		     case XmlPullParser.START_DOCUMENT:
		         items = new ArrayList<Cell>();
		         break;
		     case XmlPullParser.START_TAG:

		         name = parser.getName();
					if (name.equalsIgnoreCase("applications")) {

						String number = parser.getAttributeValue(null, "number");
						// A missing or non-numeric count throws, which discards the whole list.
						// Values outside 1..1023 are only skipped as a hint.
						int n = Integer.valueOf(number);
						if(n > 0 && n < 1024) {
							items.ensureCapacity(n);
						}
						
					} else if (name.equalsIgnoreCase("app")) {

						parentFolder = folders.get(parser.getAttributeValue(null, "parent"));
						if ("folder".equals(parser.getAttributeValue(null, "type"))) {
							FolderCell folder = new FolderCell(Integer.valueOf(parser.getAttributeValue(null, "size")));
							folder.name = parser.getAttributeValue(null, "name");
							folder.iconName = parser.getAttributeValue(null, "icon");
							folders.put(parser.getAttributeValue(null, "id"), folder);
							cell = folder;
						} else {
							r = (ShortcutCell) ShortcutCell.fromXml(parser);
							loadIcon(r);
							cell = r;
						}
					}	
		         
		         break;
		     case XmlPullParser.END_TAG:
					name = parser.getName();

					// cell is not reset after it is added, so an app element that yields null after a
					// valid one adds the previous record again.
					if (name.equalsIgnoreCase("app") && cell !=  null){
						// add the record to its folder or to the list
						if (parentFolder != null)
							parentFolder.addChild(cell);
						else
							items.add(cell);
					}else if (name.equalsIgnoreCase("applications")){
						done = true;
					}
					
		         
		         break;
		     }  
		     eventType = parser.next();
		  }
		}
		catch (Exception ex) {
			// Any parse error discards everything parsed so far.
			items = null;
		}

		return items;
	}

	/**
	 * Load the icon for given shortcut.
	 * 
	 * @param r
	 *            the record
	 */
	protected void loadIcon(AppShortcut r) {
		// Order of lookup: the current file name with the entryId, then the older name without it
		// (renamed on success), then the loader, then the default bitmap.
		if(r == null) return;

		String iconFile = iconFileName(r, true);
		byte[] data = iconStore.readFile(iconFile);
    	
		if (data != null) {
			
			BitmapDrawable icon = (BitmapDrawable) BitmapDrawable.createFromStream(new ByteArrayInputStream(data), "src");
			r.thumbnail = icon != null ? icon.getBitmap() : bitmapLoader.getDefaultIcon();
		} else {
			// try to load old icon
			String oldIconFile = iconFileName(r, false);
			data = iconStore.readFile(oldIconFile);
			if(data != null) {
				BitmapDrawable icon = (BitmapDrawable) BitmapDrawable.createFromStream(new ByteArrayInputStream(data), "src");
				r.thumbnail = icon != null ? icon.getBitmap() : bitmapLoader.getDefaultIcon();
				// save icon under new name
				iconStore.renameFile(oldIconFile, iconFile);
			} else {
				// load Bitmap if possible
				Bitmap image = bitmapLoader.getActivityIcon(r.componentName, r.name);
				if (image != null) {
					r.thumbnail = image;
					saveIcon(r);
				} else {
					r.thumbnail = bitmapLoader.getDefaultIcon();
				}
			}

		}
	}

	/**
	 * Save icon of given shortcut
	 * 
	 * @param rec the record
	 */
	protected void saveIcon(AppShortcut rec) {
		// The shared default bitmap is never written, so the loader is asked again on later loads.
		if(rec == null
				|| rec.thumbnail == null 
				|| rec.thumbnail == bitmapLoader.getDefaultIcon()) 
			return;
		
		String iconFile = iconFileName(rec, true);
		Bitmap image = rec.thumbnail;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] data = stream.toByteArray();

    	iconStore.writeFile(iconFile, data);

	}
	
	private String iconFileName(AppShortcut r, boolean useUid) {
		StringBuilder imagePathBuilder = new StringBuilder();
		// User shortcuts are keyed by label plus component, because several shortcuts can share
		// one component. With useUid the entryId is added as well. For example:
		// "Home.pkg.Cls.42.png".
		if(r instanceof ShortcutCell && ((ShortcutCell)r).shortcut) {
			imagePathBuilder.append(r.name).append(".").
					append(r.packageName).append(".").append(r.className);
			if(useUid) {
				imagePathBuilder.append(".").append(Long.toString(r.entryId));
			}
			imagePathBuilder.append(".png");
		} else {
			imagePathBuilder.append(r.packageName).append(".").
					append(r.className).append(".png");
		}
		return imagePathBuilder.toString();
	}
	
}
