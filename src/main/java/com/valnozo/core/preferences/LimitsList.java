/*
 * Shows the speed limits for the current speed unit mode in a list, and lets the user add a limit,
 * remove one or open one in LimitEdit. The nested adapter owns the in-memory list of
 * AlertSettings. On resume it loads the list from the selected profile's SharedPreferences, under
 * keys built from a per-mode prefix plus a slot index. It writes the list back on pause and after
 * each add or remove. Loaded and added limits are sorted by edge, and their min/max ranges are
 * trimmed so that neighbours don't overlap. The static label strings get localized values in
 * onCreate, so rows and dialogs depend on onCreate having run first.
 */
package com.valnozo.core.preferences;

import com.valnozo.core.R;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valnozo.core.AppInfo;
import com.valnozo.core.data.AlertSettings;

import java.util.ArrayList;
import java.util.Iterator;

public class LimitsList extends ListActivity implements OnClickListener {
    
	/**
	 * Static labels shared with the nested adapter; onCreate replaces these defaults with
	 * localized resource strings.
	 */
	static String offLabel = "off";
	static String onLabel = "on";
	
	/**
	 * Used by ringtoneName as the format string, with the tone title and the repeat label as its
	 * arguments.
	 */
	static String repeatSeparator = ", repeat ";
	static String repeatNone = "none";
	static String repeatOnce = "once";
	static String repeatTwice = "twice";
	static String repeatTriple = "triple";
	static String repeatLoop = "in loop";
	
	/**
	 * Static so the static nested adapter can show it in every row; loadSpeedUnits sets it from
	 * the unit mode.
	 */
	static private String speedUnits = "km/h";
	/**
	 * Format string filled with a limit's edge value and the unit label; loaded from resources in
	 * onCreate.
	 */
	private String deleteMessage = "";

	/**
	 * Unit mode read from PREF_SPEED_UNITS. It picks the unit label and, through limitPrefix, the
	 * preference key prefix. Values other than 1 and 2 are handled like 0.
	 */
	private int speedUnitsMode = 0;

    /**
     * Maps a tone's repeat mode to its label: 1, 2 and 3 give once, twice and triple, and -1 gives
     * loop. Any other value, including 0, gives none.
     */
    private static String repeatLabel(int res) {
    	String label;
    	
    	switch (res) {
    	
    	case 1: 
    		label = repeatOnce;
    		break;
    		
    	case 2:
    		label = repeatTwice;
    		break;
    
    	case 3:
    		label = repeatTriple;
    		break;
    		
    	case -1:
    		label = repeatLoop;
    		break;
    		
    	case 0:
    	default:
    		label = repeatNone;
    		break;
    	}
    	
    	return label;
    }
    
    
    /**
     * Binds each AlertSettings to a row. It also loads, saves, sorts and de-overlaps the list, and
     * records which row's remove icon was tapped. Access to the list is synchronized on the list
     * itself in the load, save and remove paths.
     */
    private static class LimitAdapter extends BaseAdapter implements OnClickListener {
    	private Context						context;
    	private ArrayList<AlertSettings>	limits = new ArrayList<AlertSettings>();
    	private LayoutInflater				inflater;
    	/**
    	 * Unit mode last passed to loadLimitsFor; persistLimits and the default fallback in
    	 * loadLimits build their keys from it.
    	 */
    	private int 						mode = 0;
    	
    	/**
    	 * -1 means no removal is pending. onClick sets this field and removeValue, and the OK
    	 * handler of dialog 1 reads it and resets it.
    	 */
    	public int  removeIndex = -1;
    	public int  removeValue = 0;
    	 
    	/**
    	 * Caches a row's child views in the row's tag, so a recycled row is bound without more
    	 * findViewById lookups.
    	 */
    	static class ViewHolder {
    		TextView 	units;
    		TextView 	edgeValue;
    		TextView 	minValue;
    		TextView 	maxValue;
    		TextView 	voice;
    		TextView 	alarm;
    		TextView 	edge;
    		TextView 	over;
    		TextView 	back;
    		View 		removeIcon;
    	}

        public LimitAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        /**
         * The number of items in the list is determined by the number of limits
         * in our array.
         * 
         * @see android.widget.ListAdapter#getCount()
         */
        @Override
        public int getCount() {
            return limits.size();
        }

        /**
         * 
         * @see android.widget.ListAdapter#getItem(int)
         */
        @Override
        public Object getItem(int position) {
            return limits.get(position);
        }

        /**
         * Use the array index as a unique id.
         * 
         * @see android.widget.ListAdapter#getItemId(int)
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Make a view to hold each row.
         * 
         * @see android.widget.ListAdapter#getView(int, android.view.View,
         *      android.view.ViewGroup)
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid unneccessary calls
            // to findViewById() on each row.
            ViewHolder holder;

            // When convertView is not null, we can reuse it directly, there is no need
            // to reinflate it. We only inflate a new View when the convertView supplied
            // by ListView is null.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.limits_list_item2, null);

                // Creates a ViewHolder and stores references to the child views
                // we want to bind data to.
                holder = new ViewHolder();
                holder.edgeValue = (TextView) convertView.findViewById(R.id.edge_value);
                holder.units = (TextView) convertView.findViewById(R.id.units);
                holder.minValue = (TextView) convertView.findViewById(R.id.min_value);
                holder.maxValue = (TextView) convertView.findViewById(R.id.max_value);
                
                holder.voice = (TextView) convertView.findViewById(R.id.voice);
                holder.alarm = (TextView) convertView.findViewById(R.id.alarm);
                holder.edge = (TextView) convertView.findViewById(R.id.edge);
                holder.over = (TextView) convertView.findViewById(R.id.over);
                holder.back = (TextView) convertView.findViewById(R.id.back);
                
                holder.removeIcon = (ImageView) convertView.findViewById(R.id.remove_icon);
                // The adapter is the listener for every remove icon; it finds the row through the
                // position tag set when binding.
                holder.removeIcon.setOnClickListener(this);
                // Bind the data efficiently with the holder.

                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the TextViews.
                holder = (ViewHolder) convertView.getTag();
            }

            // Binding runs for both new and recycled rows, so every field is overwritten here and
            // no stale text from another position remains.
            AlertSettings s = limits.get(position);
            holder.edgeValue.setText(String.valueOf(s.edge));
            holder.minValue.setText(String.valueOf(s.min));
            holder.maxValue.setText(String.valueOf(s.max));
            holder.units.setText(speedUnits);
            
            // A tone shows the off label when it has no URI or its mode is 0; otherwise it shows
            // its title with the repeat label. The same rule applies to all four tones.
            if(s.toneM.uri == null || s.toneM.mode == 0)
            	holder.alarm.setText(offLabel);
            else
            	holder.alarm.setText(ringtoneName(s.toneM.uri, s.toneM.mode));
            
            if(s.toneE.uri == null || s.toneE.mode == 0)
            	holder.edge.setText(offLabel);
            else
            	holder.edge.setText(ringtoneName(s.toneE.uri, s.toneE.mode));
            
            if(s.toneO.uri == null || s.toneO.mode == 0)
            	holder.over.setText(offLabel);
            else
            	holder.over.setText(ringtoneName(s.toneO.uri, s.toneO.mode));
                     
            if(s.toneB.uri == null || s.toneB.mode == 0)
            	holder.back.setText(offLabel);
            else
            	holder.back.setText(ringtoneName(s.toneB.uri, s.toneB.mode));
                        
            // Set on every bind, because a recycled row can now stand for a different position;
            // onClick reads it back.
            holder.removeIcon.setTag(new Integer(position));

            return convertView;
        }
        
        /**
         * Looks up the ringtone for the URI and formats its title with the repeat label. If
         * RingtoneManager returns null, it uses a fixed fallback text.
         */
        private String ringtoneName(Uri uri, int repeat) {        	
        	Ringtone rt = RingtoneManager.getRingtone(context,  uri);
        	String name;
        	if(rt != null)
        		name = String.format(repeatSeparator, rt.getTitle(context), repeatLabel(repeat));
        	else
        		name = "unknown sound";
        	
        	return name;
        }

        /**
         * Gives the key prefix for a unit mode; unknown modes fall back to the mode 0 prefix. Each
         * limit is stored under prefix + index + '_', so mode 2, slot 3 gives "limit_kn_3_".
         */
        public static String limitPrefix(int mode) {
        	String pref;
        	switch(mode) {
        	case 0:
            default:
            	pref = "limit_km_";
            	break;
            case 1:
            	pref = "limit_ml_";
            	break;
            case 2:
            	pref = "limit_kn_";
            	break;
            }
        	return pref;
        }

        /**
         * Replaces the list with a fixed set. Mode 1 gets four limits, the first two built with
         * two extra constructor arguments; every other mode gets six limits with edges 30 to 120.
         */
        private void setDefaults(int mode) {
            // Set defaults
            synchronized (limits) {
                limits.clear();
                if(mode == 1) {
                    limits.add(new AlertSettings(mode, 50, 48, 51));
                    limits.add(new AlertSettings(mode, 55, 53, 56));
                	limits.add(new AlertSettings(mode, 65)); 
                	limits.add(new AlertSettings(mode, 75)); 
                }
                else {
                	limits.add(new AlertSettings(mode, 30));
                	limits.add(new AlertSettings(mode, 50)); 
                	limits.add(new AlertSettings(mode, 60));
                	limits.add(new AlertSettings(mode, 80)); 
                	limits.add(new AlertSettings(mode, 100)); 
                	limits.add(new AlertSettings(mode, 120)); 
                }
            }
            Log.i("LimitsAdapter", "default limits set");
        }

        /**
         * Removes the item and saves under the list lock, then notifies the list view outside the
         * lock. An index out of range makes ArrayList.remove throw.
         */
        public void removeAt(int item) {
                
        	synchronized (limits) {
        		limits.remove(item);
        		persistLimits(mode);
        	}
        	notifyDataSetChanged();
        }

        /**
         * Reads slots 0 to 9 in order and stops at the first slot that fails to load, so slots
         * after a gap are never read. Only a failure at slot 0 leads to the defaults, which are
         * saved at once. The result is always true.
         */
        private boolean loadLimits(SharedPreferences p, int mode) {
            boolean fail = false;
            String key = limitPrefix(mode);
            StringBuilder sb = new StringBuilder();
            synchronized (limits) {
                limits.clear();
                for (int i = 0; i < 10; i++) {
                    sb.setLength(0);
                    sb.append(key);
                    sb.append(i);
                    sb.append('_');
                    AlertSettings s = new AlertSettings(mode);
                    boolean success = s.load(p, sb.toString());
                    if (success) {
                        limits.add(s);
                    } else {
                        if (i == 0) {
                            fail = true;
                        }
                        break;
                    }
                }
                // nothing stored yet: fall back to the defaults of the current mode
                if (fail) {
                    setDefaults(this.mode);
                    saveLimits(p, this.mode);
                }
                // Runs on both loaded and default lists, so the list always leaves here sorted by
                // edge with non-overlapping ranges.
                sortLimits();
                fixOverlaps();
            }
            return true;
        }

        /**
         * Forces min below edge (edge - 3) and max above edge (edge + 2), then moves each item
         * toward the start past any item with a larger edge. An edge of 50 with min 60 becomes min
         * 47 and max 52.
         */
        public void sortLimits() {
            // sort
            int size = limits.size();
            // Insertion sort. The inner loop stops at an equal edge, so limits with the same edge
            // keep their order. Edges [60, 30, 50]: i=1 gives [30, 60, 50]; i=2 moves 50 back past
            // 60 and stops at 30, giving [30, 50, 60].
            for (int i = 0; i < size; i++) {
                AlertSettings as = limits.get(i);
                if (as.min >= as.edge) {
                    as.min = as.edge - 3;
                }
                if (as.max <= as.edge) {
                	as.max = as.edge + 2;
                }
                // move the item back while its edge is below the previous one
                for (int j = i; j > 0; j--) {
                    AlertSettings old = limits.get(j - 1);
                    if (old.edge <= as.edge) {
                        break;
                    }
                    limits.set(j - 1, as);
                    limits.set(j, old);
                }
            }
        }

        /**
         * Expects the list sorted by edge, so it should run after sortLimits. When one range
         * reaches into the next, it lowers the earlier max and sets the later min to max + 1, so
         * the two ranges meet without sharing a value. Integer division rounds toward zero.
         */
        public void fixOverlaps() {
            int size = limits.size();
            for (int i = 0; i < size; i++) {
                AlertSettings as = limits.get(i);
                if (i > 0) {
                    AlertSettings prev = limits.get(i - 1);
                    if (prev.max >= as.min || prev.edge >= as.min) {
                        if (prev.edge >= as.min) {
                        	// Case where the previous edge itself reaches the current min. For
                        	// prev edge 50 and max 52 with current min 48: 50 + ((52-50) -
                        	// (50-48)) / 2 = 50, so the current min becomes 51.
                        	prev.max = prev.edge + ((prev.max - prev.edge) - (prev.edge - as.min)) / 2;
                        } else {
                        	// For prev edge 50 and max 56 with current min 52: 56 - (56-52)/2 - 1
                        	// = 53, so the current min becomes 54.
                        	prev.max = prev.max - (prev.max - as.min) / 2 - 1;
                        }
                        as.min = prev.max + 1;
                    }
                }
                if (i < size - 1) {
                    AlertSettings next = limits.get(i + 1);
                    if (as.max >= next.min || as.max >= next.edge) {
                        if (as.max >= next.edge) {
                            // For max 62 and a next limit with edge 60 and min 57: 60 - ((60-57) -
                            // (62-60)/2) - 1 = 57, so the next min becomes 58.
                            as.max = next.edge - ((next.edge - next.min) - (as.max - next.edge) / 2) - 1;
                        } else {
                        	// For max 58 and a next limit with min 57 and edge 60: 58 - (58-57)/2
                        	// - 1 = 57, so the next min becomes 58.
                        	as.max = as.max - (as.max - next.min) / 2 - 1;
                        }
                        next.min = as.max + 1;
                    }
                }
            }
        }

        /**
         * First clears all ten slots and commits, so slots beyond a now shorter list are gone;
         * otherwise loadLimits would read them back. Then it writes the list from slot 0 in list
         * order and commits again. If the editor is null, nothing is written.
         */
        private void saveLimits(SharedPreferences p, int mode) {
            SharedPreferences.Editor e = p.edit();
            if(e != null) {
	            String key = limitPrefix(mode);
	            StringBuilder sb = new StringBuilder();
	            for (int i = 0; i < 10; i++) {
	                sb.setLength(0);
	                sb.append(key);
	                sb.append(i);
	                sb.append('_');
	                AlertSettings.clearPrefs(e, sb.toString());
	            }
	            e.commit();
	            synchronized (limits) {
	                int index = 0;
	                for (AlertSettings s : limits) {
	                    sb.setLength(0);
	                    sb.append(key);
	                    sb.append(index);
	                    sb.append('_');
	                    s.save(e, sb.toString());
	                    index++;
	                }
	            }
	            e.commit();
            }
        }

        /**
         * Stores the mode before loading, so later saves and the default fallback use the same
         * prefix. If the profile has no prefs, the list stays as it was.
         */
        public void loadLimitsFor(int mode) {
            // store current mode
            this.mode = mode;
            SharedPreferences p = ProfileManager.getSelectedPrefs(context);
            if(p != null)
            	loadLimits(p, mode);
        }

        /**
         * Keys come from the adapter's stored mode, set by loadLimitsFor.
         */
        public void persistLimits(int mode) {
            SharedPreferences p = ProfileManager.getSelectedPrefs(context);
            if(p != null)
            	saveLimits(p, this.mode);	
        }

		/**
		 * A position that is no longer in the list is ignored. The cast means the adapter must
		 * have been built with a LimitsList as its context.
		 */
		@Override
		public void onClick(View v) {
            int pos = (Integer)v.getTag();
            if(limits.size() > pos) {
                removeIndex = pos;
                removeValue = limits.get(pos).edge;
            	Log.d("LimitsAdapter", "remove limit item [" + pos + "]:" + removeValue);
            	((LimitsList)context).confirmRemove(pos);
            }
		}
    };
        
	private Button addButton = null;
	private Button helpButton = null;
	
    /**
     * Created in onCreate; the add, edit, menu and dialog paths all read its list directly.
     */
    LimitAdapter	adapter = null;
    
    /**
     * Builds a new dialog on every call and checks the position again against the current count.
     * OK removes the position captured when the icon was tapped, through removeAt, which also
     * saves and refreshes.
     */
    protected void confirmRemove (final int pos) {
        if(adapter.getCount() > pos) {
        	final AlertSettings s = (AlertSettings)adapter.getItem(pos);
        	String message = String.format(deleteMessage, s.edge, speedUnits);
	        new AlertDialog.Builder(this)
	        .setIcon(R.drawable.icon)
	        .setTitle(AppInfo.getAppTitle(getApplicationContext()))
	        .setMessage(message)
	        .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	            	adapter.removeAt(pos);
	                dialog.dismiss();
	            }
	        })
	        .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                dialog.dismiss();
	            }
	        })
	        .create()
	        .show();
        }    		

    }
    
    //////////////////////////////////////////////////////////////
    @Override
    protected Dialog onCreateDialog(int id) {
    	// Dialog ids: 1 confirms removal of adapter.removeIndex, 2 is the help text opened by the
    	// help button, and 3 is shown by addLimit when ten limits exist. Any other id returns
    	// null.
    	Dialog dialog = null;

        switch(id) {
        case 1:
        	String message = String.format(deleteMessage, adapter.removeValue, speedUnits);
        	
        	dialog = new AlertDialog.Builder(this)
	            .setIcon(R.drawable.icon)
	            .setTitle(AppInfo.getAppTitle(getApplicationContext()))
	            .setMessage(message)
	            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                		// Removes only when a removal is pending, then resets the index so a
	                		// later confirmation can't reuse a stale position.
	                		if(adapter.removeIndex != -1) {
	                    		synchronized(adapter.limits) {
	                                adapter.limits.remove(adapter.removeIndex);
	                    		}
	                    		adapter.persistLimits(speedUnitsMode);
	                    		adapter.notifyDataSetChanged();
	                		}
	                		adapter.removeIndex = -1;
	                        dialog.dismiss();
	                    }
	            })
	            .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                    dialog.dismiss();
	                }
	            })
	            .create();
        	break;
        
        case 2:
            dialog = new AlertDialog.Builder(this)
                .setIcon(R.drawable.icon)
                .setTitle(R.string.dialog_help_limits_list_title)
                .setMessage(R.string.limits_list_help)
                .setPositiveButton(R.string.info_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .create();
        	break;
        	
        case 3:
            dialog = new AlertDialog.Builder(this)
            .setIcon(R.drawable.icon)
            .setTitle(R.string.dialog_no_more_limits_title)
            .setMessage(R.string.dialog_no_more_limits_text)
            .setPositiveButton(R.string.info_dialog_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                }
            })
            .create();
    	break;
        }
        return dialog;
    }
    
    /**
     * Reads the unit mode, stored as a string with "0" as default; a non-numeric value makes
     * parseInt throw NumberFormatException. It then picks the matching unit label, and unknown
     * modes get the mode 0 label. Nothing happens if the profile has no prefs.
     */
    public void loadSpeedUnits() {
        SharedPreferences p = ProfileManager.getSelectedPrefs(this);
        if (p != null) {
            @SuppressWarnings("unused")
			int oldSpeedUnitsMode = speedUnitsMode;
            speedUnitsMode = Integer.parseInt(p.getString("PREF_SPEED_UNITS", "0"));
            switch(speedUnitsMode) {
		        case 1:
		        	speedUnits = getResources().getString(R.string.speed_units_ml);
		        	break;
		        case 0:
		        default:
		        	speedUnits = getResources().getString(R.string.speed_units_km);
		        	break;
		        case 2:
		        	speedUnits = getResources().getString(R.string.speed_units_knots);
		        	break;
            }
	
        }	    	
    }
        
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.limits_list);

        // The static labels are set before the adapter exists, so every row is bound with
        // localized text.
        Resources resources = getResources();
        onLabel = resources.getString(R.string.list_on);
        offLabel = resources.getString(R.string.list_off);
        repeatSeparator = resources.getString(R.string.repeat_string);
        repeatNone = resources.getString(R.string.repeat_none);
        repeatOnce = resources.getString(R.string.repeat_once);
        repeatTwice = resources.getString(R.string.repeat_twice);
        repeatTriple = resources.getString(R.string.repeat_triple);
        repeatLoop = resources.getString(R.string.repeat_loop);
        
        loadSpeedUnits();
        
        deleteMessage = getResources().getString(R.string.delete_limit_dialog_message);
        
        // Only the empty adapter is attached here; onResume fills it.
        adapter = new LimitAdapter(this);
        if (adapter != null)
            setListAdapter(adapter);

        addButton = (Button) findViewById(R.id.btnAdd);
        addButton.setOnClickListener(this);
        helpButton = (Button) findViewById(R.id.btnHelp);
        helpButton.setOnClickListener(this);

    }
    
	// ===========================================================
	// interface OnClickListener
	// ===========================================================
    @Override
    public void onClick(View v) {
    	// Tells the two buttons apart by reference.
    	if(v == addButton) {
    		addLimit();
    	}
    	else if(v == helpButton) {
    		showDialog(2);
    	}
    }

    @Override
    protected void onResume() {
        if (adapter != null) {
            adapter.loadLimitsFor(speedUnitsMode);
        }
        onContentChanged();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Saves the list each time the activity leaves the foreground.
        if (adapter != null) {
            adapter.persistLimits(speedUnitsMode);
        }
        super.onPause();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        openLimitEditor(position, false);
    }
    
    /**
     * Passes the editor the slot key, for example "limit_km_2_", which matches saveLimits'
     * numbering because the list is saved in order. It also passes the edges of the other limits
     * and the SET_SPEED flag, which is true only when the limit was just added. Edges [30, 50, 80]
     * at position 1 give [30, -1, 80, -1, ..., -1].
     */
    private void openLimitEditor(int position, boolean artificial) {
        Intent intent = new Intent(this, LimitEdit.class);
        
        String key = LimitAdapter.limitPrefix(speedUnitsMode);
        
        StringBuilder sb = new StringBuilder();
        sb.append(key);
        sb.append(position);
        sb.append('_');
        intent.putExtra("limit_id", sb.toString());

        // edges of the other limits; the edited one and unused slots are -1
        int limits[] = new int[10];
        synchronized (adapter.limits) {
            int pos = 0;
            
            Iterator<AlertSettings> iterator = adapter.limits.iterator();

            while (iterator.hasNext() && pos < 10) {
                AlertSettings p = iterator.next();
                if(pos != position) 
                	limits[pos] = p.edge;
                else
                	limits[pos] = -1;
                pos++;
            }
            
            for(;pos < 10; pos++)
            	limits[pos] = -1;
        }
        intent.putExtra("limits_list", limits);
        
        intent.putExtra("SET_SPEED", artificial);

        startActivity(intent);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The add item is enabled only while fewer than ten limits exist, the number of slots that
        // are saved and loaded.
        MenuItem item = menu.findItem(R.id.add);
        if (item != null) {
            if (adapter.limits.size() < 10) {
                item.setEnabled(true);
            } else {
                item.setEnabled(false);
            }
        }
        return true;
    }
    
    /**
     * Tries edges 20, 30, ... up to 210 ((count + 2) * 10 for count 0 to 19) and takes the first
     * one no limit uses. If edges 20 and 30 exist, the new edge is 40. If all twenty are taken,
     * nothing is added. At ten limits it shows dialog 3 instead.
     */
    private void addLimit() {
    	final int STEP = 10;
    	final int MAX_TURN = 20;
    	
        if (adapter.limits.size() < 10) {
        	boolean statusOK = false;
        	int startValue = STEP*2;
        	int edgeValue = startValue;
        	int count = 0;
        	
        	while(count < MAX_TURN) {       		
        		edgeValue = ((count + 2) * STEP);
        		// check that new value is not used
        		if(isValueUnused(edgeValue)) {
        			statusOK = true;
        			break;
        		}
        		count++;
        	}
        	
            if(statusOK) { // limit will be added
            	AlertSettings it = new AlertSettings(speedUnitsMode, edgeValue);
            	// The new limit goes in at index 0 and is sorted into place; the editor opens the
            	// position it ends up at.
            	adapter.limits.add(0, it);
            	adapter.sortLimits();
                adapter.fixOverlaps();
                adapter.persistLimits(speedUnitsMode);
                adapter.notifyDataSetChanged();
                openLimitEditor(adapter.limits.indexOf(it), true);
            }
        }
        else {
        	showDialog(3);
        }
    }

    /**
     * Linear scan; an edge counts as used only on an exact match with an existing limit's edge.
     */
    private boolean isValueUnused(int val) {
    	int size = adapter.limits.size();
      	for(int i = 0; i < size; i++) {
            AlertSettings as = adapter.limits.get(i);
            if(val == as.edge)
            	return false;
      	}
      	
      	return true;
    }
}
