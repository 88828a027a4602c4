/*
 * Frame layout that inflates the overlay settings panel and registers click listeners on its size
 * and alpha buttons; only the context constructor does this.
 */
package com.valnozo.core.overlay;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.valnozo.core.R;

public class SizeAlphaTool extends FrameLayout{
	
	public SizeAlphaTool(Context context) {
		super(context);
		
		LayoutInflater inflater = (LayoutInflater) context
	             .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
	    // The panel is inflated with no parent, so its root gets no layout params from this
	    // layout.
	    View mMainView = inflater.inflate(R.layout.overlay_setting_panel, null, false);
	        
	    Button btnSize = (Button) mMainView.findViewById(R.id.size);
	        
	    btnSize.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
			}
		});
	    
	    Button btnAlpha = (Button) mMainView.findViewById(R.id.alpha);
	    
	    btnAlpha.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
			}
		});
	}

	/**
	 * The XML constructors only call super; they inflate no panel and set no listeners.
	 */
	public SizeAlphaTool(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SizeAlphaTool(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	

}
