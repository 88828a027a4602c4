/*
 * Builds and caches the dashboard's dialogs: an add-item list, a new-folder prompt with a text
 * field, and an item context menu. Each dialog is created on first request and reused afterwards.
 * Choices are forwarded to the context, which is cast to DashboardActivity, so the manager only
 * works with that activity as its context.
 */
package com.valnozo.core.board;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;
import android.widget.EditText;

import com.valnozo.core.DashboardActivity;
import com.valnozo.core.R;
import com.valnozo.core.appservices.CellNode;

public class DialogManager implements DialogInterface.OnClickListener {

	Context mContext = null;
	AlertDialog mCreateDialog = null;
	AlertDialog mNewFolderDialog = null;
	AlertDialog mContextDialog = null;

	private AddAdapter mAddAdapter;
	private AddAdapter mRemoveAdapter;
	private CellNode mData = null;

	private EditText mInput;

	public DialogManager(Context context) {
		mContext = context;

	}

	public Dialog getCreateDialog() {

		// The dialog is built once; later calls return the same instance.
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

	/**
	 * The name field is cleared on every call, including for the cached dialog, so each folder
	 * prompt starts empty.
	 */
	public Dialog getNewFolderDialog(Resources res) {
		
		if (mNewFolderDialog == null) {
			// Build custom dialog with input line
			View layout = View.inflate(mContext, R.layout.create_folder, null);
			mInput = (EditText) layout.findViewById(R.id.folder_name);

			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setIcon(0); // no icon
			builder.setTitle(res.getString(R.string.create_folder_title));
			builder.setCancelable(true);
			builder.setNegativeButton(res.getString(R.string.cancel_action),
					new DialogInterface.OnClickListener() {
						// The empty listener only labels the button; an AlertDialog button
						// dismisses the dialog by default.
						public void onClick(DialogInterface dialog, int id) {
						}
					});

			builder.setPositiveButton(res.getString(R.string.ok_action),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							createFolder();
						}
					});

			builder.setView(layout);
			mNewFolderDialog = builder.create();
		}
		mInput.setText("");
		return mNewFolderDialog;
	}

	public Dialog getContextDialog(CellNode data) {

		{
			// mData is updated on every call, and the cached dialog's listener reads this field
			// when clicked, so removal applies to the most recent item. If the first call passes
			// null, no dialog is built and null is returned.
			mData = data;

			if (mContextDialog == null && mData != null) {
				mRemoveAdapter = new AddAdapter(mContext, 1);

				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				Resources res = mContext.getResources();
				builder.setTitle(res.getString(R.string.context_menu_title));

				builder.setAdapter(mRemoveAdapter,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (which == 0) {
									((DashboardActivity) mContext)
											.removeShortcut(mData);
								}
							}
						});
				
				builder.setInverseBackgroundForced(true);
				
				mContextDialog = builder.create();
			}

		}

		return mContextDialog;
	}

	private void createFolder() {
		// The name is read when OK is pressed, not when the dialog is built.
		String name = mInput.getText().toString();
		((DashboardActivity) mContext).createFolder(name);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		Resources res = mContext.getResources();

		// The position in the add list picks the action: 0 lists apps, 1 lists shortcuts, 2 opens
		// the folder-name prompt. Any other position does nothing.
		switch (which) {
		case 0:
			// add application
			((DashboardActivity) mContext).showAppsList();
			break;

		case 1:
			// add direct shortcut
			((DashboardActivity) mContext).showShortcutList();
			break;
		case 2:
			// add folder
			Dialog dlg = getNewFolderDialog(res);
			dlg.show();
			break;
		}

	}
}
