/*
 * Launchable tile built from an intent URI, from a live Intent with a bitmap, from a resolved
 * activity, or from stored fields. writeXml appends intent details to the attributes AppShortcut
 * writes, and fromXml reads them back to rebuild a cell. onActivate launches a copy of the stored
 * intent, re-targeted at the saved component and given the view's screen bounds, then posts a
 * LabelEvent. Entries that are not shortcuts defer to AppShortcut.
 */
package com.valnozo.core.applist;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;

import com.valnozo.util.compat.ActivityTransitions;
import com.valnozo.toolcore.events.LabelEvent;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.net.URISyntaxException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class ShortcutCell extends AppShortcut { 

    /**
     * True for the two label-based constructors and false otherwise. It selects both the
     * onActivate path and the constructor that fromXml uses.
     */
    public final boolean shortcut;
    protected Intent intent = null;
    public String intentUri;
    
    protected String dataUri = null;
    protected String componentPackage = null;
    protected String componentClass = null;
    
	public ShortcutCell(String label, String intUri) {
		super(label);
		shortcut = true;
        type = "Shortcut";
        intentUri = intUri;
        // A URI that fails to parse leaves intent null, and onActivate then does nothing.
        try {
            intent = Intent.parseUri(intentUri, 0);
        } catch (URISyntaxException e) {
        }
	}
	
	public ShortcutCell(String label, Bitmap bmp, Intent intent) {
		super(label, bmp);
		shortcut = true;
		if (intent != null)
		    applyIntent(intent);
        this.intent = intent;
        // This re-targets the caller's Intent object itself, not a copy, at packageName and
        // className.
        this.intent.setClassName(packageName, className);
        // The intent is serialized after re-targeting, so the stored URI carries the new
        // component.
        intentUri = intent.toUri(0);
		type = "Shortcut";
	}

	public ShortcutCell(PackageManager pm, ResolveInfo ri, Bitmap tbm, Intent intent) {
		super(pm, ri, tbm, intent.getAction());
		shortcut = false;
		if (intent != null)
		    applyIntent(intent);
        this.intent = intent;
        this.intent.setClassName(packageName, className);
        intentUri = intent.toUri(0);
        mimeType = intent.getType();
		type = "Shortcut";
	}
	
	/**
	 * Only the URI string is kept and intent stays null here, so fromXml cannot attach data to it.
	 */
	public ShortcutCell(String packageName,
			String className, String label, int versionCode,
			boolean persistent, String intent) {
		super(packageName, className, label, versionCode, persistent);
		
		shortcut = false;
		
		type = "Shortcut";
		intentUri = intent;
	}
	
	/**
	 * Runs before the constructors re-target the intent, so componentPackage and componentClass
	 * keep the component the intent arrived with. The call action is rewritten only when a
	 * component is set.
	 */
	private void applyIntent(Intent intent) {
	    dataUri = intent.getDataString();
        ComponentName cn = intent.getComponent();
        if (cn != null) {
            componentPackage = cn.getPackageName();
            componentClass = cn.getClassName();
            
            String ac = intent.getAction();
            if (ac != null) {
                if (ac.compareToIgnoreCase("android.intent.action.CALL_PRIVILEGED") == 0) {
                    intent.setAction(Intent.ACTION_CALL);
                    // action is updated too, so the stored action matches the intent.
                    action = Intent.ACTION_CALL;
                }
            }
        }
	}

	@Override
	public boolean writeXml(XmlSerializer serial) throws IOException {
		
		// The superclass attributes go first, and all of these belong to the element the caller
		// opened.
		super.writeXml(serial);
        
        if (mimeType != null) {
            serial.attribute("", "mime", mimeType);
        }
		serial.attribute("", "shortcut", String.valueOf(shortcut));
		// An empty URI is left out.
		if (intentUri != null && intentUri.length() > 0)
		    serial.attribute("", "intent", intentUri);
        
		if (dataUri != null) 
		    serial.attribute("", "uri_data", dataUri);
        
		// The component is written only as a pair.
		if (componentPackage != null && componentClass != null) {
		    serial.attribute("", "component_pkg", componentPackage);
		    serial.attribute("", "component_class", componentClass);
		}
		
		return true;
	}
	
	public static Cell fromXml(XmlPullParser xpp) {
		
        String name = xpp.getAttributeValue(null, "name");
        String type = xpp.getAttributeValue(null, "type");
        // The fixed, sel, shortcut, parent, id and maxchild attributes must be present. A missing
        // one makes equals or valueOf throw, and fromXml does not catch it.
        boolean fixed = xpp.getAttributeValue(null, "fixed").equals("true");
        String icon = xpp.getAttributeValue(null, "icon");
        long parent = Long.valueOf(xpp.getAttributeValue(null, "parent"));
        long id = Long.valueOf(xpp.getAttributeValue(null, "id"));
        int size = Integer.valueOf(xpp.getAttributeValue(null, "maxchild"));
        boolean selected = xpp.getAttributeValue(null, "sel").equals("true");
        boolean shortcut = xpp.getAttributeValue(null, "shortcut").equals("true");
        String action = xpp.getAttributeValue(null, "action");
        String packageName = xpp.getAttributeValue(null, "package");
        String className = xpp.getAttributeValue(null, "class");
		String mime = xpp.getAttributeValue(null, "mime");
		
		Cell cell;
		
        // version is optional and defaults to 0.
        String ver = xpp.getAttributeValue(null, "version");
		int versionCode = 0;
        if (ver != null)
            versionCode = Integer.valueOf(ver);
        
        String intentUri = xpp.getAttributeValue(null, "intent");
        String dataUri = xpp.getAttributeValue(null, "uri_data");
        String componentPackage = xpp.getAttributeValue(null, "component_pkg");
        String componentClass = xpp.getAttributeValue(null, "component_class");
        
        if (shortcut)
            cell = new ShortcutCell(name, intentUri);
        else
            cell = new ShortcutCell(packageName, className, name, versionCode, fixed, intentUri);
        
        ShortcutCell shortcutcell = (ShortcutCell)cell;
        shortcutcell.mimeType = mime;
        shortcutcell.action = action;
        shortcutcell.iconName = icon;
        shortcutcell.maxChildren = size;
        // entryId takes the saved id while uniqueId stays new, so a reloaded cell keeps its stored
        // identity.
        shortcutcell.entryId = id;
        shortcutcell.dataUri = dataUri;
        shortcutcell.componentPackage = componentPackage;
        shortcutcell.componentClass = componentClass;
        shortcutcell.selected = selected;
        
        // Data is set only when the intent parsed, which happens only on the shortcut path.
        if (dataUri != null && dataUri.length() > 0) {
            Uri uri = Uri.parse(dataUri);
            if (uri != null && shortcutcell.intent != null)
                shortcutcell.intent.setData(uri);
        }
		return cell;
	}
	
	@Override
	public boolean onActivate(Context context, View view) {
	    boolean res = true;

        if (shortcut) {
            if (context != null && intent != null) {
                // Launching a copy keeps the stored intent unchanged across launches.
                Intent launch = new Intent(this.intent);

                // re-target the copy at the stored component, if any
                launch.setComponent(null);

                // Without a saved component the copy stays untargeted and is resolved from its
                // action, data and other fields.
                if (componentPackage != null && componentClass != null) {
                    ComponentName cn = new ComponentName(componentPackage, componentClass);
                    if (cn != null)
                        launch.setComponent(cn);
                }

                // Bounds come from the view's position on screen: at (100, 200) with size 80 by 60
                // this gives Rect(100, 200, 180, 260).
                int[] location = new int[2];
                view.getLocationOnScreen(location);
                ActivityTransitions.getInstance().getAdapter().setSourceBounds(launch,
                        new Rect(location[0], location[1], location[0] + view.getWidth(), location[1]
                                + view.getHeight()));

                // Intents parsed from a URI never pass through applyIntent, so the call action is
                // mapped here as well.
                String ac = launch.getAction();
                if (ac != null) {
                    if (ac.compareToIgnoreCase("android.intent.action.CALL_PRIVILEGED") == 0)
                        launch.setAction(Intent.ACTION_CALL);
                }
                
                context.startActivity(launch);

                // Posted after the launch with componentPackage, which is null when no component
                // was saved.
                EventBus.getDefault().post(new LabelEvent(componentPackage));
            }
        } else {
            // Non-shortcut entries use AppShortcut's activation.
            res = super.onActivate(context, view);
        }
        
        return res;
    }
}
