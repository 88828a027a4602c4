package com.valnozo.core.appservices;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Xml;

import com.valnozo.core.R;
import com.valnozo.core.applauncher.AppIconLoader;
import com.valnozo.core.applauncher.IconUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.util.EncodingUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * Holds the dashboard tree (folders, app, shortcut and preference cells), reads and writes it as
 * UTF-16 XML in a private cache file, and keeps app cells in step with the resolved app list.
 */
public class DashboardAdapter extends AppObserverAdapter {
	
	protected CellNode mRootNode=null;
	
	public final static String		PREF_NAME				= "PrefFile";
	
	protected final static String DASHBOARD_CACHE_FILE_NAME = "dashboard_cache.xml";
	protected final static String ITEM_TAG = "item";
	
    public DashboardAdapter(Context context, AppIconLoader iconManager, PackageManager packageManager) {
    	super(context, iconManager, packageManager);
    }

    public CellNode getRootFolder() {
    	return mRootNode;
    }
    /**
     * Creates a new folder inside the given parent folder
     * @param parentFolder
     * @param folderName
     * @param folderType
     * @return the new folder, or null if it could not be added
     */
    public CellNode createFolder(FolderNode parentFolder, String folderName, int folderType) {
    	if(parentFolder != null && !parentFolder.isContentFixed) {
        	FolderNode node = new FolderNode(folderType, false, false, null, folderName);
        	if (parentFolder.addNode(node)) {
        		node.iconBitmap = mIconManager.getDefaultFolderIcon();
        		return node;
        	}
    	}
    	return null;
    }

    public boolean createShortcut(FolderNode currentFolder, AppNode app) {
    	if (currentFolder != null && !currentFolder.isContentFixed) {
    		return currentFolder.addNode(app);
    	}
    	return false;
    }

	public void updateDashboardData(CellNode root) {
		if (root != null) {
			String cellType = root.getCellType();
			if (cellType.equalsIgnoreCase("app")) {
				if (mIsAppDataValid) {
					AppNode appNode = findAppNode(((AppNode) root).packageName, ((AppNode) root).className);
					if (appNode != null) {
						// compare bitmaps
						if (root.iconBitmap != appNode.iconBitmap) {
							 root.iconBitmap = appNode.iconBitmap;
						}
						// update version
						((AppNode)root).versionCode = appNode.versionCode;
						((AppNode)root).title = appNode.title;
					} else {
						// An app that is no longer installed is dropped from its folder once the
						// app list is valid.
						CellNode parent = root.getParent();
						if (parent != null) {
							parent.removeNode(root);
						}
					}
				}
			} else if (cellType.equalsIgnoreCase("Preference")) {
				((PrefNode)root).updateFromPreference(mContext);
			} else {
				// Folders and other containers are walked recursively, last child first, so a
				// child removed during the walk does not shift the children still to be visited.
				int numOfLeaves = root.size();
				for (int i=numOfLeaves-1; i>=0; i--) {
					CellNode leafNode = root.getNodeAt(i);
					if (leafNode != null) {
						updateDashboardData(leafNode);
					}
				}
			}
		}
	}
    /**
     * 
     * @param root
     * @param packageName
     * @param updated
     * @param removed
     */
	public void updateDashboardData(CellNode root, String packageName, List<AppNode> updated, List<AppNode> removed) {
		if (root != null) {
			if (root.getCellType().equalsIgnoreCase("app")) {
				if (mIsAppDataValid) {
					// Only cells of the given package are refreshed; updated and removed collect
					// the affected cells for listeners and may be null.
					if (((AppNode)root).packageName.equals(packageName)) {
						AppNode appNode = findAppNode(packageName, ((AppNode) root).className);
						if (appNode != null) {
							// compare bitmaps
							if (root.iconBitmap != appNode.iconBitmap) {
								 root.iconBitmap = appNode.iconBitmap;
							}
							// update version
							((AppNode)root).versionCode = appNode.versionCode;
							((AppNode)root).title = appNode.title;
							if (updated != null) {
								updated.add((AppNode) root);
							}
						} else {
							CellNode parent = root.getParent();
							if (parent != null) {
								parent.removeNode(root);
								if (removed != null) {
									removed.add((AppNode) root);
								}
							}
						}
					}
				}
			} else {
				int numOfLeaves = root.size();
				for (int i=numOfLeaves-1; i>=0; i--) {
					CellNode leafNode = root.getNodeAt(i);
					if (leafNode != null) {
						updateDashboardData(leafNode, packageName, updated, removed);
					}
				}
			}
		}
	}
    /**
     * 
     * @param root
     * @param packageName
     * @param removed
     */
	public void removePackageFromDashboard(CellNode root, String packageName, List<AppNode> removed) {
		if (root != null) {
			if (root.getCellType().equalsIgnoreCase("app")) {
				
					// Unlike updateDashboardData, removal does not wait for the app list to be
					// valid.
					if (((AppNode)root).packageName.equals(packageName)) {
						
						CellNode parent = root.getParent();
						if (parent != null) {
							parent.removeNode(root);
							if (removed != null) {
								removed.add((AppNode) root);
							}
						}
					}
				
			} else {
				int numOfLeaves = root.size();
				for (int i=numOfLeaves-1; i>=0; i--) {
					CellNode leafNode = root.getNodeAt(i);
					if (leafNode != null) {
						removePackageFromDashboard(leafNode, packageName, removed);
					}
				}
			}
		}
	}
    /**
     * Delete this CellNode and all of its children from the workspace
     * @param root
     */
    public void removeFromWorkspace(CellNode root) {
		
		// Children are removed before the node itself, depth first.
		int numOfLeaves = root.size();
		
    	for (int i=0; i<numOfLeaves; i++) {
			CellNode leafNode = root.getNodeAt(i);
			if (leafNode != null) {
				removeFromWorkspace(leafNode);
			}
		}
    	
    	// remove yourself
		CellNode parent = root.getParent();
		// The parent is assumed to be a FolderNode; a fixed-content folder keeps the node.
		if (parent != null && !((FolderNode)parent).isContentFixed) {
			parent.removeNode(root);
		}
    }
	/**
	 * reads the cached dashboard, falling back to the default workspace
	 * @return
	 */
	public boolean readDashboardData() {

		if (mXMLFiler != null) {
			byte[] rawData = mXMLFiler.readFile(DASHBOARD_CACHE_FILE_NAME);
			if(rawData != null) {
		    	// read from cache file in UTF-16
				String xmlData = EncodingUtils.getString(rawData, "UTF-16");
				mRootNode = readDashboardDataFromXml(xmlData);
				if (mRootNode != null) {
					// icon's need to be initialized
					loadDashboardIcons(mRootNode);
					return true;
				}
			}
		    // Reached when the cache file is missing or fails to parse; the bundled default
		    // workspace is used instead. A null parse result here is still passed to
		    // loadDashboardIcons, so the default resource must be well-formed.
		    if(rawData == null || mRootNode == null) {
		    	// read from raw resources in UTF-16
				String xmlData = EncodingUtils.getString(mXMLFiler.readResourceFile(R.raw.default_workspace), "UTF-16");
				mRootNode = readDashboardDataFromXml(xmlData);
				
				// icon's need to be initialized
				loadDashboardIcons(mRootNode);
				return true;
			}
		}
	    
		return false;
	}
	/**
	 * 
	 * @param xml
	 * @return the root node, or null on a parse error
	 */
	protected CellNode readDashboardDataFromXml(String xml) {
		CellNode root=null;
		 CellNode currentItem = null;
		 
		 boolean done = false;
		 
	     XmlPullParser parser = Xml.newPullParser();
	     
		    try
		    {
		    	int eventType;
		    	
			    parser.setInput(new StringReader(xml));

			    eventType = parser.getEventType();
			    
			    // Parsing stops at the end tag of the root item, so anything after the first
			    // top-level item is ignored.
			    while ((eventType != XmlPullParser.END_DOCUMENT) && !done)
			    {
			        switch(eventType) {
			        case XmlPullParser.START_TAG:
			        	
			            if (parser.getName().equalsIgnoreCase(ITEM_TAG)) {
			            	
			            	// we start the first node, it is a root
			            	if (root == null) {
			            		String theName=parser.getAttributeValue(null, "name");
			            		// A missing or non-numeric size attribute throws here and the
			            		// whole parse returns null through the catch below.
			            		int size=Integer.valueOf(parser.getAttributeValue(null, "size"));
			            		root = new FolderNode(size, true, true, null, theName);
			            		currentItem = root;
			            	} else {
			            		CellNode node = buildCellNode(parser);
			            		
			            		// add a new node
			            		if (currentItem.addNode(node)) {
			            			currentItem = node;
			            		}
			            	}
			            }

			            break;
			            
			        case XmlPullParser.END_TAG:
			        	
			            if (parser.getName().equalsIgnoreCase(ITEM_TAG) && (currentItem != null)) {
			            	
		            		if (currentItem == root) {
		            			done = true;
		            		} else {
		            			// Each closing item tag steps back to the parent, so nesting in
		            			// the file has to match the tree built by addNode.
		            			currentItem = currentItem.getParent();
		            		}
			            }

			            break;
			        }
			        
			        eventType = parser.next();
			    }
		    } catch (Exception e) {
		    	return null;
		    }

		return root;
	}
	/**
	 * fills out XML with the data
	 * @return
	 */
	public boolean writeDashboardData() {

		if (mXMLFiler != null && mRootNode != null) {
			
			String xmlData = writeDashboardDataToXml(mRootNode);
			if (xmlData == null) {
				return false;
			}
			
			try {
				mXMLFiler.writeFile(DASHBOARD_CACHE_FILE_NAME, xmlData.getBytes("UTF-16"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return false;
			}
			
			// save any unsaved icon's
			saveDashboardIcons(mRootNode);
			
			return true;
		}
	    
		return false;
	}
	/**
	 * 
	 * @param root
	 * @return the XML text, an empty string for an empty root, or null on a serialization error
	 */
	protected String writeDashboardDataToXml(CellNode root) {
		String resultXml = "";
		
	    // An empty root writes nothing; writeDashboardData then stores an empty cache, which fails
	    // to parse on the next read and brings back the default workspace.
	    if (root == null || root.size() == 0) return resultXml;
	    
	    XmlSerializer serializer = Xml.newSerializer();

	    ByteArrayOutputStream baos = new ByteArrayOutputStream();  
	    try
	    {
	        serializer.setOutput( baos, "UTF-16" );
	        // The encoding named in the XML declaration matches the stream encoding and the
	        // charset used in readDashboardData.
	        serializer.startDocument("UTF-16", true);

	        // serialize tree into xml
	        writeCellNode(serializer, root);
	        
	        serializer.endDocument();
	        
	        resultXml = baos.toString("UTF-16");
	    } catch(Exception ex){
	    	return null;
	    }

	    return resultXml;
	}
	
	protected void writeCellNode(XmlSerializer serializer, CellNode cellNode) throws Exception {
	    try {
	        serializer.startTag("", ITEM_TAG);
	        
	        cellNode.serialize(serializer);
	
	        int numOfLeaves = cellNode.size();
			for (int i=0; i<numOfLeaves; i++) {
				CellNode leafNode = cellNode.getNodeAt(i);
				if (leafNode != null) {
					writeCellNode(serializer, leafNode);
				}
			}
	        
	        serializer.endTag("", ITEM_TAG);
	    }
	    catch(Exception ex)
	    {
	        throw ex;
	    }
	}
	
	/**
	 * Returns null for an unrecognised type attribute; a missing type attribute throws and aborts
	 * the parse.
	 */
	private CellNode buildCellNode(XmlPullParser parser) {
		CellNode cellNode = null;
		String type=parser.getAttributeValue(null, "type");
		if (type.equalsIgnoreCase("folder")) {
			cellNode = FolderNode.deserialize(parser);
		} else if (type.equalsIgnoreCase("app")) {
			cellNode = AppNode.deserialize(parser);
		} else if (type.equalsIgnoreCase("Shortcut")) {
			cellNode = ShortcutNode.deserialize(parser);
		} else if (type.equalsIgnoreCase("Preference")) {
			cellNode = PrefNode.deserialize(parser);
		}
			
		return cellNode;
	}
	/**
	 * recursively tries to find an icon in resources and load the bitmapDrawable
	 * @param cellNode
	 * @return
	 */
	protected boolean loadDashboardIcons(CellNode cellNode) {
		int id;
		String cellType = cellNode.getCellType();
		if (cellType.equalsIgnoreCase("folder")) {
			if (cellNode.iconFileName != null && !cellNode.iconFileName.equals("")) {
				// try resolve the name
				id = mContext.getResources().getIdentifier(cellNode.iconFileName, "drawable", "com.valnozo.core");
				if (id == 0) {
					// name is invalid, get default icon
					cellNode.iconBitmap = mIconManager.getDefaultFolderIcon();
				} else {
					cellNode.iconBitmap = IconUtils.makeIcon(mContext.getResources().getDrawable(id), mContext);
				}
			} else {
				// nothing specified, get default icon
				cellNode.iconBitmap = mIconManager.getDefaultFolderIcon();
			}
		} else if (cellType.equalsIgnoreCase("app")) {
			// try resolve the name - app list must be already loaded and valid
			if (mIsAppDataValid) {
				AppNode appNode = findAppNode(((AppNode) cellNode).packageName, ((AppNode) cellNode).className);
				if (appNode == null) {
					// app is not resolved, get default icon
					cellNode.iconBitmap = mIconManager.getDefaultIcon();
				} else {
					cellNode.iconBitmap = appNode.iconBitmap;
				}
			} else {
				// app list is not valid, get default icon
				cellNode.iconBitmap = mIconManager.getDefaultIcon();
			}
		} else if (cellType.equalsIgnoreCase("Shortcut")) {
			if (cellNode.iconFileName != null && !cellNode.iconFileName.equals("")) {
				// this is a predefined shortcut
				// try resolve the name
				id = mContext.getResources().getIdentifier(cellNode.iconFileName, "drawable", "com.valnozo.core");
				if (id == 0) {
					// name is invalid, get default icon
					cellNode.iconBitmap = mIconManager.getDefaultIcon();
				} else {
					cellNode.iconBitmap = IconUtils.makeIcon(mContext.getResources().getDrawable(id), mContext);
				}
			} else {
				// here we have static shortcut - try get icon from private file
				ShortcutNode sNode = (ShortcutNode)cellNode;
				// Static shortcut icons are stored as "<title>.png", so two shortcuts with the
				// same title share one icon file; saveDashboardIcons uses the same name.
				String filename = sNode.title + ".png";
				byte[] rawBitmap = mXMLFiler.readFile(filename);
			    if(rawBitmap != null) {
			    	// Assumes the decoded drawable is a BitmapDrawable; a file that cannot be
			    	// decoded yields null here, and the default icon is used.
			    	BitmapDrawable icon = (BitmapDrawable)BitmapDrawable.createFromStream(new ByteArrayInputStream(rawBitmap), "src");
			    	cellNode.iconBitmap = icon != null ? icon.getBitmap() : mIconManager.getDefaultIcon();
			    } else {
					// failed to find icon
					cellNode.iconBitmap = mIconManager.getDefaultIcon();
			    }
			}
		} else if (cellType.equalsIgnoreCase("Preference")) {
			// primary icon
			if (cellNode.iconFileName != null && !cellNode.iconFileName.equals("")) {
				// try resolve the name
				id = mContext.getResources().getIdentifier(cellNode.iconFileName, "drawable", "com.valnozo.core");
				if (id == 0) {
					// name is invalid, get default icon
					cellNode.iconBitmap = mIconManager.getDefaultIcon();
				} else {
					cellNode.iconBitmap = IconUtils.makeIcon(mContext.getResources().getDrawable(id), mContext);
				}
			} else {
				// nothing specified, get default icon
				cellNode.iconBitmap = mIconManager.getDefaultIcon();
			}

			// alternate icon
			PrefNode pNode = (PrefNode)cellNode;
			if (pNode.altIconFileName != null && !pNode.altIconFileName.equals("")) {
				// try resolve the name
				id = mContext.getResources().getIdentifier(pNode.altIconFileName, "drawable", "com.valnozo.core");
				if (id == 0) {
					// name is invalid, get default icon
					pNode.altIcon = mIconManager.getDefaultIcon();
				} else {
					pNode.altIcon = IconUtils.makeIcon(mContext.getResources().getDrawable(id), mContext);
				}
			} else {
				// nothing specified, get default icon
				pNode.altIcon = mIconManager.getDefaultIcon();
			}
			
		} else {
			// a new unknown node, assign it default null icon
			cellNode.iconBitmap = mIconManager.getDefaultIcon();
		}
		
		int numOfLeaves = cellNode.size();
		for (int i=0; i<numOfLeaves; i++) {
			CellNode leafNode = cellNode.getNodeAt(i);
			if (leafNode != null) {
				loadDashboardIcons(leafNode);
			}
		}
		
		return true;
	}
	/**
	 * save icons of all static shortcuts
	 * @param cellNode
	 * @return
	 */
	protected boolean saveDashboardIcons(CellNode cellNode) {
		
		if (cellNode.getCellType().equalsIgnoreCase("Shortcut")) {
			// Only shortcuts with no resource icon name own a private PNG; predefined ones are
			// loaded from resources again.
			if (cellNode.iconFileName == null || cellNode.iconFileName.equals("")) {
				// this is static shortcut, so we should to save its icon,
				// if it has any
				ShortcutNode sNode = (ShortcutNode)cellNode;
				if (sNode.iconBitmap != null) {
					String filename = sNode.title + ".png";
					Bitmap bitmap = sNode.iconBitmap;
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					// PNG is lossless, so the quality value 100 is ignored.
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
					byte[] bitmapdata = stream.toByteArray();
					mXMLFiler.writeFile(filename, bitmapdata);
				}
			}
		}
		
		int numOfLeaves = cellNode.size();
		for (int i=0; i<numOfLeaves; i++) {
			CellNode leafNode = cellNode.getNodeAt(i);
			if (leafNode != null) {
				saveDashboardIcons(leafNode);
			}
		}
		
		return true;
	}
	
	/**
	 * Depth-first search; the first preference cell whose key matches ignoring case wins.
	 */
	protected PrefNode findPrefNode(String key, CellNode root) {
		if (root != null) {
			if (root instanceof PrefNode) {
				if (((PrefNode)root).key.equalsIgnoreCase(key)) {
					return ((PrefNode)root);
				}
			}
			int numOfLeaves = root.size();
			for (int i=0; i<numOfLeaves; i++) {
				CellNode leafNode = root.getNodeAt(i);
				if (leafNode != null) {
					PrefNode res = findPrefNode(key, leafNode);
					if (res != null) {
						return res;
					}
				}
			}
		}
		
		return null;
	}
	
	public PrefNode findPrefNode(String key) {
		return findPrefNode(key, mRootNode);
	}
}
