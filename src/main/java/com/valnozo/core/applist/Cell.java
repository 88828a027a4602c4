/*
 * Node of the tile tree: each cell gets a process-wide unique id, may hold child cells with parent
 * links, and writes its fields as XML attributes. Children are added with an optional capacity and
 * copied out on request. They are also found, added to or removed by id through depth-first
 * searches. Subclasses change the type label, the attribute set in writeXml and what onActivate
 * does.
 */
package com.valnozo.core.applist;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlSerializer;

public class Cell {
    
    static private class IdGenerator {
        private long counter = 0;
        /**
         * The method is synchronized so that cells built on different threads still get distinct
         * ids. The first id is 1, so no cell has -1 as its uniqueId.
         */
        public synchronized long nextId() {
            return ++counter;
        }
    }
    
    private static IdGenerator idGenerator = new IdGenerator();    
    
    /**
     * Starts equal to uniqueId. ShortcutCell.fromXml overwrites it with a stored id, so the two
     * can differ.
     */
    public long entryId = -1;
    
    public String name = "";
    public Bitmap bitmap = null;
    public Bitmap thumbnail = null;
    public String iconName = "";
    public boolean selected = false;
        
    protected ArrayList<Cell> children = null;

    private Cell parent = null;
    private long parentId = -1;
    
    private boolean fixed = false;
    
    protected int maxChildren = 0;
    protected String type;
    
    /**
     * Field initializers run before constructor bodies, so the constructors can copy uniqueId into
     * entryId.
     */
    public final long uniqueId = idGenerator.nextId();
    
    public Cell() {
        entryId = uniqueId;
        type = "cell";
    }
    
    /**
     * A maxChild of zero or less leaves children null and maxChildren at that value.
     */
    public Cell(int maxChild) {
        entryId = uniqueId;
        maxChildren = maxChild;
        if (maxChild > 0) {
            children = new ArrayList<Cell>(maxChild);
        }
        type = "cell";
    }
            
    public Cell(boolean fix, String name) {
        entryId = uniqueId;
        fixed = fix;
        this.name = name;
        type = "cell";
    }
	
    public boolean addChild(Cell child) {
    	
        // The capacity check runs only once the list exists. A cell made with Cell(3) accepts
        // three children and then returns false. When the list is created lazily here, the first
        // child goes in regardless of maxChildren.
        if (children == null) {
            children = new ArrayList<Cell>(12);
        } else if (children.size() >= maxChildren) {
        	return false;
        }
    	child.parent = this;
        child.parentId = uniqueId;
        children.add(child);
        return true;
    }
    
    /**
     * Checks this cell first, then each subtree in order, and the first true result stops the
     * search.
     */
    public boolean addChildTo(Cell child, long id) {
        
        // target found, add child here
        if (id == uniqueId) {
            // The result of addChild is passed on, so false is returned when the target
            // cell was full.
            return addChild(child);
        }
        
        if (children == null)
            return false;

        // try to find subcell
        for (Cell cell : children) {
            boolean res = cell.addChildTo(child, id);
            if (res == true)
                return true;
        }

        return false;
    }
    
    // recursively clears the whole subtree
    public void clearChildren() {
        if (children != null) {
            for (Cell child : children) {
                child.clearChildren();
            }
            children.clear();
        }
    }
    

    /**
     * Direct children are checked before any subtree, so a match one level down is found without
     * descending. Returns the removed cell, or null when no cell below has that id. This cell
     * itself is never matched.
     */
    public Cell removeChildById(long id) {
        
        if (children == null)
            return null;
        
        int idx = 0;
        
        for (Cell cell : children) {
            if (cell.uniqueId == id) {
                // Returning right after remove keeps the for-each iterator from advancing over a
                // list that has changed.
                return children.remove(idx);
            }
            ++idx;
        }

        // try to find subcell
        for (Cell cell : children) {
            Cell removed = cell.removeChildById(id);
            if (removed != null)
                return removed;
        }

        return null;
    }
    
    public boolean removeChild(Cell child) {
        if (children == null)
            return false;
        
        // ArrayList.remove matches with equals and returns false when the child is not in the
        // list.
        return children.remove(child);
    }
    
    public Cell getChild(int idx) {
        if (children != null) {
            // Out-of-range indexes give null instead of throwing, and the tree walks in AppTree
            // skip such null children.
            if (idx < children.size() && idx >= 0)
                return children.get(idx);
        }
        return null;
    }
    
    public ArrayList<Cell> getChildren() {
        
        if (children == null)
            return null;
        
        // Returns a copy so callers may iterate it while children are added or removed; the cells
        // themselves are shared.
        final ArrayList<Cell> res = new ArrayList<Cell>();
        res.addAll(children);
        return res;
    }
    
    /**
     * Searches depth-first and never matches this cell itself.
     */
    public Cell findById(long id) {
        Cell res = null;
        
        if (children == null)
            return null;
        
        for (Cell ch : children) {
            if (ch.uniqueId == id) {
                return ch;
            } else {
                res = ch.findById(id);
                if (res != null) {
                    return res;
                }
            }
        }
        
        return null;
    }
    
    public int getChildCount() {
        if (children == null)
            return 0;

        return children.size();
    }
    
    public Cell getParent() {
        return parent;
    }
    
    public long getParentId() {
    	return parentId;
    }
    
    public boolean isFixed() {
        return fixed;
    }
    
    public String getType() {
        return type;
    }
    
    /**
     * Only adds attributes, so the caller must have started the element and must end it
     * afterwards. Always returns true.
     */
    public boolean writeXml(XmlSerializer serial) throws IOException {
        
        serial.attribute("", "name", name);
        serial.attribute("", "type", getType());
        serial.attribute("", "fixed", String.valueOf(isFixed()));
        serial.attribute("", "icon", iconName);
        serial.attribute("", "parent", String.valueOf(parentId));
        serial.attribute("", "id", String.valueOf(uniqueId));
        serial.attribute("", "maxchild", String.valueOf(maxChildren));
        serial.attribute("", "sel", String.valueOf(selected));
        
        return true;
    }

    public boolean onActivate(Context context, View view) {
        return true;
    }

}
