/*
 * Keeps two stores and writes them to disk as UTF-16 XML through FileStore. The first is a tree of
 * CellNodes under one root node, saved to APP_FILE_NAME. The second is a map from ComponentName to
 * AppNode, saved to CACHE_FILE_NAME. Loading reads the file, parses it into node lists and
 * rebuilds the in-memory store; saving serializes the current store and writes it back. Icons are
 * stored as separate PNG files whose names come from each node's package, class and, for true
 * shortcuts, its title. The layout file is read and written while holding the shared
 * AppCacheManager.fileLock.
 */
package com.valnozo.core.applauncher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcelable;
import android.util.Log;
import android.util.Xml;

import com.valnozo.core.appservices.AppNode;
import com.valnozo.core.appservices.CellNode;
import com.valnozo.core.appservices.ShortcutNode;
import com.valnozo.core.applist.FileStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.util.EncodingUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class AppStore {
	
	@SuppressWarnings("unused")
	private static final String TAG = "AppStore";
	
	/**
	 * Both the readers and the writers decode and encode with this charset, so they must agree or
	 * stored files will decode to garbage.
	 */
	protected static final String CHARSET = "UTF-16";
	protected final String CACHE_FILE_NAME;
	protected final String APP_FILE_NAME;
	
	protected final static String APPS_TAG = "applications";
	protected final static String APP_TAG = "app";
	protected final static String NUMBER_ATT = "number";
	
	/**
	 * The count attribute is used only to presize the parse list when it is between 1 and 1023;
	 * any other count still parses every entry.
	 */
	private final static int MAX_CACHE_SIZE = 1024;
	
	// Maps components to their nodes
	private final HashMap<ComponentName, AppNode> mAppCache = new HashMap<ComponentName, AppNode>();
	
	/**
	 * Filled by setData to map each node's prevId to its current id. Example: a node saved with
	 * prevId 7 that now has id 12 gives 7 -> 12, so a child whose parent id is 7 is attached under
	 * node 12.
	 */
	private final HashMap<Long, Long> mIdConvertor = new HashMap<Long, Long>(50);
	/**
	 * Groups app nodes first by component and then by node id, so several nodes for one component
	 * are kept apart.
	 */
	private final HashMap<ComponentName, HashMap<Long, AppNode>> mAppsCache =
			new HashMap<ComponentName, HashMap<Long, AppNode>> ();
	
	protected Context mContext = null;
	/**
	 * Set after a load attempt even when the file was missing or could not be parsed.
	 */
	protected boolean mIsAppDataValid = false;
	protected FileStore mXMLFiler = null;
	protected AppIconLoader mIconManager = null;
	protected PackageManager mPackageManager = null;
	
	/**
	 * Every tree add, remove and lookup starts here, and getData synchronizes on this object.
	 */
	private final CellNode rootApp = new CellNode(36); // root node
	
	/**
	 * The file names are final, so one instance always reads and writes the same pair of files.
	 */
	public AppStore(Context c, AppIconLoader icmgr, PackageManager pm, String datafilename, String cachefilename) {

		mContext = c;
		mXMLFiler = new FileStore(c);
		mIconManager = icmgr;
		mPackageManager = pm;
		
		APP_FILE_NAME = datafilename;
		CACHE_FILE_NAME = cachefilename;
		
	}
	
	/**
	 * Only nodes whose cell type equals APP_TAG are indexed. A second node with the same component
	 * and id replaces the first.
	 */
	private void addToNodeList(CellNode node) {
		if (node.getCellType().equals(APP_TAG)) {
			AppNode a = (AppNode) node;
			
			ComponentName cn = a.comName;
			
			HashMap<Long, AppNode> cm = mAppsCache.get(cn);
			if (cm == null) {
				cm = new HashMap<Long, AppNode>();
				mAppsCache.put(cn, cm);
			}
			
			cm.put(node.id, a);
			
		}
	}
	
	/**
	 * When targetID is -1 or the root's own id, the item goes under the root and the result comes
	 * from root.addNode. Otherwise the target is looked up: if it is found the method returns true
	 * whatever addNode returns, and if it is not found it returns false.
	 */
	public boolean add(CellNode item, long targetID) {
		CellNode node = rootApp;
		if (targetID != -1 && targetID != node.id) {
			node = node.getNode(targetID);
			if (node != null) {
				node.addNode(item);
				return true;
			}
		}
		else if (node.addNode(item))
			return true;
		
		return false;
	}
	
	public void remove(long linkID) {
		CellNode node = rootApp;
		node.removeNode(linkID);
	}
	
	/**
	 * A null list leaves the tree untouched. Otherwise the tree and id map are cleared and
	 * rebuilt. The first pass fills the whole id map so that translating a parent id does not
	 * depend on list order. A node whose parent id has no entry in the map is dropped.
	 */
	public void setData(List<CellNode> data) {
		if (data != null) {
			final CellNode node = rootApp;
			node.clear();
			mIdConvertor.clear();
			
			for (CellNode i: data) {
				mIdConvertor.put(i.prevId, i.id);
			}

			for (CellNode i: data) {
				if (i.getParentId() == -1) {
					node.addNode(i);
				}
				else {
					Long pid = mIdConvertor.get(i.getParentId());
					if (pid != null) {
						node.addNode(i, pid);
					}
				}
			}
		}
	}
	
	public List<CellNode> getData() {
		synchronized (rootApp) {
			return rootApp.getNodes();
		}
	}
	
	/**
	 * Returns null when no node in the tree has linkID.
	 */
	public List<CellNode> getData(long linkID) {
		List<CellNode> data = null;
		synchronized (rootApp) {
			CellNode node = rootApp.getNode(linkID);
			if (node != null)
				data = node.getNodes();
		}
		
		return data;
	}
	
	public CellNode getRoot() {
		return rootApp;
	}
	
	/**
	 * A missing file or empty content leaves the tree as it is. A parse failure makes
	 * readDataFromXml return null, and setData ignores null, so the current tree is kept in that
	 * case too.
	 */
	public void loadData() {
		byte[] data = null;
		
		final String path = APP_FILE_NAME;
		
        synchronized (AppCacheManager.fileLock) {
            if (mXMLFiler != null) {
                data = mXMLFiler.readFile(path);
                if (data != null) {
                	String datastr = EncodingUtils.getString(data, CHARSET);
                	if (datastr != null && datastr.length() != 0)
                		setData(readDataFromXml(datastr));
        		}
            }
        }
		mIsAppDataValid = true;
	}
	
	/**
	 * Keys are rebuilt from packageName and className, so when two nodes share both, the later one
	 * wins. This method does not lock mAppCache, unlike getAppData.
	 */
	public void setAppData(List<AppNode> data) {
		
		mAppCache.clear();

		for (AppNode an: data) {
			mAppCache.put(new ComponentName(an.packageName, an.className), an);
		}
	}
	
	/**
	 * Copies the values into a new list while holding the map's lock. The order follows HashMap
	 * iteration and is not sorted.
	 */
	public List<AppNode> getAppData() {
		ArrayList<AppNode> applications = new ArrayList<AppNode>();
		
		synchronized (mAppCache) {
			Collection<AppNode> col = mAppCache.values();
			 for (Iterator<AppNode> iter = col.iterator(); iter.hasNext();) 
				 applications.add(iter.next());
		}
		return applications;
	}
	
	public void loadCachedData(int cacheVersion) {
		byte[] data = null;
		
		if (mXMLFiler != null) {
			data = mXMLFiler.readFile(CACHE_FILE_NAME);
			if (data != null) {
            	String xml = EncodingUtils.getString(data, CHARSET);
        		// If readAppDataFromXml fails it returns null, and the current cache is kept.
        		List<AppNode> apps = readAppDataFromXml(xml);
        		if (apps != null)
        			setAppData(apps);
    		}
        }
		mIsAppDataValid = true;
	}
	
	/**
	 * Writes the XML first and then one PNG per cached app. saveCachedIcon skips nodes that have
	 * no icon or only the default icon.
	 */
	public void saveCachedData() {
		writeAppData();
		saveCachedIcons(getAppData());
	}
	
	/**
	 * Removes the entry keyed by component. If there is no such entry, nothing changes.
	 */
	public List<AppNode> removePackage(ComponentName component) {
		List<AppNode> node = null;
		if (mAppCache != null) {
			mAppCache.remove(component);
		}
		
		return node;
	}

	/**
	 * values().remove drops at most one entry, matched with AppNode.equals.
	 */
	public void removeApp(AppNode applicationInfo) {
		if (mAppCache != null) {
			// the cache is keyed by component, so remove by value
			mAppCache.values().remove(applicationInfo);
		}
	}

	/**
	 * Only the icon and title are copied. The component stays the same, so the node remains under
	 * the same key in mAppCache.
	 */
	public void updateApp(AppNode appInCache, AppNode info) {
		appInCache.iconBitmap = info.iconBitmap;
		appInCache.title = info.title;
	}

	/**
	 * Scans every value instead of looking up by key, and returns the first node whose class and
	 * package both match, or null.
	 */
	public AppNode findAppNode(String packageName, String className) {
		
		if (mAppCache != null) {
	        
	        for (AppNode app : mAppCache.values()) {
	        	if (app.className.equals(className) && app.packageName.equals(packageName)) {
		        	return app;
		        }    
	        }
	    }
	    return null;
	}

	/**
	 * Inserts item after the highest-indexed element it does not sort below. If there is none, or
	 * the list is empty, item goes at the front.
	 */
	protected void addItem(AppNode item, List<AppNode> data) {
			if (data != null) {
			   	// Example: if compareNode orders a < c < d < e, inserting d into [a, c, e] passes
			   	// e, stops at c (index 1) and inserts at index 2, giving [a, c, d, e]. An item
			   	// equal to an existing one goes after it.
			   	for (int i = data.size() - 1; i >= 0; i--) { // from the end
			    	AppNode app = data.get(i);
			    	if (item.compareNode(app) >= 0) {
			    		data.add(i + 1, item);
			    		return;
			    	}
			    }
			    data.add(0, item);
			}
	}
    
    public boolean saveData() {
    	
    	final String path = APP_FILE_NAME;
    	
        boolean result = false;
        if (mXMLFiler != null) {
            List<CellNode> nodes = getData();
            String xml = writeDataToXml(nodes);
            // An empty string for a non-empty tree means serialization failed, so the method
            // returns false and the existing file is left untouched. An empty tree gives an empty
            // string, which writes a zero-byte file, and loadData then skips that file.
            if (xml.length() == 0 && nodes != null && nodes.size() != 0)
                return false;
            try {
                synchronized (AppCacheManager.fileLock) {
            		mXMLFiler.writeFile(path, xml.getBytes(CHARSET));
                }
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// Reports true even when encoding failed and nothing was written. It is false when
			// there is no filer or a non-empty tree could not be serialized.
			result = true;
		}
		return result;
    }

    /**
     * Only the top-level list is passed in, and the count attribute is its size. Each node writes
     * its own content inside an app element. Any exception discards the partial output and returns
     * an empty string.
     */
    protected String writeDataToXml(List<CellNode> data) {
		if (data != null && data.size() != 0) {
			XmlSerializer xmlSerializer = Xml.newSerializer();
			ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
			try {
				xmlSerializer.setOutput(bytearrayoutputstream, CHARSET);
				xmlSerializer.startDocument(CHARSET, true);

				xmlSerializer.startTag("", APPS_TAG);
				xmlSerializer.attribute("", NUMBER_ATT, String.valueOf(data.size()));

				for (Iterator<CellNode> iterator = data.iterator(); iterator.hasNext();) {
					CellNode n = iterator.next();
					xmlSerializer.startTag("", APP_TAG);
					n.serialize(xmlSerializer);
					
					// Only top-level AppNode entries have an icon to save.
					if (n instanceof AppNode)
						saveCachedIcon((AppNode) n);
					xmlSerializer.endTag("", APP_TAG);
				}

				xmlSerializer.endTag("", APPS_TAG);
				xmlSerializer.endDocument();

				return bytearrayoutputstream.toString(CHARSET);
			} catch (Exception exception) {
				return "";
			}
		} else {
			return "";
		}
	}

	/**
	 * An empty cache serializes to an empty string, which writes an empty file. The method returns
	 * true whenever a filer exists.
	 */
	protected boolean writeAppData() {
	
		boolean result = false;
		if (mXMLFiler != null) {
			String xml = writeAppDataToXml(getAppData());
			try {
				// Not taken under the file lock, unlike saveData.
				mXMLFiler.writeFile(CACHE_FILE_NAME, xml.getBytes(CHARSET));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			result = true;
		}
		return result;
	}

	/**
	 * Uses the same element layout and count attribute as the layout file, with one app element
	 * per cached node, in the order of the given list.
	 */
	protected String writeAppDataToXml(List<AppNode> data) {
		if (data != null && data.size() != 0) {
			XmlSerializer xmlSerializer = Xml.newSerializer();
			ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
			try {
				xmlSerializer.setOutput(bytearrayoutputstream, CHARSET);
				xmlSerializer.startDocument(CHARSET, true);

				xmlSerializer.startTag("", APPS_TAG);
				xmlSerializer.attribute("", NUMBER_ATT, String.valueOf(data.size()));

				for (int i = 0; i < data.size(); i++) {
					AppNode applicationinfo = data.get(i);
					
					xmlSerializer.startTag("", APP_TAG);
					applicationinfo.serialize(xmlSerializer);
					xmlSerializer.endTag("", APP_TAG);
				}

				xmlSerializer.endTag("", APPS_TAG);
				xmlSerializer.endDocument();

				return bytearrayoutputstream.toString(CHARSET);
			} catch (Exception exception) {
				return "";
			}
		} else {
			return "";
		}
	}

	/**
	 * Pull-parses the document. The list is created at START_DOCUMENT. Each app start tag
	 * deserializes a ShortcutNode and loads its icon, and the node is added to the list at the
	 * matching end tag. Parsing stops at the end of the applications element.
	 */
	protected List<CellNode> readDataFromXml(String str) {

		ArrayList<CellNode> arraylist = null;
		ShortcutNode applicationinfo;

		XmlPullParser xmlPullParser = Xml.newPullParser();
		boolean readingFlag = false;
		applicationinfo = null;
		try {
			xmlPullParser.setInput(new StringReader(str));

			for (int eventType = xmlPullParser.getEventType();
			 		eventType != XmlPullParser.END_DOCUMENT && !readingFlag;
			 		eventType = xmlPullParser.next()) {
				
				switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						arraylist = new ArrayList<CellNode>();
						break;
	
					case XmlPullParser.START_TAG:
						String name = xmlPullParser.getName();
						if (name.equalsIgnoreCase(APPS_TAG)) {
							String sAppNum = xmlPullParser.getAttributeValue(null, NUMBER_ATT);
							// A missing or non-numeric count throws here, so the whole parse
							// returns null.
							int appNum = Integer.valueOf(sAppNum);
							
							if (appNum > 0 && appNum < MAX_CACHE_SIZE)
								arraylist.ensureCapacity(appNum);
							
						} else if (name.equalsIgnoreCase(APP_TAG)) {
							// If the deserialized object is not a ShortcutNode, the cast throws
							// and the method returns null.
							applicationinfo = (ShortcutNode) ShortcutNode.deserialize(xmlPullParser);
							loadCachedIcon(applicationinfo);
						}
						break;
	
					case XmlPullParser.END_TAG:
						name = xmlPullParser.getName();
						if (name.equalsIgnoreCase(APP_TAG)) {
							if (applicationinfo != null)
								arraylist.add(applicationinfo);
						} else if (name.equalsIgnoreCase(APPS_TAG)) {
							readingFlag = true;
						}
						break;
				} 
			}
			
		} catch (Exception exception) {
			// Entries read before the error are discarded.
			return null;
		}
		return arraylist;
	}

	/**
	 * Follows the same steps as readDataFromXml, but builds AppNodes for the application cache.
	 */
	protected List<AppNode> readAppDataFromXml(String str) {

		ArrayList<AppNode> arraylist = null;
		AppNode applicationinfo = null;

		XmlPullParser xmlPullParser = Xml.newPullParser();
		boolean readingFlag = false;
		applicationinfo = null;
		try {
			xmlPullParser.setInput(new StringReader(str));

			for (int eventType = xmlPullParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT && !readingFlag; eventType = xmlPullParser.next())
				switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						arraylist = new ArrayList<AppNode>();
						break;
	
					case XmlPullParser.START_TAG:
						String name = xmlPullParser.getName();
						if (name.equalsIgnoreCase(APPS_TAG)) {
							String sAppNum = xmlPullParser.getAttributeValue(null, NUMBER_ATT);
							int appNum = Integer.valueOf(sAppNum);
							
							if (appNum > 0 && appNum < MAX_CACHE_SIZE)
								arraylist.ensureCapacity(appNum);
							
						} else if (name.equalsIgnoreCase(APP_TAG)) {
							applicationinfo = (AppNode) AppNode.deserialize(xmlPullParser);
							loadCachedIcon(applicationinfo);
						}
						break;
	
					case XmlPullParser.END_TAG:
						name = xmlPullParser.getName();
						if (name.equalsIgnoreCase(APP_TAG)) {
							if (applicationinfo != null)
								arraylist.add(applicationinfo);
						} else if (name.equalsIgnoreCase(APPS_TAG)) {
							readingFlag = true;
						}
						break;
				} 
			
		} catch (Exception exception) {
			return null;
		}
		return arraylist;
	}
	
    protected void loadCachedIcon(AppNode appNode) {
        if (appNode != null) {
            //Load icon cache
            StringBuilder iconCacheStringBuilder = new StringBuilder();
            // This name must match the one built in saveCachedIcon. A true shortcut's title is put
            // first so that shortcuts to one activity get separate files. Example: package p and
            // class p.Main give p.p.Main.png, and a true shortcut titled Inbox gives
            // Inbox.p.p.Main.png.
            if (appNode instanceof ShortcutNode && ((ShortcutNode)appNode).trueShortcut) { // it is a shortcut
            	iconCacheStringBuilder.append(appNode.title).append(".").append(appNode.packageName).append(".").append(appNode.className);
            }
            else { // it is an application
            	iconCacheStringBuilder.append(appNode.packageName).append(".").append(appNode.className);
            }
            iconCacheStringBuilder.append(".png");
            
            String appIconFileName = iconCacheStringBuilder.toString();
            // Unlike the other file methods, this one uses mXMLFiler without a null check.
            byte[] appIcon = mXMLFiler.readFile(appIconFileName);
            if (appIcon != null) {
            	// Bytes that do not decode to a bitmap give the default icon.
            	BitmapDrawable iconDrawable = (BitmapDrawable) (BitmapDrawable.createFromStream(new ByteArrayInputStream(appIcon), "src"));
            	appNode.iconBitmap = iconDrawable != null ? iconDrawable.getBitmap() : mIconManager.getDefaultIcon();
            } else {
                // With no cached file, the method asks the icon loader for an icon and writes it
                // to disk so the next load can read it. Failing that, it uses the default icon,
                // which is not saved.
                Bitmap icon = mIconManager.getActivityIcon(appNode.comName, appNode.title);
                if (icon != null) {
                	appNode.iconBitmap = icon;
                	saveCachedIcon(appNode);
                }
                else {
                	appNode.iconBitmap = mIconManager.getDefaultIcon();
                }
            }
        }
    }

	/**
	 * Returns true for a null or empty list and when there is no filer. It returns false only when
	 * an exception escapes, and icons before the failing node are already set.
	 */
	protected boolean loadCachedIcons(List<AppNode> data) {
		boolean result = true;
		if (data != null && data.size() > 0) {
			if (mXMLFiler != null) {
				try {
					for (int i = 0; i < data.size(); i++) {
						AppNode appNode = data.get(i);
						
						loadCachedIcon(appNode);
					}
					result = true;
				} catch (Exception ex) {
					result = false;
				}
			}
		}
		
		return result;
	}

    protected void saveCachedIcon(AppNode appNode) {
    	
    	// The default-icon check compares references, so only the exact default Bitmap object is
    	// skipped. Skipping it leaves no file behind, so the next load asks the icon loader again.
    	if (appNode != null && appNode.iconBitmap != null && appNode.iconBitmap != mIconManager.getDefaultIcon()) {
            StringBuilder iconCacheStringBuilder = new StringBuilder();
            if (appNode instanceof ShortcutNode && ((ShortcutNode)appNode).trueShortcut) {
            	iconCacheStringBuilder.append(appNode.title).append(".").append(appNode.packageName).append(".").append(appNode.className);
            }
            else {
            	iconCacheStringBuilder.append(appNode.packageName).append(".").append(appNode.className);
            }
    		iconCacheStringBuilder.append(".png");
    		String appIconFileName = iconCacheStringBuilder.toString();
    		
    		 Bitmap mBitmap = appNode.iconBitmap;
    		 ByteArrayOutputStream stream = new ByteArrayOutputStream();
	   		 // PNG is lossless, so the quality value does not change the output.
	   		 mBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
	   		 byte[] bitmapdata = stream.toByteArray();
	   		 mXMLFiler.writeFile(appIconFileName, bitmapdata);
		}
	}

    /**
     * Returns true for a null or empty list and when there is no filer. It returns false only when
     * a write throws, and icons before that node have already been written.
     */
    protected boolean saveCachedIcons(List<AppNode> data) {
    	boolean result = true;
		if (data != null && data.size() > 0) {
			if (mXMLFiler != null) {
				try {
					for (int i = 0; i < data.size(); i++) {
						AppNode appNode = data.get(i);
						
						saveCachedIcon(appNode);
					}
					result = true;
				} catch (Exception ex) {
					result = false;
				}
			}
		}
		
		return result;
	}

    public ShortcutNode createShortcut(Intent data) {
    	
        String name = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);

        Bitmap icon = null;
        
        // The icon is taken, in order, from a bitmap extra, then from an icon resource in the
        // owning package, and finally from the default icon.
        Parcelable extra = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
        if (extra != null && extra instanceof Bitmap) {
            icon = (Bitmap) extra;
        } else {
            Parcelable extra2 = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
            if (extra2 != null && extra2 instanceof Intent.ShortcutIconResource) {
                try {
                    Intent.ShortcutIconResource iconResource = (Intent.ShortcutIconResource) extra2;
                    Resources resources =  mPackageManager.getResourcesForApplication(iconResource.packageName);
                    final int id = resources.getIdentifier(iconResource.resourceName, null, null);
                    icon = IconUtils.makeIcon(resources.getDrawable(id), mContext);
                } catch (Exception e) {
                    Log.w(TAG, "Could not load shortcut icon: " + extra2);
                }
			}
		}
		
		if (icon == null) {
			icon = mIconManager.getDefaultIcon();
        }
		// create the new ShortcutInfo
		Intent target = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		// If there is no EXTRA_SHORTCUT_INTENT, the incoming intent itself becomes the target, and
		// it is stored as a URI string.
		if (target == null)
			target = data;
		ShortcutNode info = new ShortcutNode(name, target.toUri(0));
		info.iconBitmap = icon;
        
        return info;
    }
}
