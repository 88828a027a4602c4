/*
 * Builds the launcher's alert dialogs (add-item menu, create-folder prompt and per-item context
 * menu) and routes their clicks back to the hosting context. Every callback casts that context to
 * AppLauncherActivity, so it must be that activity. Each dialog is built on first request and then
 * reused. Choosing the third add-item row opens the folder prompt, and its OK button reads the
 * typed name and asks the activity to create the folder.
 */
package com.valnozo.core.applauncher;

import com.valnozo.core.R;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;
import android.widget.EditText;

import com.valnozo.core.applist.Cell;
import com.valnozo.core.arrow.TripMenuAdapter;

/**
 * Acts as the click listener of the add-item dialog, so the row index chosen there arrives in
 * onClick below.
 */
public class AppLauncherDialogs implements DialogInterface.OnClickListener {
	Context context = null;
	
	private EditText folderNameInput;

	AlertDialog appDialog = null;
	AlertDialog folderDialog = null;
	AlertDialog contextDialog = null;
	AlertDialog spareDialog = null;
	private TripMenuAdapter appAdapter;
	private TripMenuAdapter contextAdapter;
	
	/**
	 * Overwritten on every context-dialog request. The cached dialog's listener reads this field
	 * at click time, so it acts on the most recently passed item.
	 */
	private Cell selectedItem = null;
	
	public AppLauncherDialogs(Context ctx)
	{
	    context = ctx;
	}

    public Dialog getAppDialog() {

        // Built once; later calls return the same dialog without touching the adapter or builder
        // again.
        if (appDialog == null) {
            appAdapter = new TripMenuAdapter(context, 0);

            Resources res = context.getResources();

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(res.getString(R.string.add_item_title));
            // Passing this routes row taps to onClick, where the index is the row position in
            // appAdapter.
            builder.setAdapter(appAdapter, this);
            builder.setInverseBackgroundForced(true);
            appDialog = builder.create();
        }
        return appDialog;
    }

    /**
     * The resources argument matters only on the first call, when the dialog is built.
     */
    public Dialog getFolderDialog(Resources res) {
        if (folderDialog == null) {

            View layout = View.inflate(context, R.layout.create_folder, null );

            folderNameInput = (EditText)layout.findViewById(R.id.folder_name);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setIcon(0);
            builder.setTitle(res.getString(R.string.create_folder_title));
            builder.setCancelable(true);
            builder.setNegativeButton(res.getString(R.string.cancel_action),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                            /* User clicked cancel */
                        }
                    });
            builder.setPositiveButton(res.getString(R.string.ok_action),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                            /* User clicked Ok */
                            createFolder();
                        }
                    });

            builder.setView(layout);


            folderDialog = builder.create();
        }
        // Clears the field on every request so a reopened prompt starts empty. folderNameInput is
        // assigned only when the dialog is first built, which always happens before this line on
        // the first call.
        folderNameInput.setText("");
        return folderDialog;
    }

    public interface ContextActionListener {
        public void onItemChosen(final Cell cell);
    }

    public Dialog getContextDialog(final Cell item) {
        selectedItem = item;

        // When no dialog exists yet and item is null, nothing is built and null is returned.
        if (contextDialog == null && selectedItem != null) {
            contextAdapter = new TripMenuAdapter(context, 1);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getResources().getString(R.string.context_menu_title));
            builder.setAdapter(contextAdapter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    // Only the first row has an action; any other row runs no code here.
                    case 0:
                        ((AppLauncherActivity) context).deleteItem(selectedItem);
                        break;
                    }
                }
            });
            builder.setInverseBackgroundForced(true);
            contextDialog = builder.create();
        }

        return contextDialog;
    }

    public Dialog getContextDialogWithListener(final Cell item, final ContextActionListener listener) {
        selectedItem = item;

        // Shares contextDialog with getContextDialog, so whichever getter builds it first fixes
        // what the first row does for all later calls to either.
        if (contextDialog == null && selectedItem != null) {
            contextAdapter = new TripMenuAdapter(context, 1);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getResources().getString(R.string.context_menu_title));
            builder.setAdapter(contextAdapter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case 0:
                        if (listener != null) {
                            listener.onItemChosen(selectedItem);
                        }
                        break;
                    }
                }
            });
            builder.setInverseBackgroundForced(true);
            contextDialog = builder.create();
        }

        return contextDialog;
    }
    
    /**
     * Reads the text when OK is pressed, so the name is whatever the user typed into the prompt.
     */
    private void createFolder() {
    	String name = folderNameInput.getText().toString();
    	((AppLauncherActivity) context).createFolder(name);
    }

    public void onClick(DialogInterface dialog, int which) {
        Resources res = context.getResources();

        // Rows 0 and 1 hand off to the activity, row 2 opens the folder prompt, and any other
        // index is ignored.
        switch (which) {
    	case 0:
    		((AppLauncherActivity) context).addApplication();
    		break;
    	case 1:
    		((AppLauncherActivity) context).addShortcut();
    		break;
    	case 2:
    	    getFolderDialog(res).show();
    		break;
    	default:
    		break;
        }
    }
    
};
