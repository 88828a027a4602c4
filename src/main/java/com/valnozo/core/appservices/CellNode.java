/*
 * Builds a tree of cells, each with a per-process id from a shared counter, an optional capped
 * list of children and a back link to its parent. addNode attaches children and sets their parent
 * links, and the id-based lookup, insert and removal methods walk the tree depth first. serialize
 * writes only one cell's own attributes, not its children. Subclasses add their own attributes and
 * supply their own static deserialize and execute.
 */
package com.valnozo.core.appservices;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class CellNode {

	/**
	 * Initial capacity for a child list created lazily by addNode.
	 */
	public static final int MAX_LEAVES_PER_PAGE = 12;

	// XML constants
    public static final String CELL_TYPE = "cell";
    public static final String TYPE_ATT			= "type";
    public static final String NAME_ATT			= "name";
    public static final String FIXED_ATT		= "fixed";
    public static final String ICON_ATT			= "icon";
    public static final String PARENT_ATT		= "parent";
    public static final String ID_ATT			= "id";
    public static final String MAX_CHILD_ATT	= "maxchild";
    public static final String IS_SELECTED		= "sel";
    public static final String CHILDREN_ATT		= "nodes";
    
	/**
	 * Starts equal to id; a deserialized node gets its stored id here, because id is regenerated
	 * on every construction.
	 */
	public long prevId = NO_ID;
    public String title = "";
	public Bitmap titleBitmap = null;
	public Bitmap iconBitmap = null;
	public String iconFileName = "";
	public boolean selected = false;
	 
	/**
	 * Null until a constructor with leaves above 0, or the first addNode, creates it.
	 */
	protected ArrayList<CellNode> nodes = null;

	private CellNode parent = null;
	private long parentId = -1;
	private boolean isFixed = false;
	/**
	 * Checked only once the list exists; serialized as maxchild.
	 */
	protected int leavesNumber = 0; // maximum nubmber of chilren allowed in list.
	public final static long NO_ID = -1; 
	/**
	 * Drawn from the static counter, so ids start at 1 and restart in each process.
	 */
	public final long id = gen.getId();
	protected String mCellType = CELL_TYPE;

	
	private static IdGenerator gen = new IdGenerator();
	
	public CellNode() {
		prevId = id;
		mCellType = CELL_TYPE;
	}
	
	public CellNode(int leaves, boolean fixed, String label) {
		super();
		prevId = id;
		leavesNumber = leaves;
		if (leavesNumber > 0)
			nodes = new ArrayList<CellNode>(leavesNumber);
		isFixed = fixed;
		title  = label;
		mCellType = CELL_TYPE;
	}
	
	public CellNode(int leaves) {
		super();
		prevId = id;
		leavesNumber = leaves;
		if (leavesNumber > 0)
			nodes = new ArrayList<CellNode>(leavesNumber);
		mCellType = CELL_TYPE;
	}
	
	public CellNode(boolean fixed, String label) {
		super();
		prevId = id;
		isFixed = fixed;
		title  = label;
		mCellType = CELL_TYPE;
	}
	
	/**
	 * The first add always succeeds because it creates the list. After that, a list with
	 * leavesNumber 3 and three children rejects a fourth add with false, and a node built with
	 * leaves 0 accepts one child and then rejects more.
	 */
	public boolean addNode(CellNode node) {
		if (nodes == null) {
			nodes = new ArrayList<CellNode>(MAX_LEAVES_PER_PAGE);
		}
		else if (nodes.size() >= leavesNumber)
			return false;
		
		node.parent = this;
		node.parentId = id;
		nodes.add(node);
		return true;
	}
	
	/**
	 * Depth-first search for the node whose id equals parentId, stopping at the first successful
	 * add; returns false when no such node exists or it is full.
	 */
	public boolean addNode(CellNode node, long parentId) {
		CellNode parent = null;
		boolean res = false;
		
		// trivial case (append to top node)
		if (parentId == id) {
			return addNode(node);
		}
		
		// scan subtree
		if (nodes != null) {
			Iterator<CellNode> iterator = nodes.iterator();
			while (!res && iterator.hasNext()) {
				parent = iterator.next();
				res = parent.addNode(node, parentId);
			}
		}
		return res;
	}
	
	public void clear() {
		if (nodes != null) {
			Iterator<CellNode> iterator = nodes.iterator();
			while (iterator.hasNext()) {
				CellNode child = iterator.next();
				child.clear();
			}
			nodes.clear();
		}
	}
	
	/**
	 * Returns the removed node when it is a direct child; otherwise each child repeats the search
	 * and the method returns null.
	 */
	public CellNode removeNode(long id) {
		CellNode node = null;
		if (nodes != null) {
			int i = 0;
			Iterator<CellNode> iterator = nodes.iterator();
			while (iterator.hasNext()) {
				CellNode child = iterator.next();
				if (child.id == id) {
					// Returning at once avoids changing the list while the iterator is still in
					// use.
					return nodes.remove(i);
				}
				i++;
			}
			
			iterator = nodes.iterator();
			while (iterator.hasNext()) {
				CellNode child = iterator.next();
				child.removeNode(id);
			}
		}
		return node;
	}
	
	/**
	 * Matches with equals, which neither CellNode nor AppNode overrides, so it matches by
	 * identity; only direct children are searched.
	 */
	public boolean removeNode(CellNode node) {
		if (nodes == null) {
			return false;
		}
		return nodes.remove(node);
	}
	
	public CellNode getNodeAt(int index) {
		if (nodes != null && index < nodes.size() && index >= 0)
			return nodes.get(index);
	
		return null;
	}
		
	/**
	 * Returns a shallow copy, so callers can change the list without affecting this node; returns
	 * null when no list exists.
	 */
	public ArrayList<CellNode> getNodes() {
		ArrayList<CellNode> res = null;
		
		if (nodes == null) {
			return res;
		}
		res = new ArrayList<CellNode>();
		res.addAll(nodes);
		return res;
	}
	
	/**
	 * Depth-first over descendants only; this node's own id never matches.
	 */
	public CellNode getNode(long searchId) {
		if (nodes != null) {
			Iterator<CellNode> iterator = nodes.iterator();
			while (iterator.hasNext()) {
				CellNode child = iterator.next();
				if (child.id == searchId) return child;
				CellNode res = child.getNode(searchId);
				if (res != null) return res;
			}
		}
		return null;
	}
	
	public boolean hasChildren() {
		if (nodes != null && 
		    nodes.size() != 0)
			return true;
		else
			return false;
	}
	
	public int size() {
		if (nodes == null)
			return 0;
		else
			return nodes.size();
	}
	
	public CellNode getParent() {
		return parent;
	}

	public long getParentId() {
		return parentId;
	}
	
	public boolean isFixed() {
		return isFixed;
	}
	
	public String getCellType() {
		return mCellType;
	}
	
	public boolean serialize(XmlSerializer serializer) throws Exception {
		
		serializer.attribute("", NAME_ATT, title);
		serializer.attribute("", TYPE_ATT, getCellType());
		serializer.attribute("", FIXED_ATT, String.valueOf(isFixed()));
		serializer.attribute("", ICON_ATT, iconFileName);
		// Writes -1 for a node never attached through addNode.
		serializer.attribute("", PARENT_ATT, String.valueOf(parentId));
		serializer.attribute("", ID_ATT, String.valueOf(id));
		serializer.attribute("", MAX_CHILD_ATT, String.valueOf(leavesNumber));
		serializer.attribute("", IS_SELECTED, String.valueOf(selected));
		return true;
	}
	
	/**
	 * Static, so it is hidden rather than overridden; readers call AppNode.deserialize by name.
	 */
	public static CellNode deserialize(XmlPullParser parser){
		return null;
	}
	
	public boolean execute(Context context, View v) {
		return true;
	}
	
	
	/**
	 * getId is synchronized so that concurrent constructions never receive the same id.
	 */
	private static class IdGenerator {
		
		private long lastId = 0;

		public synchronized long getId() {
			return ++lastId;
		}
	}
	
}
