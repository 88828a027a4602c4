/*
 * Builds a navigation drawer inside this LinearLayout. It inflates a DrawerLayout-based layout
 * into itself, fills the left list with icon-and-title rows from one of two fixed item arrays, and
 * turns each tap into a call on the hosting DrawerHost, which must be the Context passed in.
 * initView and handleItemClick pick the array with the same proVersion test, so a list position
 * maps back to the same item. setMainView swaps the layout's placeholder content frame for the
 * caller's view, and does so once.
 */
package com.valnozo.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.valnozo.lib.ColorUtils;
import com.valnozo.toolcore.utils.FontUtils;

/**
 * Implements drawer container
 */
public class SpeedometerDrawerWorkspace extends LinearLayout {

    /**
     * The Context, cast to DrawerHost in initView; every menu command is forwarded to it.
     */
    private DrawerHost callbacks = null;
    private DrawerLayout drawerLayout;
    private ListView drawerList;

    /**
     * Set once from the FEATURE_PRO check. It chooses both the array the adapter shows and the
     * array indexed on click, so it must not change after the adapter is set.
     */
    private boolean proVersion = false;
	/**
	 * Holds the return of inflate with this view as root, which is this view itself, not the
	 * DrawerLayout.
	 */
	private ViewGroup drawerView;

    /**
     * Drawer list description: command id, icon glyph, title
     */
    DrawerItem[] proMenuItems = {
            new DrawerItem(1,  "\ue922", R.string.menu_tracks),
            new DrawerItem(0,  "\ue896", R.string.menu_trip_meters),
            new DrawerItem(2,  "\ue413", R.string.menu_shots),
            new DrawerItem(7,  "\ue8b8", R.string.menu_setting),
            new DrawerItem(4,  "\ue8fd", R.string.menu_help),
            new DrawerItem(3,  "\ue0d0", R.string.menu_contact),
            new DrawerItem(5,  "\ue263", R.string.menu_purchase_pro),
            new DrawerItem(8,  "\ue88f", R.string.menu_info),
            new DrawerItem(9,  "\ue879", R.string.quit_button),
            new DrawerItem(10, "\ue879", R.string.quit_park_button)
    };

    /**
     * Same entries as the array above except the id 5 purchase command. Array order is the
     * on-screen order, and ids are independent of it.
     */
    DrawerItem[] freeMenuItems = {
            new DrawerItem(1,  "\ue922", R.string.menu_tracks),
            new DrawerItem(0,  "\ue896", R.string.menu_trip_meters),
            new DrawerItem(2,  "\ue413", R.string.menu_shots),
            new DrawerItem(7,  "\ue8b8", R.string.menu_setting),
            new DrawerItem(4,  "\ue8fd", R.string.menu_help),
            new DrawerItem(3,  "\ue0d0", R.string.menu_contact),
            new DrawerItem(8,  "\ue88f", R.string.menu_info),
            new DrawerItem(9,  "\ue879", R.string.quit_button),
            new DrawerItem(10, "\ue879", R.string.quit_park_button)
    };

    /**
     * Becomes true only after setMainView has actually swapped the placeholder, so a failed lookup
     * lets a later call try again.
     */
    private boolean contentReplaced = false;


    /**
     * Only a Context constructor exists, so the view is built in code rather than inflated from
     * XML. The context must implement DrawerHost and must be an Activity for row inflation.
     */
    public SpeedometerDrawerWorkspace(Context context) {
        super(context);
        initView(context);
    }

    /**
     * Parse commands for Drawer list
     */
    private class ItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> view, View item, int pos, long id) {
            // pos is the row position; handleItemClick maps it to a command id through the same
            // array the adapter shows.
            handleItemClick(pos);
        }
    }

    private void initView(final Context context) {
        proVersion = ColorUtils.hasFeature(context, ColorUtils.FEATURE_PRO);

        // Throws ClassCastException if the context does not implement DrawerHost.
        callbacks = (DrawerHost) context;
        
        // Passing this as root attaches the layout's views under this LinearLayout, so the
        // findViewById calls below can find them.
        drawerView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.main_drawer_view, this);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ListView) findViewById(R.id.left_drawer);

        // Set the adapter for the list view
        drawerList.setAdapter(new DrawerItemCustomAdapter(context, R.layout.main_drawer_list_item, proVersion ? freeMenuItems : proMenuItems));

        // Set the list's click listener
        drawerList.setOnItemClickListener(new ItemClickListener());
    }
    
    /**
     * Looks up the tapped row's item and dispatches on its id, not its position. For example,
     * position 1 holds id 0 in both arrays and calls showTripMeters. A position past the array end
     * dispatches nothing, but the drawer still closes.
     */
    private void handleItemClick(int position) {
        DrawerItem[] list = proVersion ? freeMenuItems : proMenuItems;
        if (position < list.length) {

            switch (list[position].id) {
	            	case 1:
	            		callbacks.showTracks();
	            		break;
	            	case 0:
	            		callbacks.showTripMeters();
	            		break;
	            	case 2:
	            		callbacks.showShots();
	            		break;
	            	case 7:
	            		callbacks.showSettings();
	            		break;
	            	case 3:
	            		callbacks.showContact();
	            		break;
	            	case 4:
	            		callbacks.showHelp();
	            		break;
	            	case 5:
	            		callbacks.purchasePro();
	            		break;
	            	case 8:
	            		callbacks.showInfo();
	            		break;
	            	case 9:
                        // Both quit commands pass true; ids 9 and 10 share an icon glyph and
                        // differ only in title and callback.
                        callbacks.quit(true);
	            		break;
	            	case 10:
                        callbacks.quitToPark(true);
	            		break;
	        }
        }
        // closeDrawer
        closeDrawer();
    }
    
    /**
     * Close drawer
     */
    public void closeDrawer() {
        // Clearing choices drops the list's checked state before the drawers close.
        drawerList.clearChoices();
        drawerLayout.closeDrawers();
    }
    
    /**
     * Open drawer
     */
    public void openDrawer() {
        // Opens the drawer that holds the list, with animation.
        drawerLayout.openDrawer(drawerList, true);
    }
    
    /**
     * Puts mainView at the placeholder's index in the same parent, so it keeps the placeholder's
     * place among its siblings. Once a swap has succeeded, later calls do nothing. mainView must
     * not already have a parent, or addView throws.
     */
    public void setMainView(ViewGroup mainView) {
    	if (!contentReplaced) {
    		View contentView = findViewById(R.id.content_frame);
    		if (contentView != null) {
		    	ViewGroup parent = (ViewGroup) contentView.getParent();
		    	int index = parent.indexOfChild(contentView);
		    	
		    	parent.removeView(contentView);
		    	parent.addView(mainView, index);
		    	contentReplaced = true;
    		}
    	}
    }

    /**
     * Describe drawer list item
     */
    public class DrawerItem {

        /**
         * Command id read by the switch in handleItemClick.
         */
        public int id;
        /**
         * Glyph text drawn with the icon font. For a null or empty value, getView leaves the icon
         * view's text as it was.
         */
        public String iconText;
        /**
         * String resource id for the row title.
         */
        public int titleResId;

        public DrawerItem(int _id, String _txt, int _id1) {
            id = _id;
            iconText = _txt;
            titleResId = _id1;
        }
    }

    /**
     * Binds DrawerItem rows into main_drawer_list_item views and reuses recycled rows passed in as
     * convertView.
     */
    public class DrawerItemCustomAdapter extends ArrayAdapter<DrawerItem> {

        Context mContext;
        int layoutResourceId;
        DrawerItem data[] = null;

        public DrawerItemCustomAdapter(Context mContext, int layoutResourceId, DrawerItem[] data) {

            super(mContext, layoutResourceId, data);
            this.layoutResourceId = layoutResourceId;
            this.mContext = mContext;
            this.data = data;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View listItem = convertView;

            if (listItem == null) {
                // Requires the adapter's context to be an Activity; any other Context throws
                // ClassCastException here.
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                listItem = inflater.inflate(layoutResourceId, parent, false);
            }

            // The icon is a TextView, not an image: the glyph is rendered as text in the icon
            // font.
            TextView imageViewIcon = (TextView) listItem.findViewById(R.id.imageViewIcon);
            TextView textViewName = (TextView) listItem.findViewById(R.id.textViewName);

            DrawerItem folder = data[position];

            if (folder.iconText != null && folder.iconText.length() > 0) {
                imageViewIcon.setTypeface(FontUtils.getIconFont(mContext));
                imageViewIcon.setText(folder.iconText);
                imageViewIcon.setTextColor(Color.GRAY);
            }

            // setText with an int resolves the string resource.
            textViewName.setText(folder.titleResId);

            return listItem;
        }
    }	

}
