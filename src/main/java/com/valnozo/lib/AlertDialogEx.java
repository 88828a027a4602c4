/*
 * Alert dialog whose window gets the fullscreen flag at construction, so the status bar is hidden.
 */
package com.valnozo.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.view.WindowManager;

public class AlertDialogEx extends AlertDialog {

	protected AlertDialogEx(Context context) {
		super(context);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

	}

}
