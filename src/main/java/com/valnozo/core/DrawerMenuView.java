/*
 * Builds the app's navigation drawer inside this LinearLayout and turns taps on its list into
 * calls on the host activity. Init inflates the drawer layout, picks one of two fixed menu arrays
 * from isPro and hands it to a MenuAdapter. A tap reaches onMenuItemSelected, which indexes the
 * same array, runs the host method for that item's id and closes the drawer. Because isPro is set
 * once in init, the adapter and the click handler always see the same array, so list positions and
 * item ids stay in step. setMainView swaps the layout's placeholder for the caller's content view,
 * once.
 */
package com.valnozo.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valnozo.toolcore.util.Fonts;
import com.valnozo.util.AppUtils;

public class DrawerMenuView extends LinearLayout {
	
	private ViewGroup drawerView = null;
	private SpeedometerBaseActivity host = null;
	private boolean isPro = false;
	
	private DrawerLayout drawerLayout;
	private ListView menuList;
	
	// Menu
	public class MenuItem2 {
		/**
		 * Dispatch key read by onMenuItemSelected; it is independent of the item's position, which
		 * is why the arrays list ids out of order.
		 */
		public int id;
		public String icon;
		/**
		 * String resource id, passed to TextView.setText(int) in getView.
		 */
		public int title;
		
		public MenuItem2(int idm, String iconm, int titlem) {
			this.id = idm;
			this.icon = iconm;
			this.title = titlem;
		}
	}
	
	/**
	 * Array order is display order: position 0 holds id 1, position 1 holds id 0, and so on.
	 */
	MenuItem2[] fullMenu = { 
				new MenuItem2(1, "\ue922", R.string.menu_tracks),
				new MenuItem2(0, "\ue896", R.string.menu_trip_meters),
				new MenuItem2(2, "\ue413", R.string.menu_shots),
				new MenuItem2(7, "\ue8b8", R.string.menu_setting),
				new MenuItem2(4, "\ue8fd", R.string.menu_help),
				new MenuItem2(3, "\ue0d0", R.string.menu_contact),
				new MenuItem2(5, "\ue263", R.string.menu_purchase_pro),
				new MenuItem2(8, "\ue88f", R.string.menu_info),
				new MenuItem2(9, "\ue879", R.string.quit_button)};

	/**
	 * Same entries as fullMenu minus the id 5 entry, used when isPro is true; from position 6 on
	 * each entry sits one place earlier than in fullMenu.
	 */
	MenuItem2[] reducedMenu = { 
			new MenuItem2(1, "\ue922", R.string.menu_tracks),
			new MenuItem2(0, "\ue896", R.string.menu_trip_meters),
			new MenuItem2(2, "\ue413", R.string.menu_shots),
			new MenuItem2(7, "\ue8b8", R.string.menu_setting),
			new MenuItem2(4, "\ue8fd", R.string.menu_help),
			new MenuItem2(3, "\ue0d0", R.string.menu_contact),
			new MenuItem2(8, "\ue88f", R.string.menu_info),
			new MenuItem2(9, "\ue879", R.string.quit_button)};

	public DrawerMenuView(Context context) {
		super(context);
		init(context);
	}
	
	/**
	 * Requires a context that is a SpeedometerBaseActivity; any other context fails the cast below
	 * with a ClassCastException.
	 */
	private void init(Context context) {
			// Read only here; the menu choice does not change for the life of this view.
			isPro = AppUtils.isInProcess(context, AppUtils.packageName);
			
			host = (SpeedometerBaseActivity)context;
			LayoutInflater layoutInflater = LayoutInflater.from(context);
			// Inflating with this as root attaches the layout's children directly to this view, so
			// the findViewById calls below search the new tree.
			drawerView = (ViewGroup)layoutInflater.inflate(R.layout.main_drawer_view, this);

	        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
	        menuList = (ListView) findViewById(R.id.left_drawer);
	       
	        
	        // onMenuItemSelected repeats this same isPro choice, so position n in the list and
	        // menu[n] in the handler name the same item.
	        MenuAdapter adapter = new MenuAdapter(context, R.layout.main_drawer_list_item, 
					 isPro ? reducedMenu : fullMenu);

	        menuList.setAdapter(adapter);
	        menuList.setOnItemClickListener(new ItemClickListener());
	}
	
	/**
	 * Renders each MenuItem2 as an icon text view plus a title; the icon string is drawn with the
	 * icon font, not the default typeface.
	 */
	public class MenuAdapter extends ArrayAdapter<MenuItem2>
    {
       int layoutId;
       Context context;
       MenuItem2[] items = null;
       
       public MenuAdapter(Context cont, int layout, MenuItem2[] data) {
          super(cont, layout, data);
          layoutId = layout;
          context = cont;
          items = data;
       }
       
       @Override
       public View getView(int position, View convertView, ViewGroup parent)
       {
          View itemView = convertView;
          if (itemView == null) {
             // The stored context is cast to Activity to reach its inflater, so this adapter only
             // works with an Activity context.
             LayoutInflater inflater =  ((Activity)context).getLayoutInflater();
             itemView = inflater.inflate(layoutId, parent, false);
          }
          
          TextView iconView = (TextView)itemView.findViewById(R.id.imageViewIcon);
          TextView nameView = (TextView)itemView.findViewById(R.id.textViewName);
          
          MenuItem2 item = items[position];
          
          // A null or empty icon leaves the icon view as it was inflated or recycled.
          if (item.icon != null && item.icon.length() > 0)
          {
             Typeface font = Fonts.IconFont.getTypeface(context);
             iconView.setTypeface(font);
             iconView.setText(item.icon);
             iconView.setTextColor(Color.GRAY);
          }
          
          nameView.setText(item.title);
          
          return itemView;
       }
    }
	
	/**
	 * Example: with isPro true, position 6 gives reducedMenu[6], id 8, so showInfoDialog runs; in
	 * fullMenu the same position is id 5 and opens the market.
	 */
	private void onMenuItemSelected(int position) {
		MenuItem2 []menu = isPro ? reducedMenu : fullMenu;
		// A position past the end runs no action, but the drawer is still closed below.
		if (position < menu.length) {
			int item = menu[position].id;
			// An id with no case, such as 6, does nothing.
			switch (item) {
				
				// 0 - readings
				case 0:
					host.openMeters();
					break;
					
				// 1 - tracks
				case 1:
					host.openTracks();
					break;
					
				// 7 - settings
				case 7:
					host.openSettings();
					break;
				
				// 2 - photos
				case 2:
					host.openShots();
					break;
					
				// 8 - about
				case 8:
					host.showInfoDialog();
					break;

					// 4 - help
				case 4:
					host.showHelp();
					break;
					
				// 3 - contact
				case 3:
					host.sendSupportEmail();
					break;
					
				// 5 - purchase pro
				case 5:
					host.openMarket();
					break;
					
				// 9 - exit
				case 9:
					host.exitApp(true);
					break;
			}
		}
		
		close();
	}

	private boolean mainViewSet = false;
	
	/**
	 * Replaces the content_frame placeholder with the given view at the same child index, so its
	 * place among its siblings is kept.
	 */
	public void setMainView(ViewGroup view) {
		if (!mainViewSet) {
			View content = this.findViewById(R.id.content_frame);
			if (content != null) {
				ViewGroup parent = (ViewGroup)content.getParent();
				int parentIndex = parent.indexOfChild(content);
				parent.removeView(content);
				parent.addView(view, parentIndex);
				// Set only after a successful swap; if content_frame is not found the call does
				// nothing and a later call may still try.
				mainViewSet = true;
			}
		}
	}
	
	/* The click listner for ListView in the navigation drawer */
    private class ItemClickListener implements AdapterView.OnItemClickListener
    {
       @Override
       public void onItemClick(AdapterView<?> parent, View view, int position, long id)
       {
          onMenuItemSelected(position);
       }
    }
    
    public void open() {
    	// Opens the drawer that holds the menu list, animated.
    	drawerLayout.openDrawer(menuList, true);
    }
    
    public void close() {
    	// Clearing choices first keeps a tapped row from staying checked the next time the drawer
    	// opens.
    	menuList.clearChoices();
    	drawerLayout.closeDrawers();
    }

}
