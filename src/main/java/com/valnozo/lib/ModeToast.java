/*
 * Shows a short toast whose text is centered horizontally just above a given view. prepareToast
 * builds the toast once from the mode_toast layout and copies the text view's typeface and size
 * into a Paint. Each show call then measures the text with that Paint to find the widest line,
 * sets the text and places the toast through gravity offsets before showing it.
 */
package com.valnozo.lib;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import com.valnozo.core.R;

public class ModeToast {

	private View toastView = null;
	private TextView toastText = null;
	private Toast modeToast = null;
	private Rect rcToast = null;	
	private Paint toastPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int padHorizontal = 0;
	private int padVertical = 0;
	private Context mContext = null;
	private View parent = null;
		
	/**
	 * Guarded by the null check and synchronized so the view and toast are built once and reused
	 * by every later call.
	 */
	private synchronized void prepareToast() {
		if (modeToast == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
			toastView = inflater.inflate(R.layout.mode_toast, null);
			toastText = (TextView) toastView.findViewById(R.id.text);
			modeToast = new Toast(mContext.getApplicationContext());
			modeToast.setDuration(Toast.LENGTH_SHORT);
			modeToast.setView(toastView);
			padVertical = toastView.getPaddingBottom() + toastView.getPaddingTop();
			padHorizontal = toastView.getPaddingLeft() + toastView.getPaddingRight();
			if (rcToast == null) {
				rcToast = new Rect();
				toastPaint.setTypeface(toastText.getTypeface());
				toastPaint.setTextSize(toastText.getTextSize());
			}
		} 
	}
	
	public ModeToast(Context context, View parentView) {
		mContext = context;
		parent = parentView; 
	}
		
	public void showNewMode(String modeName) {
		prepareToast();
		int textWidth = 0;
		
		// For multi-line text the widest line sets textWidth; rcToast keeps the bounds of the last
		// line measured, and those give the height used below.
		if (modeName.contains("\n")) {
			String[] tokens = modeName.split("[\n]");
			for (int i=0; i<tokens.length; i++) {
				toastPaint.getTextBounds(tokens[i], 0, tokens[i].length(), rcToast);
				if (rcToast.width() > textWidth) {
					textWidth = rcToast.width();
				}
			}
		} else {
			toastPaint.getTextBounds(modeName, 0, modeName.length(), rcToast);
			textWidth = rcToast.width();
		}
		
		toastText.setText(modeName);
		
		// Example: parent left 100, measured width 200, text width 80 and horizontal padding 20
		// give x = (100 + 100) - 100 / 2 = 150.
		int y = parent.getTop() - (padVertical + rcToast.height());
		int x = (parent.getLeft() + parent.getMeasuredWidth() / 2) - (padHorizontal + textWidth) / 2; 
		modeToast.setGravity(Gravity.TOP | Gravity.LEFT, x, y);
		
		modeToast.show();
	}
		
	/**
	 * Does nothing for a null view.
	 */
	public void showString(View parentView, String text) {
		if (parentView != null) {
			prepareToast();
			int textWidth = 0;
			
			if (text.contains("\n")) {
				String[] tokens = text.split("[\n]");
				for (int i=0; i<tokens.length; i++) {
					toastPaint.getTextBounds(tokens[i], 0, tokens[i].length(), rcToast);
					if (rcToast.width() > textWidth) {
						textWidth = rcToast.width();
					}
				}
			} else {
				toastPaint.getTextBounds(text, 0, text.length(), rcToast);
				textWidth = rcToast.width();
			}
			
			toastText.setText(text);
			Rect rc = new Rect();
			// Unlike showNewMode, positions from the view's visible rectangle in window
			// coordinates instead of its offset inside its parent.
			parentView.getGlobalVisibleRect(rc);
			int y = rc.top - (padVertical + rcToast.height());
			int x = (rc.left + parentView.getMeasuredWidth() / 2) - (padHorizontal + textWidth) / 2; 
			modeToast.setGravity(Gravity.TOP | Gravity.LEFT, x, y);
			
			modeToast.show();
		}
	}
}
