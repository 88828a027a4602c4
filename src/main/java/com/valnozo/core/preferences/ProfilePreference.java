/*
 * Lists the profile names from ProfileManager and lets the user select, add, rename, reset, revert
 * and delete profiles. A private adapter loads the names into a list and routes taps on each row's
 * radio button and icons, told apart by tag offsets. A tap either selects the profile or records
 * the row in selectedPosition and selectedProfile and calls showDialog. onCreateDialog builds the
 * matching confirmation or name-entry dialog, whose buttons call ProfileManager with the recorded
 * name and then refresh the adapter. The first row is treated as the default profile and has no
 * edit or remove icon.
 */
package com.valnozo.core.preferences;

import com.valnozo.core.R;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.valnozo.core.AppInfo;
import com.valnozo.core.sensors.TrackLogger;
import com.valnozo.util.AppUtils;

import java.util.ArrayList;

public class ProfilePreference extends Activity  implements AdapterView.OnItemClickListener {

	/**
	 * State shared between the row listeners and the dialogs: its selectedProfile names the
	 * profile each dialog acts on.
	 */
	ProfileListAdapter adapter = null;
	/**
	 * Format strings loaded in onCreate; each takes the profile name through String.format.
	 */
	private String deleteMessage = "";
	private String resetMessage = "";
	private String revertMessage = "";
	private ListView profileList = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		deleteMessage = getResources().getString(R.string.profiles_delete_profile);
		resetMessage = getResources().getString(R.string.profiles_reset_profile);
		revertMessage = getResources().getString(R.string.profiles_revert_profile);
		
		setContentView(R.layout.profiles_layout);
		    
		// The list view is optional in the layout; without it, no adapter is created.
		profileList = (ListView)findViewById(R.id.list);
		if(profileList != null) {
			// Starts with no names; onResume, which runs after onCreate, fills it through refresh.
			adapter = new ProfileListAdapter(this);
			if(adapter != null) {
				profileList.setAdapter(adapter);
			}
			
			// Clicks on a row body select the profile; clicks on the icons and the radio are
			// handled by the adapter instead.
			profileList.setOnItemClickListener(this);
		}
		
		Button addProfile = (Button)findViewById(R.id.add_profile);
		if(addProfile != null) {
			addProfile.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
			    	// Managed dialog: the framework calls onCreateDialog the first time this id is
			    	// shown.
			    	showDialog(DIALOG_ADD_PROFILE);
				}});
		}
	}
	
	
	// dialogs
	static final int DIALOG_HELP = 2;
	/**
	 * These ids are passed to showDialog by the row listeners, the add button and the rename
	 * dialog; each case in onCreateDialog builds one dialog.
	 */
	static final int DIALOG_DELETE_PROFILE = 1;
	static final int DIALOG_ADD_PROFILE = 4;
	static final int DIALOG_NO_PROFILE = 3;
	static final int DIALOG_RENAME_PROFILE = 5;
	static final int DIALOG_RESET_PROFILE = 6;
	static final int DIALOG_REVERT_PROFILE = 7;
	
	@Override
	protected Dialog onCreateDialog(int id) {
		
		Dialog dialog = null;

		switch (id) {
		
			case DIALOG_HELP:
				dialog = new AlertDialog.Builder(ProfilePreference.this)
				.setIcon(R.drawable.icon)
				.setTitle(R.string.dialog_help_limits_list_title)
				.setMessage(R.string.limits_list_help)
				.setPositiveButton(R.string.info_dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				})
				.create();
				break;

			case DIALOG_NO_PROFILE:
				dialog = new AlertDialog.Builder(ProfilePreference.this)
				.setIcon(R.drawable.icon)
				.setTitle(R.string.dialog_no_more_limits_title)
				.setMessage(R.string.dialog_no_more_limits_text)
				.setPositiveButton(R.string.info_dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				})
				.create();
				break;
			
			case DIALOG_DELETE_PROFILE:
				// The message is built when the dialog is created; the framework caches dialogs
				// made by showDialog, so onPrepareDialog sets the text again each time.
				String message = String.format(deleteMessage, adapter.selectedProfile);
				
				dialog = new AlertDialog.Builder(ProfilePreference.this)
				.setIcon(R.drawable.icon)
				.setTitle(AppInfo.getAppTitle(getApplicationContext()))
				.setMessage(message)
				.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int whichButton) {
						// selectedPosition is -1 when no row was tapped since the last
						// confirmation; removal runs only for a recorded row, and the position is
						// cleared either way.
						if(adapter.selectedPosition != -1) {
							// Holds the same monitor that loadProfiles holds while it clears and
							// refills the names, during both the removal and the reload.
							synchronized (adapter.profiles) {
								ProfileManager.removeProfile(adapter.selectedProfile, getApplicationContext());
								adapter.refresh();							
							}
							// Redraws the rows after the reload so the removed name disappears.
							adapter.notifyDataSetChanged();			            		
						}
						adapter.selectedPosition = -1;
					}
				})
				.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int whichButton) {
					}
				})
				.create();
				break;

			case DIALOG_RESET_PROFILE:
				String message2 = String.format(resetMessage, adapter.selectedProfile);
				
				dialog = new AlertDialog.Builder(ProfilePreference.this)
				.setIcon(R.drawable.icon)
				.setTitle(AppInfo.getAppTitle(getApplicationContext()))
				.setMessage(message2)
				.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int whichButton) {
						if(adapter.selectedPosition != -1) {
							synchronized (adapter.profiles) {
								// TrackLogger.requestReload follows the reset inside the same
								// lock.
								ProfileManager.resetProfile(adapter.selectedProfile, getApplicationContext());
								TrackLogger.requestReload();
							}
						}
						adapter.selectedPosition = -1;
					}
				})
				.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int whichButton) {
					}
				})
				.create();
				break;

			case DIALOG_REVERT_PROFILE:
				// Same pattern as reset, but the confirm button calls ProfileManager.saveProfile
				// for the selected name.
				String message3 = String.format(revertMessage, adapter.selectedProfile);
				
				dialog = new AlertDialog.Builder(ProfilePreference.this)
				.setIcon(R.drawable.icon)
				.setTitle(AppInfo.getAppTitle(getApplicationContext()))
				.setMessage(message3)
				.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int whichButton) {
						if(adapter.selectedPosition != -1) {
							synchronized (adapter.profiles) {
								ProfileManager.saveProfile(adapter.selectedProfile, getApplicationContext());
							}
						}
						adapter.selectedPosition = -1;
					}
				})
				.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int whichButton) {
					}
				})
				.create();
				break;
			
			case DIALOG_ADD_PROFILE:
                // The adapter count is the number of loaded names; a dialog is built only while
                // that count is below ProfileManager.getMaxProfiles.
                if(adapter.getCount() < ProfileManager.getMaxProfiles(getApplicationContext())) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    LayoutInflater factory = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
                    View view = factory.inflate(R.layout.rename_dialog, null);
                    alert.setTitle(R.string.profiles_dialog_add_new);
                    alert.setPositiveButton(R.string.profiles_add_new, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int whichButton) {
                            AlertDialog dlgq = (AlertDialog)dlg;
                            // The name field is looked up in the shown dialog, which holds the
                            // inflated rename_dialog layout.
                            TextView newProfileName = (TextView)dlgq.findViewById(R.id.tripName);
                            if(newProfileName != null) {
                                String name = newProfileName.getText().toString();
                                // The profile is added with the flag true, then the names are
                                // reloaded and the list redrawn before the toast.
                                ProfileManager.addProfile(getApplicationContext(), name, true);
                                adapter.refresh();
                                adapter.notifyDataSetChanged();
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_new_profile_added) + " " + name, Toast.LENGTH_LONG).show();			                	
                            }
                            dlg.dismiss();
                        }
                    });
                                        
                    alert.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int whichButton) {
                            dlg.dismiss();
                        }
                    });
                    alert.setView(view);
                    dialog = alert.create();
                } else {
                	// At the limit no dialog is built and null is returned; AppUtils.isInProcess
                	// for AppUtils.packageName chooses which of the two toast strings is shown.
                	if(AppUtils.isInProcess(getApplicationContext(), AppUtils.packageName)){
                		Toast.makeText(getApplicationContext(), getResources().getString(R.string.profiles_no_more_pro), Toast.LENGTH_SHORT).show();
                	}
                	else
                		Toast.makeText(getApplicationContext(), getResources().getString(R.string.profiles_no_more_free), Toast.LENGTH_SHORT).show();
                }
				break;

			case DIALOG_RENAME_PROFILE:
                Resources res = getResources();
                // Row 0 is the default profile. With room for another profile, a hint toast is
                // shown and the rename dialog still opens. At the limit, a toast is shown and the
                // break leaves the switch with no dialog.
                if(adapter.selectedPosition == 0) {
                    // check if we may duplicate profile
                    if(adapter.getCount() < ProfileManager.getMaxProfiles(getApplicationContext())) {
                        Toast.makeText(this, res.getString(R.string.profiles_rename_default), Toast.LENGTH_SHORT).show();                    	
                    } else {
                    	if(AppUtils.isInProcess(getApplicationContext(), AppUtils.packageName)){
                    		Toast.makeText(this, res.getString(R.string.profiles_no_more_pro), Toast.LENGTH_SHORT).show();
                    	}
                    	else
                    		Toast.makeText(this, res.getString(R.string.profiles_no_more_free), Toast.LENGTH_SHORT).show();
                        break;
                    }
                }

                // Reached for every non-default row, and for row 0 when there is room.
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                LayoutInflater factory = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
                View view = factory.inflate(R.layout.rename_dialog, null);
                alert.setTitle(res.getString(R.string.profiles_dialog_rename));
                alert.setPositiveButton(R.string.dialog_rename, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int whichButton) {
                        AlertDialog dlgq = (AlertDialog)dlg;
                        TextView newProfileName = (TextView)dlgq.findViewById(R.id.tripName);
                        if(newProfileName != null) {
                            Resources res = getResources();                            
                            String name = newProfileName.getText().toString();
                            // An empty name only shows a toast and the profile keeps its old name;
                            // the dialog is dismissed in both cases.
                            if(name.length() == 0) {
                            	Toast.makeText(getApplicationContext(), res.getString(R.string.toast_profile_empty_name), Toast.LENGTH_LONG).show();
                            } else {
	                            ProfileManager.renameProfile(adapter.selectedProfile, name, getApplicationContext());
	                            adapter.refresh();
	                            Toast.makeText(getApplicationContext(), res.getString(R.string.toast_profile_renamed) + " " + name, Toast.LENGTH_LONG).show();
                            }
                        }
                        dlg.dismiss();
                    }
                });
                                    
                alert.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int whichButton) {
                        dlg.dismiss();
                    }
                });

                // reset for default
                alert.setNeutralButton(R.string.dialog_reset, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int whichButton) {
                    	// selectedProfile and selectedPosition are still set from the row tap, so
                    	// the reset confirmation acts on the same profile.
                    	showDialog(DIALOG_RESET_PROFILE);
                        dlg.dismiss();
                    }
                });
                
                alert.setView(view);
                // shown directly and not returned, so it is created anew each time
                AlertDialog renameDialog = alert.create();
                renameDialog.show();
                // The field is looked up after show, once the dialog's content is installed, and
                // is prefilled with the current name.
                TextView newProfileName = (TextView)renameDialog.findViewById(R.id.tripName);
                if(newProfileName != null) {
                    newProfileName.setText(adapter.selectedProfile);
                }
                newProfileName.requestFocus();
                break;
		}
		// Null for the rename case and for add at the limit; showDialog then stores nothing, so
		// onCreateDialog runs again on the next request.
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Casts to AlertDialog because each of these three ids is built with AlertDialog.Builder;
		// other ids are left as created.
		if(id == DIALOG_DELETE_PROFILE) {
			((AlertDialog)dialog).setMessage(String.format(deleteMessage, adapter.selectedProfile));
		} else if(id == DIALOG_RESET_PROFILE) {
			((AlertDialog)dialog).setMessage(String.format(resetMessage, adapter.selectedProfile));
		} else if(id == DIALOG_REVERT_PROFILE) {
			((AlertDialog)dialog).setMessage(String.format(revertMessage, adapter.selectedProfile));
		}
	}
			
	@Override
	protected void onResume() {

		// Reloads the names each time the activity returns, so changes made elsewhere appear;
		// adapter is null only if the layout had no list.
		if(adapter != null) {
			adapter.refresh();
			adapter.notifyDataSetChanged();
		}
		onContentChanged();
		super.onResume();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
		// Ignores indexes past the loaded names; a valid tap makes that profile the selected one
		// and redraws so the radio buttons follow.
		if(index < adapter.profiles.size()){
			ProfileManager.setSelectedProfile(adapter.profiles.get(index));
			adapter.notifyDataSetChanged();
			profileList.invalidate();
		}
				
	}

	/**
	 * Static nested class, so it reaches the activity through the context it was built with and
	 * casts it to Activity to show dialogs.
	 */
	private static class ProfileListAdapter extends BaseAdapter implements View.OnClickListener {

	    /**
	     * Names in list order; getView and the rename dialog treat index 0 as the default profile.
	     */
	    public ArrayList<String> profiles = new ArrayList<String>();  
	    /**
	     * -1 until an icon or the radio is tapped; the confirm buttons reset it to -1.
	     */
	    public int selectedPosition = -1;
	    public String selectedProfile = null;

		private LayoutInflater inflater;

		private Context context;

	    
		public ProfileListAdapter(Context context) {

			this.context = context;
			inflater = LayoutInflater.from(context);

		}
		
		@Override
		public int getCount() {
			return profiles.size();
		}

		@Override
		public Object getItem(int position) {

			return profiles.get(position);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// Recycled rows reuse their ViewHolder from the tag, so listeners are attached once
			// per inflated row and only text, checks, visibility and tags change per bind.
			if (convertView == null) {

				convertView = inflater.inflate(R.layout.profile_list_item, null);

				holder = new ViewHolder();
				holder.nameView = (TextView) convertView.findViewById(R.id.edge_value);
				holder.removeIcon = (ImageView) convertView.findViewById(R.id.remove_icon);
				holder.removeIcon.setOnClickListener(this);
				holder.editIcon = (ImageView) convertView.findViewById(R.id.edit_icon);
				holder.editIcon.setOnClickListener(this);
				holder.revertIcon = (ImageView) convertView.findViewById(R.id.revert_icon);
				holder.revertIcon.setOnClickListener(this);
				holder.radio = (RadioButton) convertView.findViewById(R.id.radioButton1);
				holder.radio.setOnClickListener(this);
				// A focusable child in a list row would take the row's clicks away from the list's
				// item listener.
				holder.radio.setFocusableInTouchMode(false);
				holder.radio.setFocusable(false);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			String profileName = profiles.get(position);
			holder.nameView.setText(profileName);
			String selected = ProfileManager.getSelectedName();
			// Compared against ProfileManager.getSelectedName, so a row is checked when its name
			// matches.
			if(selected.contentEquals(profileName)) {
				holder.radio.setChecked(true);
			} else {
				holder.radio.setChecked(false);
			}
			// The default profile at position 0 hides edit and remove; the revert icon stays
			// visible on each row.
			if(position == 0) {
				holder.editIcon.setVisibility(View.INVISIBLE);
				holder.removeIcon.setVisibility(View.INVISIBLE);
			} else {
				holder.editIcon.setVisibility(View.VISIBLE);
				holder.removeIcon.setVisibility(View.VISIBLE);			
			}
			
			// Encodes the action in the tag: position 2 gives 302 for select, 202 for revert, 102
			// for edit and 2 for remove. The tags are set on each bind because recycled views
			// change position.
			holder.radio.setTag(new Integer(position + 300));
			holder.revertIcon.setTag(new Integer(position + 200));
			holder.editIcon.setTag(new Integer(position + 100));
			holder.removeIcon.setTag(new Integer(position));
			
			return convertView;
		}
		
		private boolean loadProfiles() {
			// The same monitor that the dialog handlers hold while they change profiles.
			synchronized (profiles) {
				profiles.clear();
				
				for (String name : ProfileManager.getProfileNames(context.getApplicationContext())) {
					profiles.add(name);
				}
				// Empty hook called after each reload.
				onDataChanged();
				
				return true;
			}
		}
		
		public void onDataChanged() {}
		
		public void refresh() {
			loadProfiles();
		}


		static class ViewHolder {

			TextView nameView;
			TextView subtitleView;
			RadioButton radio;
			View editIcon;
			View removeIcon;
			View revertIcon;
		}


		@Override
		public void onClick(View view) {
			
			// tag offsets: 300 select, 200 revert, 100 edit, none remove
			int index = (Integer)view.getTag();
			boolean doEdit = false, doSelect = false, doRevert = false;
			
			if(index >= 300) {
				doSelect = true;
			} else if(index >= 200) {
				doRevert = true;
			} else if(index >= 100) {
				doEdit = true;
			}
			
			if(doSelect) index -= 300;
			if(doRevert) index -= 200;
			if(doEdit) index -= 100;
			
			// Skips a tag for a row that is gone after a reload.
			if(profiles.size() > index) {
				selectedPosition = index;
				selectedProfile = profiles.get(index);
				// Selecting acts at once; the other actions record the row first because the
				// dialogs read selectedProfile.
				if(doSelect) {
					ProfileManager.setSelectedProfile(profiles.get(index));
					this.notifyDataSetChanged();
				}
				else if(doRevert)
					((Activity)context).showDialog(DIALOG_REVERT_PROFILE);
				else if(doEdit)
					((Activity)context).showDialog(DIALOG_RENAME_PROFILE);
				else
					((Activity)context).showDialog(DIALOG_DELETE_PROFILE);				
			}						
		}			
	}


}
