/*
 * Builds and caches the launcher's alert dialogs: a create menu, a folder-name prompt and a
 * per-item remove menu. Each getter builds its dialog on first use and returns the same instance
 * afterwards. Choices go back to the hosting context through casts, so that context has to be an
 * AppLauncherActivity. getContextDialog and getRemoveDialog share mContextDialog and mData, so
 * whichever builds the dialog first fixes its remove handler for both.
 */
package com.valnozo.core.applauncher;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;
import android.widget.EditText;

import com.valnozo.core.R;
import com.valnozo.core.appservices.CellNode;
import com.valnozo.core.board.AddAdapter;

/**
 * Serves as the click listener for the create menu, where onClick maps the chosen row index to an
 * action.
 */
public class AppDialogManager implements DialogInterface.OnClickListener {
	Context mContext = null;
	
	private EditText mInput;

	// create menu
	private AddAdapter mAddAdapter;
	AlertDialog mCreateDialog = null;
	AlertDialog mNewFolderDialog = null;
	
	/**
	 * Shared by getContextDialog and getRemoveDialog; once either builds it with non-null data,
	 * both return this same instance.
	 */
	AlertDialog mContextDialog = null;
	AlertDialog mTripDialog = null;

	/**
	 * Application descriptor for context menu actions
	 */
	private CellNode mData = null;

	/**
	 * Context menu items adapter
	 */
	private AddAdapter mRemoveAdapter;

	/**
	 * Lets a caller receive the remove choice through getRemoveDialog instead of through a cast to
	 * AppLauncherActivity.
	 */
	public interface IRemoveCommandSink {
		void removeShortcut(CellNode data);
	}

	public AppDialogManager(Context context) {
		mContext = context;
	}

	/**
	 * Create AlertDialog object to create a new element (folder, action or link on the board)
	 */
	public Dialog getCreateDialog() {
		// The adapter and dialog are created only once; later calls skip this block.
		if (mCreateDialog == null) {
			mAddAdapter = new AddAdapter(mContext, 0);
			Resources res = mContext.getResources();
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(res.getString(R.string.add_item_title));
			builder.setAdapter(mAddAdapter, this);
			builder.setInverseBackgroundForced(true);
			mCreateDialog = builder.create();
		}
		return mCreateDialog;
	}

	public Dialog getNewFolderDialog(Resources res) {
		if (mNewFolderDialog == null) {
			View layout = View.inflate(mContext,
					R.layout.create_folder, null);
			mInput = (EditText) layout.findViewById(R.id.folder_name);
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setIcon(0);
			builder.setTitle(res.getString(R.string.create_folder_title));
			builder.setCancelable(true);
			builder.setNegativeButton(res.getString(R.string.cancel_action), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					// Cancel this dialog
				}
			});
			builder.setPositiveButton(res.getString(R.string.ok_action), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					createFolder();	
				}
			});
			builder.setView(layout);
			mNewFolderDialog = builder.create();
		}	
		// Clearing on every call makes a reopened prompt start empty; it relies on mInput having
		// been set when the dialog was first built.
		mInput.setText("");
		return mNewFolderDialog;
	}

	public Dialog getContextDialog(CellNode data) {
		// mData is replaced on every call, even when the dialog already exists, so the cached
		// handler acts on the most recently passed node. If data is null and nothing is cached
		// yet, the method returns null.
		mData = data;
		if (mContextDialog == null && mData != null) {
			mRemoveAdapter = new AddAdapter(mContext, 1);
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			Resources res = mContext.getResources();
			builder.setTitle(res.getString(R.string.context_menu_title));
			builder.setAdapter(mRemoveAdapter, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) { // Remove
						((AppLauncherActivity)mContext).removeShortcut(mData);
					}					
				}
			});
			builder.setInverseBackgroundForced(true);
			mContextDialog = builder.create();
		}
		return mContextDialog;
	}

	public Dialog getRemoveDialog(CellNode data, final IRemoveCommandSink sink) {
		mData = data;
		// If getContextDialog built the shared dialog first, this sink is never attached;
		// otherwise the first sink passed is kept for all later calls.
		if (mContextDialog == null && mData != null) {
			mRemoveAdapter = new AddAdapter(mContext, 1);
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			Resources res = mContext.getResources();
			builder.setTitle(res.getString(R.string.context_menu_title));
			builder.setAdapter(mRemoveAdapter, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0 && sink != null) { // Remove
						sink.removeShortcut(mData);
					}					
				}
			});
			builder.setInverseBackgroundForced(true);
			mContextDialog = builder.create();
		}
		return mContextDialog;
	}

	/**
	 * Add new folder with typed name into launcher
	 */
	private void createFolder() {
		// The text is read when OK is pressed, and an empty name is passed on unchanged.
		String name = mInput.getText().toString();
		((AppLauncherActivity)mContext).createFolder(name);
	}

	/**
	 * Dialog over menu selection
	 */
	public void onClick(DialogInterface dialog, int which) {
		Resources res = mContext.getResources();
		// Row 0 opens the apps list, row 1 the shortcut list and row 2 the folder prompt; any
		// other index does nothing.
		switch(which) {
		case 0:
			// applications
			((AppLauncherActivity)mContext).showAppsList();
			break;
		case 1:
			// shortcuts
			((AppLauncherActivity)mContext).showShortcutList();
			break;
		case 2:
			// add new folder
			Dialog dlg = getNewFolderDialog(res);
			dlg.show();
			break;
		}
	}
	
}
