/*
 * Keeps three cell trees, one each for the apps, navigation and communication modes, plus a map of
 * application nodes keyed by package and class. Each mode tree is saved to and loaded from its own
 * UTF-16 XML file through a FileStore, with reads and writes of those files guarded by the shared
 * static sFileLock. When loadData finds no usable file for the navigation or communication mode,
 * it builds default shortcuts through the hosting AppLauncherActivity and saves them at once. A
 * separate cache file holds the flat application list. Icons are written as PNG files whose names
 * come from package, class and, for true shortcuts, title and id.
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

import com.valnozo.core.R;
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

/** Holds the launcher cell trees for each mode and the cached application data. */
public class AppLauncherModel {
	
	// Applauncher operation modes
	public final static int MODE_APPS = 0;
	/**
	 * Every mode check in this class tests only for MODE_COMM and MODE_NAVI, so any other value,
	 * not just MODE_APPS, selects the apps tree and apps file.
	 */
	public final static int MODE_NAVI = 1;
	public final static int MODE_COMM = 2;
	
	
	// Shared static Object (all modes) used for synchronize file access
	public final static Object[] sFileLock = new Object[0];
	
	/**
	 * Per-mode tree files, written by saveData and read back by loadData.
	 */
	public final static String APP_FILE_NAME = "app_cache.xml";
	public final static String NAVI_FILE_NAME = "navi_cache.xml";
	public final static String COMM_FILE_NAME = "comm_cache.xml";
	
	/**
	 * Writing encodes to bytes with this charset, and reading decodes with it, so both sides must
	 * keep the same value.
	 */
	protected final static String CHARSET = "UTF-16";
	/**
	 * Holds the flat application list from mAppCache, apart from the per-mode trees.
	 */
	protected final static String CACHE_FILE_NAME = "observer_cache.xml";
	protected final static String APPS_TAG = "applications";
    protected final static String APP_TAG = "app";    
    /**
     * Carries the element count; readers use it only as an ArrayList capacity hint.
     */
    protected final static String NUMBER_ATT = "number";  
    
    /**
     * Exclusive upper bound for that hint: a count of 1024 or more is ignored, and the list then
     * simply grows as elements are added.
     */
    final static private int MAX_CACHE_SIZE = 1024;
    
    /**
     * Replaced as a whole by setAppData; it is the only map that writeAppData saves to the cache
     * file.
     */
    private final HashMap<ComponentName, AppNode> mAppCache = new HashMap<ComponentName, AppNode>();
    
    private final HashMap<Long, AppNode> mIdCache = new HashMap<Long, AppNode>();
    /**
     * Filled at the start of each setData call, mapping each node's former id (prevId) to its
     * current id so that saved parent ids can be resolved.
     */
    private final HashMap<Long, Long> mIdConvertor = new HashMap<Long, Long>(50);
    /**
     * Per-mode index from component to that component's nodes by id, filled only through
     * addToNodeList.
     */
    private final HashMap<ComponentName, HashMap<Long,AppNode>> mAppsCache = new HashMap<ComponentName, HashMap<Long,AppNode>>();
    private final HashMap<ComponentName, HashMap<Long,AppNode>> mCommCache = new HashMap<ComponentName, HashMap<Long,AppNode>>();
    private final HashMap<ComponentName, HashMap<Long,AppNode>> mNaviCache = new HashMap<ComponentName, HashMap<Long,AppNode>>();
    protected Context mContext = null;
    /**
     * Set true after loadData or loadCachedData finishes, even when nothing was read.
     */
    protected boolean mIsAppDataValid = false;
    protected FileStore mXMLFiler = null;
    
    protected AppIconLoader mIconManager = null;
    protected PackageManager mPackageManager = null;
    
    // Root nodes for different applauncher modes     
    private final CellNode rootApp = new CellNode(36);
    /**
     * The three roots are final, and setData clears a root in place instead of replacing it, so
     * references handed out by getRoot stay valid across reloads.
     */
    private final CellNode rootNavi = new CellNode(36);    
    private final CellNode rootComm = new CellNode(36);
    
    /**
     * Builds its own FileStore from the context. The icon loader supplies default and activity
     * icons, and the package manager resolves shortcut icon resources in createShortcut.
     */
    public AppLauncherModel(Context context, AppIconLoader iconCache, PackageManager pm) {
    	mContext = context;
    	mXMLFiler = new FileStore(context);
    	mIconManager = iconCache;
    	mPackageManager = pm;
    }  
      
    
    
    ///////////////////////////////////////////////////////////////////////////////
    
    /** Adds an CellNode to the mode hash map
     * @param node
     */
    private void addToNodeList(int mode, CellNode node){
    	// Only cells whose type string equals APP_TAG are indexed, and the casts to AppNode rely
    	// on such cells being AppNodes.
    	if(node.getCellType().equals(APP_TAG) == true){    		
    		
    		HashMap<ComponentName, HashMap<Long,AppNode>> cache = null;    		
    		if(mode == MODE_COMM)
    			cache = mCommCache;
    		else if(mode == MODE_NAVI)
    			cache = mNaviCache;
    		else
    			cache = mAppsCache;
        	
	    	ComponentName cn = ((AppNode)node).comName;
	    	HashMap<Long,AppNode> sublist = cache.get(cn);	    	
	    	
	    	// Creates the inner map lazily on a component's first node. A later node with the same
	    	// id replaces the earlier one.
	    	if(sublist == null){
	    		sublist = new HashMap<Long, AppNode>();	
	    		cache.put(cn, sublist);	    		
	    	}	    		    	
	    	sublist.put(node.id, (AppNode)node);	    	   	
    	}
    }            
    
    /**
     * A parentID of -1, or the root's own id, adds the node directly under the root. Otherwise the
     * parent is looked up in the mode's tree, and false comes back only when it is not found.
     */
    public boolean add(int mode, CellNode node, long parentID){
    	
    	CellNode root = null;
    	
    	if(mode == MODE_COMM)
    		root = rootComm;    		
    	else if(mode == MODE_NAVI)
    		root = rootNavi;
    	else
    		root = rootApp;
    	
    	if(parentID!=-1 && parentID!=root.id){
    		CellNode parent = root.getNode(parentID);
    		if(parent!=null){
    			// The result of addNode on a found parent is not checked, so true is returned here
    			// whatever it reports.
    			parent.addNode(node);
    		}else
    			return false;
    		
    	}else{    
    		if(!root.addNode(node)){
    		  return false;
    		}
    	}        	    
    	return true;
    }    
    
    public void remove(int mode, long id){  
    	CellNode root = null;    	
    	if(mode == MODE_COMM)
    		root = rootComm;    	
    	else if(mode == MODE_NAVI)
    		root = rootNavi;    	
    	else
    		root = rootApp;    		
    	// Removal is delegated to the mode's root, which searches its own tree for the id.
    	root.removeNode(id);
    }        

    /** sets application data
     * @param data
     */
    public void setData(int mode, List<CellNode> data){
    	
    	// A null list leaves the current tree untouched, while an empty list clears it.
    	if(data == null)
    		return;
    	
    	CellNode root = null;    	
    	if(mode == MODE_COMM)
    		root = rootComm;    		
    	else if(mode == MODE_NAVI)
    		root = rootNavi;    		    	
    	else
    		root = rootApp;
    	
    	root.clear();
    	
    	// Saved nodes carry their old id in prevId, and their parent ids are in that old
    	// numbering. Example: a folder saved with id 7 reloads with prevId 7 and id 12, so a child
    	// whose parent id is 7 is added under 12.
    	mIdConvertor.clear();
    	for(CellNode n : data){
    		mIdConvertor.put(n.prevId, n.id);    		
    	}    	
    	for(CellNode n : data){
    		if(n.getParentId() == -1)
    			root.addNode(n);
    		else{    			
    			Long parentId = mIdConvertor.get(n.getParentId());
    			// A child whose saved parent id matches no prevId in the list is skipped without
    			// notice.
    			if(parentId!=null){
    				root.addNode(n, parentId);
    			}
    		}      		       			
    	}
	}    

    /**  
     * @return application data as List
     */
    public List<CellNode> getData(int mode){
    	CellNode root = null;
    	if(mode == MODE_COMM)
    		root = rootComm;    		
    	else if(mode == MODE_NAVI)
    		root = rootNavi;    	
    	else
    		root = rootApp;
    	// Reads under the root's monitor so callers that also lock the root see a consistent tree.
    	synchronized(root){
    		return root.getNodes();    	
    	}    	
    }        
    
    /**  
     * @return application data as List
     */
    public List<CellNode> getData(int mode, long nodeID){    	
    	CellNode root = null;
    	if(mode == MODE_COMM)
    		root = rootComm;    		
    	else if(mode == MODE_NAVI)
    		root = rootNavi;    		    	
    	else
    		root = rootApp;
    	synchronized(root){
    		CellNode node = root.getNode(nodeID); 
    		// Returns null when the id is not in this mode's tree.
    		if(node!=null)
    			return node.getNodes();
    		return null;
    	}    	
    }   
    
    
    /** Returns root CellNode for specific mode
     * @param mode
     * @return
     */
    public CellNode getRoot(int mode){
    	CellNode root = null;
    	if(mode == MODE_COMM)
    		root = rootComm;    		
    	else if(mode == MODE_NAVI)
    		root = rootNavi;    		    	
    	else
    		root = rootApp;
    	// Returns the live root, so changes made by callers act directly on the model's tree.
    	return root;    	
    }        
    

    /** Loads cached data of the given mode from internal storage,
     * falls back to the mode defaults if nothing was loaded
     * @param mode applauncher mode
     */
    public void loadData(int mode) {
    	
    	String filename;
    	if(mode == MODE_COMM)
    		filename = COMM_FILE_NAME;
    	else if(mode == MODE_NAVI)
    		filename = NAVI_FILE_NAME;
    	else
    		filename = APP_FILE_NAME;
    	
    	boolean done = false;    	
    	if (mXMLFiler != null) {
    		// The read and parse share sFileLock with the write in saveData.
    		synchronized (sFileLock) {
		        byte[] b = mXMLFiler.readFile(filename);
		        if (b != null) {
		        	String s = EncodingUtils.getString(b, CHARSET);
		        	// Empty contents count as nothing loaded. If parsing fails, readDataFromXml
		        	// returns null and setData ignores it, but done is still set, so no defaults
		        	// are applied in that case.
		        	if(s!=null && s.length()!=0){
		        		setData(mode, readDataFromXml(s));
		        		done = true;
		        	}
		        }
    		}
    	}
    	// Only the communication and navigation modes have defaults, so the apps tree stays empty
    	// when its file is missing.
    	if(done==false){
    		if(mode == MODE_COMM)
    			setCommDefault();
    		else if(mode == MODE_NAVI)
    			setNaviDefault();
    	}
    	mIsAppDataValid = true;
	}
    
    
    /** Sets communication default APPNODES
     */
    private void setCommDefault(){
    	
    	// Apply phonecalls actions
		Intent in = new Intent();
		// Each default is built by the activity hosting this model, so mContext must be an
		// AppLauncherActivity or the cast throws ClassCastException. A null shortcut is skipped.
		in.setAction(Intent.ACTION_DIAL);
		in.setClassName("com.android.contacts", "com.android.contacts.DialtactsActivity");		
		in.setType("vnd.android.cursor.item/phone");		
		ShortcutNode item = ((AppLauncherActivity) mContext).createAppShortcut(in, 0);
		if (item != null) {
			rootComm.addNode(item);
		}
		
		in = new Intent();
		in.setAction(Intent.ACTION_VIEW);
		in.setClassName("com.android.contacts", "com.android.contacts.DialtactsActivity");
		in.setType("vnd.android.cursor.dir/calls");
		item = ((AppLauncherActivity) mContext).createAppShortcut(in, 0);
		if (item != null) {		
			// This entry's title is replaced with the recent calls string resource instead of
			// whatever title createAppShortcut set.
			item.title = mContext.getResources().getString(R.string.recentCallsIconLabel);
			rootComm.addNode(item);
		}
		
		in = new Intent();
		in.setAction(Intent.ACTION_MAIN);
		in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		in.setClassName("com.android.contacts",	"com.android.contacts.DialtactsContactsEntryActivity");
		item = ((AppLauncherActivity) mContext).createAppShortcut(in, 0);
		if (item != null) {
			rootComm.addNode(item);
		}	
		
		//	Apply Voice dialer application
		in = new Intent();
		in.setAction(Intent.ACTION_MAIN);
		in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		in.setClassName("com.android.voicedialer", "com.android.voicedialer.VoiceDialerActivity");
		item = ((AppLauncherActivity) mContext).createAppShortcut(in, 0);
		if (item != null) {
			rootComm.addNode(item);
		}	
		
		// Saving right away means the next loadData reads the file rather than rebuilding the
		// defaults.
		saveData(MODE_COMM);
    	
    }
        
    
    /** Sets navigation default APPNODES
     */
    private void setNaviDefault(){
    	
    	// Apply Google maps application
		Intent in = new Intent();
		in.setAction(Intent.ACTION_MAIN);
		in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		in.setClassName("com.google.android.apps.maps",	"com.google.android.maps.MapsActivity");
		// Navigation defaults use the one-argument form of createAppShortcut, unlike the
		// communication defaults.
		ShortcutNode item = ((AppLauncherActivity) mContext).createAppShortcut(in);
		if (item != null) {
			rootNavi.addNode(item);
		}
		
		in = new Intent();
		in.setAction(Intent.ACTION_MAIN);
		in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		in
				.setClassName("com.google.android.apps.maps",
							"com.google.android.maps.driveabout.app.DestinationActivity");
		item = ((AppLauncherActivity) mContext).createAppShortcut(in);
		if (item != null) {
			rootNavi.addNode(item);	
		}
		
		// Persists the navigation defaults so later loads find a file.
		saveData(MODE_NAVI);
    	
    }
    
    public void setAppData(List<AppNode> appData) {
    	// The old map is cleared first. If two nodes share a package and class, the later one in
    	// the list wins.
    	mAppCache.clear();
    	for(AppNode an: appData){
    		ComponentName cn = new ComponentName(an.packageName, an.className);    		
    		mAppCache.put(cn,an);    		
    	}
	}
    
    public List<AppNode> getAppData() {
        List<AppNode> list = new ArrayList<AppNode>();
    	// Copies the values under the map's monitor. The order follows HashMap iteration, not any
    	// sort.
    	synchronized(mAppCache){
    		Collection<AppNode> col = mAppCache.values();
    		for(Iterator<AppNode> iter = col.iterator(); iter.hasNext(); ){
    			list.add(iter.next());
    		}
    		return list;
    	}    	
    }
    
    /** Loads cached application data from internal storage
     * @param mode applauncher mode
     */
    public void loadCachedData(int mode) {
    	if (mXMLFiler != null) {
	        // A null read keeps the current map.
	        byte[] b = mXMLFiler.readFile(CACHE_FILE_NAME);
	        if (b != null) {
	        	String s = EncodingUtils.getString(b, CHARSET);
	        	// If readAppDataFromXml fails it returns null, and the current cache is kept.
	        	List<AppNode> apps = readAppDataFromXml(s);
	        	if (apps != null)
	        		setAppData(apps);
	        }
    	}
    	mIsAppDataValid = true;
	}
    
    public void saveCachedData() {
    	// Writes the list first, then one PNG per application whose icon is not the default one.
    	writeAppData();
    	saveCachedIcons(getAppData());
	}
    
    
    /**
     * Removes the app with a specified packageName and className from the cache.
     */
    public List<AppNode> removePackage(ComponentName com) {
    	List<AppNode> removedApps = null;
    	if(mAppCache!=null){
        	// Removes only the entry for this exact package and class.
        	mAppCache.remove(com);
    	}
    	return removedApps;
    }

    public void removeApp(AppNode item) {
    	// Nodes missing a package or class name are ignored, because the map key cannot be built
    	// for them.
    	if(mAppCache!=null && item!=null && item.packageName!=null && item.className!=null){
        	mAppCache.remove(new ComponentName(item.packageName, item.className));        	
    	}
    }    
    
    /**
     * Updates the app.
     */
    public void updateApp(AppNode appItem, AppNode updatedItem) {
    	// Copies only the icon and title; the node keeps its map key and other fields.
    	appItem.iconBitmap = updatedItem.iconBitmap;
    	appItem.title = updatedItem.title;
    }
    
    public AppNode findAppNode(String packageName, String className) {
    	if(mAppCache!=null){
	        // A linear scan over the values that compares class name before package name. It
	        // depends on both fields being non-null in every cached node.
	        for (AppNode node : mAppCache.values()) {
	        	if (node.className.equals(className)
	        			&& node.packageName.equals(packageName)) {
	        		return node;
	        	}
	        }
    	}
        return null;
    }
    
    
    /**
     * Adds an app to the right place.
     */
    protected void addItem(AppNode newApp, List<AppNode> applist) {
    	if(applist==null)
    		return;
    	// Scans from the end and inserts after the last element that newApp does not compare
    	// less than. If there is none, newApp goes at the front.
    	for (int i = applist.size()-1; i >= 0; i--) {
    		AppNode app = applist.get(i);
			// Example: with list [a, b, c], where newApp compares at least equal to b but less
			// than c, the scan passes c and then inserts at index 2, between b and c. Elements
			// that compare equal stay ahead of newApp.
			if (newApp.compareNode(app) >= 0) {
				applist.add(i + 1, newApp);
				return;
			}
		}    	
		applist.add(0, newApp);
    }    
    
    
    public boolean saveData(int mode) {
    	
    	boolean done = true;
    	String filename;
    	if(mode == MODE_COMM)
    		filename = COMM_FILE_NAME;
    	else if(mode == MODE_NAVI)
    		filename = NAVI_FILE_NAME;    	
    	else
    		filename = APP_FILE_NAME;    	
    	if (mXMLFiler != null) {
	    	// Serializes the current tree of the mode. writeDataToXml also writes each AppNode's
	    	// icon file as a side effect.
	    	List<CellNode> nodes = getData(mode);
	    	String s = writeDataToXml(nodes);
	    	// An empty string from a non-empty tree means serialization failed, so the old file is
	    	// kept and false is returned. An empty tree writes an empty string, which loadData
	    	// treats as nothing loaded.
	    	if (s.length() == 0 && nodes != null && nodes.size() != 0)
	    		return false;
			try {
				synchronized (sFileLock) {
					mXMLFiler.writeFile(filename,s.getBytes(CHARSET));
				}
			} catch (UnsupportedEncodingException e) {
				// An encoding failure is only logged, and done stays true.
				e.printStackTrace();
			}
    	}
    	else 
    		done = false;
    	return done;
    }

    /** Serializes data to Xml
    * @param List of data to serialize
    * @return String representation of serialized data
    */
    protected String writeDataToXml(List<CellNode> appData){
    	
    	// An empty or null list gives an empty string and no XML document at all.
    	if(appData==null || appData.size()==0)
    		return "";
    
    	XmlSerializer serializer = Xml.newSerializer();
    	ByteArrayOutputStream outStream = new ByteArrayOutputStream();
    	String nodeString = "";
    	
		try {
	    	
			// create all read applications
			serializer.setOutput(outStream, CHARSET);
			serializer.startDocument(CHARSET, true);
			serializer.startTag("", APPS_TAG);
			
	        // The count written here is the top-level list size, which readers use as a capacity
	        // hint.
	        serializer.attribute("", NUMBER_ATT, String.valueOf(appData.size()));
	        
	        for(CellNode node: appData){
	        	serializer.startTag("", APP_TAG);
	        	// Each node writes its own content inside the app element.
	        	node.serialize(serializer);	        	
	        	// Only AppNode entries have an icon, written to its own file as a side effect of
	        	// serializing.
	        	if (node instanceof AppNode)
	        		saveCachedIcon((AppNode)node);	        	
	        	serializer.endTag("", APP_TAG);
	        }
			
			serializer.endTag("", APPS_TAG);
    		serializer.endDocument();
    		
    		// Decoded with the same charset used for the output. Any exception along the way
    		// leaves nodeString empty, which is how saveData detects failure.
    		nodeString = outStream.toString(CHARSET);
		} catch (Exception e) {
		}
		return nodeString;
    }    
    
    
    /** Writes application data to app cache file
     * @return true if successful
     */
    protected boolean writeAppData(){

    	boolean done = true;
    	if (mXMLFiler != null) {
	    	// Serializes a snapshot copy from getAppData, not the live map.
	    	String s = writeAppDataToXml(getAppData());

	    	try {
				// This write is not wrapped in sFileLock, and done stays true even if encoding
				// fails.
				mXMLFiler.writeFile(CACHE_FILE_NAME,s.getBytes(CHARSET));			
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
    	}
    	else 
    		done = false;
    	return done;
    }
    
    /** Serializes app data to Xml
    * @param apps list of applications cached data
    * @return String representation of serialized data
    */
    protected String writeAppDataToXml(List<AppNode> appData){
    	
    	if(appData==null || appData.size()==0)
    		return "";
    
    	XmlSerializer serializer = Xml.newSerializer();    // application cache
    	ByteArrayOutputStream os = new ByteArrayOutputStream();
    	String nodeString = "";
    	try {

			// create all read applications
			serializer.setOutput(os, CHARSET);
			serializer.startDocument(CHARSET, true);
			serializer.startTag("", APPS_TAG);
			
	        serializer.attribute("", NUMBER_ATT, String.valueOf(appData.size()));
	        
	        for(int i=0; i<appData.size(); i++){
	        	// The cast is on the list's declared element type, so it cannot fail for a
	        	// List<AppNode>.
	        	AppNode nd = (AppNode)appData.get(i);
	        	serializer.startTag("", APP_TAG);
	        	nd.serialize(serializer);
	        	serializer.endTag("", APP_TAG);
	        }
			
			serializer.endTag("", APPS_TAG);
    		serializer.endDocument();
    		nodeString = os.toString(CHARSET);
		} catch (Exception e) {
		}
		return nodeString;
    }

    
    /** Deserializes Xml data to appData
     * @param String representation of serialized data
     * @return List of application cached data
    */
    protected List<CellNode> readDataFromXml(String source){
    	
    	// Walks the pull events of the whole string, reacting only to the applications and app
    	// tags.
    	XmlPullParser parser = Xml.newPullParser();    	
    	String tagName;
    	int length = 0;    	
    	ArrayList<CellNode> appData = null;
    	
    	boolean finished = false;    	    	
    	ShortcutNode node = null; 
    	
    	try {

			parser.setInput(new StringReader ( source ));
	    	int eventType = parser.getEventType();

	    	// Stops at the end of the document or right after the closing applications tag, so
	    	// anything after it is ignored.
	    	while (eventType != XmlPullParser.END_DOCUMENT && !finished ) {
	    		switch (eventType) {
	    		case XmlPullParser.START_DOCUMENT:
		    		    // The parser starts on START_DOCUMENT, so the list exists before any tag
		    		    // is handled.
		    		    appData = new ArrayList<CellNode>();
		    		break;
	    			
	    		case XmlPullParser.START_TAG:
	    			tagName = parser.getName();
	    			if( tagName.equalsIgnoreCase(APPS_TAG) ){
    		    		String atStr = parser.getAttributeValue(null, NUMBER_ATT);
    		    		// A missing or non-numeric count makes Integer.valueOf throw, so the whole
    		    		// read returns null.
    		    		length = Integer.valueOf(atStr); 
    		    		if(length>0 && length < MAX_CACHE_SIZE)
    		    			appData.ensureCapacity(length);	    		    		
	    			}else if (tagName.equalsIgnoreCase(APP_TAG)) {	
	    				// Every app element is read as a ShortcutNode, and its icon is loaded at
	    				// once from the icon files.
	    				node = (ShortcutNode) ShortcutNode.deserialize(parser);	 
	    				loadCachedIcon(node);
					}
	    		    break;

	    		case XmlPullParser.END_TAG:
	    			tagName = parser.getName();	    			
	    			// The node is added when its closing tag is seen, not when it is deserialized.
	    			if ( tagName.equalsIgnoreCase(APP_TAG) && node!=null) {		    			
						appData.add((ShortcutNode)node);
					}else if (tagName.equalsIgnoreCase(APPS_TAG)) {
							finished = true;
					}
	    		    break;
	    		}
	    		eventType = parser.next();
	    	}
    	} catch (Exception e) {
    		// Any failure drops the partial list and returns null, which callers read as nothing
    		// parsed.
    		return null;
    	}
    	return appData;
    }  
    
    
    /** Deserializes Xml data to appData
     * @param String representation of serialized data
     * @return List of applications cached data
    */
    protected List<AppNode> readAppDataFromXml(String source){
    	
    	XmlPullParser parser = Xml.newPullParser();    	
    	String tagName;
    	int length = 0;    	
    	ArrayList<AppNode> appData = null;
    	
    	boolean finished = false;    	    	
    	AppNode node = null; 
    	
    	
    	try {
			// Same event loop as readDataFromXml, but each app element becomes a plain AppNode.
			parser.setInput(new StringReader ( source ));
	    	int eventType = parser.getEventType();

	    	while (eventType != XmlPullParser.END_DOCUMENT && !finished ) {
	    		switch (eventType) {
	    		case XmlPullParser.START_DOCUMENT:
		    		    appData = new ArrayList<AppNode>();
		    		break;
	    			
	    		case XmlPullParser.START_TAG:
	    			tagName = parser.getName();
	    			if( tagName.equalsIgnoreCase(APPS_TAG) ){
    		    		String atStr = parser.getAttributeValue(null, NUMBER_ATT);
    		    		length = Integer.valueOf(atStr); 
    		    		if(length>0 && length < MAX_CACHE_SIZE)
    		    			appData.ensureCapacity(length);	    		    		
	    			}else if (tagName.equalsIgnoreCase(APP_TAG)) {	
	    				// The icon is loaded during parsing, so a cache read also touches the icon
	    				// files.
	    				node = (AppNode) AppNode.deserialize(parser);	 
	    				loadCachedIcon(node);
					}
	    		    break;

	    		case XmlPullParser.END_TAG:
	    			tagName = parser.getName();	    			
	    			if ( tagName.equalsIgnoreCase(APP_TAG) && node!=null) {		    			
						appData.add((AppNode)node);
					}else if (tagName.equalsIgnoreCase(APPS_TAG)) {
							finished = true;
					}
	    		    break;
	    		}
	    		eventType = parser.next();
	    	}
    	} catch (Exception e) {
    		// Any exception discards the partial list, and loadCachedData then keeps its current
    		// cache.
    		return null;
    	}
    	return appData;
    }
    
    
    /** Loads bitmap of application icon from file of application data
     * @param item - item for loading bitmap
     */
    protected void loadCachedIcon(AppNode item){
    	
    	if(item == null)
    		return;
    	
    	// Looks up icons in three steps: the current file name, then the older file name, then the
    	// icon loader.
    	String fName = buildIconName(item, true);
    	byte[] data = mXMLFiler.readFile(fName);
    	
    	if (data != null){
    		// Bytes that fail to decode give the default icon instead of leaving the bitmap unset.
    		BitmapDrawable icon = (BitmapDrawable)BitmapDrawable.createFromStream((new ByteArrayInputStream(data)), "src");
    		item.iconBitmap = icon != null ? icon.getBitmap() : mIconManager.getDefaultIcon();        			
    	}else{
        	fName = buildIconName(item, false);        				
        	data = mXMLFiler.readFile(fName);        				
        	if (data != null){        					
        		BitmapDrawable icon = (BitmapDrawable)BitmapDrawable.createFromStream((new ByteArrayInputStream(data)), "src");
        		item.iconBitmap = icon != null ? icon.getBitmap() : mIconManager.getDefaultIcon();        					
        		// A file found under the older name is renamed to the current name, so the next
        		// load succeeds in the first step.
        		mXMLFiler.renameFile(fName, buildIconName(item, true));
        	}else{
        		// try to get it from package manager
        		Bitmap bmp = mIconManager.getActivityIcon(item.comName, item.title);
        		if(bmp!=null){
        			item.iconBitmap = bmp;
        			saveCachedIcon(item);
        		}else
        			item.iconBitmap = mIconManager.getDefaultIcon();
        	} 
    	}
    	return;     	
    }    
    
    
    /** Loads bitmaps of applications icons from file of application data 
     * @param appData - list of applications to load icons
     * @return true if successful
     */
    protected boolean loadCachedIcons(List<AppNode> appData){
    	
    	try{
    		// An empty list or a missing FileStore counts as success.
    		if (appData == null || appData.size() <= 0) {
    			return true;
    		}
    		FileStore xmlFiler = mXMLFiler;
    		if (xmlFiler == null) {
    			return true;
    		}
    		int N = appData.size();
    		for (int i = 0; i < N; i++) {
    			AppNode item = (AppNode) appData.get(i);        			
    			loadCachedIcon(item);
    		}
    		
    		return true;
    	}catch(Exception e){}
    	return false;
    }     
    
    
    /** Saves bitmap of application icon to file of application data
     * @param item - item with icon to save
     */
    protected void saveCachedIcon(AppNode item){
    	
    	// Nodes without a bitmap are skipped.
    	if(item==null || item.iconBitmap==null)
    		return;
    	
		// This is an identity comparison, so only the exact default Bitmap instance is skipped,
		// not an equal copy.
		if(item.iconBitmap != mIconManager.getDefaultIcon()){
			String fName = buildIconName(item, true);        		
			Bitmap bitmap = item.iconBitmap;        		
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// Encodes the bitmap to PNG in memory before a single write.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			byte[] bitmapdata = stream.toByteArray();        		
			mXMLFiler.writeFile(fName,bitmapdata);        		
		}
    }    
    
    
    /** Build the file name for saving icons
     * for shortcut: title.package.class.pos 
     * for app: package.class
     * @param item
     * @param useNewKind - true - title.pckg.class.pos, false - old (title.pckg.class)
     * @return file name for package name, class name and title in the case of shortcut
     */
    private String buildIconName(AppNode item, boolean useNewKind){        	
    	// Example: a true shortcut titled Home with package p, class C and prevId 5 gives
    	// Home.p.C.5.png, or Home.p.C.png in the older form. Any other node gives p.C.png either
    	// way, so both lookups in loadCachedIcon hit the same file.
    	StringBuilder sb = new StringBuilder();
    	if(item instanceof ShortcutNode && ((ShortcutNode)item).trueShortcut){
    		// A null title is appended as the text null.
    		sb.append(item.title).append(".");
    		sb.append(item.packageName).append(".");
    		sb.append(item.className);
	    	if(useNewKind){
	    		sb.append(".");
	    		sb.append(Long.toString(item.prevId));
	    	}
	    	sb.append(".png");
    	}else{
    		sb.append(item.packageName).append(".");
    		sb.append(item.className).append(".png");
    	}    	
    	return sb.toString();    	
    }     	
    
    
    /** Saves bitmaps of applications icons to file of application data 
     * @param appData - list of applications to save icons
     * @return true if successful
     */
    protected boolean saveCachedIcons(List<AppNode> appData){
    	
    	try{
    		// An empty list or a missing FileStore counts as success.
    		if (appData == null || appData.size() <= 0) {
    			return true;
    		}
    		FileStore xmlFiler = mXMLFiler;
    		if (xmlFiler == null) {
    			return true;
    		}
    		int N = appData.size();
    		for (int i = 0; i < N; i++) {
    			AppNode item = (AppNode) appData.get(i);
    			saveCachedIcon(item);
    		}
    		return true;
    	}catch(Exception e){}
    	return false;
    }


	/**
	 * Creates a shortcut node from a shortcut intent.
	 * @param data
	 * @return the created shortcut node
	 */
	public ShortcutNode createShortcut(Intent data) {
		// Handle case where user selected a shortcut
		String title = data
				.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
		// A bitmap extra is used first. Failing that, the icon resource extra is resolved through
		// the package manager.
		Parcelable bitmap = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
		Bitmap icon = null;
		// instanceof is already false for null, so the null check changes nothing.
		if (bitmap != null && bitmap instanceof Bitmap) {
			icon = (Bitmap) bitmap;
		}
		else {
			Parcelable extra = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
			if (extra != null && extra instanceof Intent.ShortcutIconResource) {
				try {
					Intent.ShortcutIconResource iconResource = (Intent.ShortcutIconResource) extra;
					final PackageManager packageManager = mPackageManager;
					Resources resources = packageManager
							.getResourcesForApplication(iconResource.packageName);
					// With no type or package given, the resource name must be fully qualified for
					// getIdentifier to find it.
					final int id = resources.getIdentifier(
							iconResource.resourceName, null, null);
					icon = IconUtils.makeIcon(resources
							.getDrawable(id), mContext);
				} catch (Exception e) {
					// Any failure is logged, and the icon falls through to the default.
					Log.w("APP", "Could not load shortcut icon: " + extra);
				}
			}
		}

		// Every shortcut gets an icon; the default is used when neither extra produced one.
		if(icon==null){
			icon = mIconManager.getDefaultIcon();
		}
		
		// The target intent is stored as a URI string.
		Intent target = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		// Without a target intent extra, the incoming intent itself becomes the target.
		if (target == null)
			target = data;
		// The target is stored as a URI string from toUri(0). The title is null when the name
		// extra is missing.
		ShortcutNode node = new ShortcutNode(title, target.toUri(0));
		node.iconBitmap = icon;
		return node;
		
	}	

} // end class
