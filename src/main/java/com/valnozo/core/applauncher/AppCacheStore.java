package com.valnozo.core.applauncher;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Xml;

import com.valnozo.core.applist.AppShortcut;
import com.valnozo.core.applist.Cell;
import com.valnozo.core.applist.FileStore;
import com.valnozo.core.applist.ShortcutCell;
import com.valnozo.toolcore.util.TextUtils2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * Single-list counterpart of AppCacheManager, with its own file name. Because the icon file names
 * carry no entryId, two shortcuts with the same label and component share one icon file.
 */
public class AppCacheStore {
	/** The component cache. */
	private final HashMap<ComponentName, AppShortcut> componentCache = 
			new HashMap<ComponentName, AppShortcut>();
	
	/** Maps entry ids to unique ids. */
	private final HashMap<Long, Long> parentIdMap = 
		new HashMap<Long, Long>(50);
	
	/** The component id cache. */
	private final HashMap<ComponentName, HashMap<Long,AppShortcut>> componentIdCache = 
			new HashMap<ComponentName, HashMap<Long,AppShortcut>>();
	
	protected final String fileName;
	protected final String cacheName;

	/** The context. */
	protected Context context = null;
	
	/** The Ready flag. True means all list ready for access. */
	protected boolean loaded = false;
	
	/** The icon store. */
	protected FileStore iconStore = null;
	
	/** The bitmap loader. */
	protected AppIconLoader bitmapLoader = null;
	
	/** The package manager. */
	protected PackageManager packageManager = null;

	/** All applications. */
	private final Cell items = new Cell(36);
	
	/**
	 * Instantiates a new application cache storage.
	 * 
	 * @param context the application context
	 * @param bitmapLoader the icon loader utility class
	 * @param packageManager the package manager
	 * @param fileName the name of the cache file
	 * @param cacheName the name of the cache
	 */
	public AppCacheStore(Context context, AppIconLoader bitmapLoader, PackageManager packageManager, String fileName, String cacheName) {
		this.context = context;
		iconStore = new FileStore(context);
		this.bitmapLoader = bitmapLoader;
		this.packageManager = packageManager;
		this.fileName = fileName;
		this.cacheName = cacheName;
	}

	/**
	 * Inserts new item into list.
	 * 
	 * @param item the new item
	 * @param folderId id of folder to place item into
	 * @return true, if successful
	 */
	public boolean addItem(Cell item, long folderId) {
		boolean result = false;
		Cell cacheList = items;
		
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
	 * @param id the id of item to delete
	 */
	public void removeItem(long id) {
    	Cell cacheList = items;
		
		cacheList.removeChildById(id);
    }

	/**
	 * Sets the new items list.
	 * 
	 * @param items the new cell list
	 */
	public void setItems(List<Cell> items) {

		if (items == null)
			return;
		Cell cacheList = this.items;

		// clear list first
		cacheList.clearChildren();
		// now fill the new list
		// map entry ids to unique ids first
		parentIdMap.clear();
		// Maps each entryId to its uniqueId before attaching anything, so children can precede
		// their parents in the input.
		for (Cell item : items) {
			parentIdMap.put(item.entryId, item.uniqueId);
		}
		
		for (Cell item : items) {
			if (item.getParentId() == -1L) {
				cacheList.addChild(item);	
			} else {
				// Items whose parent entryId is absent are dropped.
				Long uniqueParentId = parentIdMap.get(item.getParentId());
				if(uniqueParentId != null) {
					cacheList.addChildTo(item, uniqueParentId);
				}
			}
		}
	}

    /**
     * Returns the array of items.
     * @return the items of the list
     */
	public List<Cell> getItems() {
    	Cell cacheList = items;
		synchronized (cacheList) {
			return cacheList.getChildren(); 
		}
    }
    
	/**
	 * Load all cached data from store.
	 */
	public void load() {
		if (iconStore != null) {
			// Locks on the manager's shared lock, so file access is serialized with
			// AppCacheManager.
			synchronized (AppCacheManager.fileLock) {		
				byte[] data = iconStore.readFile(fileName);
				try {
					if(data != null) {
						// This copy into baos is never read.
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						baos.write(data, 0, data.length);
						String dataStr = TextUtils2.bytesToString(data, "UTF-16");
						if(dataStr != null && dataStr.length() != 0) {
							setItems(parseItems(dataStr));
						}
					}
				} catch (UnsupportedEncodingException e) {
				}
			}
		}		
			
		// Set whether or not anything was read. A parse failure leaves the current items
		// unchanged.
		this.loaded = true;
	}

	/**
	 * Save cell list.
	 * 
	 * @return true, if successful
	 */
	public boolean save() {
		
		// write the xml
		boolean result = false;
		if (iconStore != null) {
			// An empty list writes an empty file, which load then skips.
			String dataStr = serializeItems(getItems());
			if (dataStr == null)
				return false;
			try {
				synchronized (AppCacheManager.fileLock) {
					iconStore.writeFile(fileName, dataStr.getBytes("UTF-16"));
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// Reports true even if encoding failed.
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

			serializer.attribute("", "number", String.valueOf(cells.size()));
		
			for (Cell cell : cells) {
				serializer.startTag("", "app");
				cell.writeXml(serializer);
				saveIcon((AppShortcut)cell);
				serializer.endTag("", "app");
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
						// A bad or missing count throws, which discards the whole list. Values
						// outside 1..1023 are only skipped as a hint.
						int n = Integer.valueOf(number);
						if(n > 0 && n < 1024) {
							items.ensureCapacity(n);
						}
						
					} else if (name.equalsIgnoreCase("app")) {

						r = (ShortcutCell) ShortcutCell.fromXml(parser);
						loadIcon(r);
					}	
		         
		         break;
		     case XmlPullParser.END_TAG:
					name = parser.getName();

					// r is kept across elements, so an app element that yields null can add the
					// previous record again.
					if (name.equalsIgnoreCase("app") && r !=  null){
						// add the record to list
						items.add(r);
					}else if (name.equalsIgnoreCase("applications")){
						done = true;
					}
		         
		         break;
		     }  
		     eventType = parser.next();
		  }
		}
		catch (Exception ex) {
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
		if(r == null) return;
		
		StringBuilder imagePathBuilder = new StringBuilder();
		// The name here must match saveIcon's, or saved icons will never be found again.
		if(r instanceof ShortcutCell && ((ShortcutCell)r).shortcut) {
			imagePathBuilder.append(r.name).append(".").
					append(r.packageName).append(".").append(r.className).append(".png");
		} else {
			imagePathBuilder.append(r.packageName).append(".").
					append(r.className).append(".png");
		}
		String imagePath = imagePathBuilder.toString();
		byte[] data = iconStore.readFile(imagePath);
    	
		if (data != null) {
			
			BitmapDrawable icon = (BitmapDrawable) BitmapDrawable.createFromStream(
					new ByteArrayInputStream(data), "src");

			r.thumbnail = icon != null ? icon.getBitmap() : bitmapLoader.getDefaultIcon();
  			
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

	/**
	 * Save icon of given shortcut
	 * 
	 * @param rec the record
	 */
	protected void saveIcon(AppShortcut rec) {
		if(rec == null
				|| rec.thumbnail == null 
				|| rec.thumbnail == bitmapLoader.getDefaultIcon()) 
			return;
		
		StringBuilder imagePathBuilder = new StringBuilder();
		if(rec instanceof ShortcutCell && ((ShortcutCell)rec).shortcut) {
			imagePathBuilder.append(rec.name).append(".").
					append(rec.packageName).append(".").append(rec.className).append(".png");
		} else {
			imagePathBuilder.append(rec.packageName).append(".").
					append(rec.className).append(".png");
		}
		String imagePath = imagePathBuilder.toString();
		
		Bitmap image = rec.thumbnail;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] data = stream.toByteArray();

        iconStore.writeFile(imagePath, data);

	}
}
