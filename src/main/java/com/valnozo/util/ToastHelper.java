/*
 * Shows a short toast with a custom layout, placed just above an anchor view and centered on it
 * horizontally. The toast, its text view, the padding totals and a paint matching the text's
 * typeface and size are built once on first use. They are then reused for each message, which is
 * measured to place the toast.
 */
package com.valnozo.util;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import com.valnozo.core.R;

/**
 * Helper class to show temporary informative messages on the screen.
 * 
 */
public class ToastHelper {
	private View layout = null;
	private TextView textView = null;
	private Toast toast = null;
	private Rect textBounds = null;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int paddingHorizontal = 0;
	private int paddingVertical = 0;
	private Context context = null;
	private View anchorView = null; 
	
	public ToastHelper(Context c, View anchor){
		context = c;
		anchorView = anchor;
	}
	
	/**
	 * Synchronized lazy setup; the null check makes later calls return without inflating again, so
	 * the padding and paint reflect the layout as first inflated.
	 */
	private synchronized void initToast(){
		if(toast == null){
			// initialize toast
		    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    layout = inflater.inflate(R.layout.mode_toast, null);
		    textView = (TextView) layout.findViewById(R.id.text);

		    // create Toast using inflated layout
		    toast = new Toast(context.getApplicationContext());
		    toast.setDuration(Toast.LENGTH_SHORT);
		    toast.setView(layout);
		    
		    paddingVertical = layout.getPaddingBottom() + layout.getPaddingTop();
		    paddingHorizontal = layout.getPaddingLeft() + layout.getPaddingRight();
			if(textBounds == null){
				textBounds = new Rect();
				paint.setTypeface(textView.getTypeface());
				paint.setTextSize(textView.getTextSize());
			}
		}
		
	}
	
	public void showMessage(String text){
		initToast();

		int textWidth = 0;
		
		// The width used for centering is that of the widest line, while textBounds keeps the
		// bounds of the last line measured.
		if(text.contains("\n")){
			// multiline
			String[] strings = text.split("[\n]");
			for(int i=0; i< strings.length; i++){
				paint.getTextBounds(strings[i], 0, strings[i].length(), textBounds);		    
			    if(textBounds.width() > textWidth)
			    	textWidth = textBounds.width();
			}
		}
		else{
			paint.getTextBounds(text, 0, text.length(), textBounds);		    
			textWidth = textBounds.width();
		}
		textView.setText(text);
		
		// Both offsets come from the anchor's position within its parent. For example, anchor left
		// 100, width 80, text width 60 and padding 20 give left 100 + 40 - 40 = 100.
		int top = anchorView.getTop() - (paddingVertical + textBounds.height());  // above tool by font height
		int left = anchorView.getLeft() + anchorView.getMeasuredWidth()/2 - (textWidth + paddingHorizontal)/2; // center aligned
		toast.setGravity(Gravity.TOP | Gravity.LEFT, left, top);
		toast.show();
	}
	
	
}
