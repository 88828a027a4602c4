/*
 * Compound view showing a label, a value and a unit in a constraint layout. The constructor first
 * reads colors and a valueType from XML attributes, then inflates a layout chosen by that type.
 * The date and duration types use a time layout with an extra AM/PM view. setValue(double) formats
 * with numberFormat. setValue(long) formats times and durations through StreamUtils and acts only
 * for those two types. In the layout editor it fills itself with sample values for each type.
 */
package com.valnozo.core.tracks.track2;

import com.valnozo.core.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.valnozo.toolcore.utils.StreamUtils;

public class ValueView2 extends ConstraintLayout {
    
    private Context 	context 	= null;
    private TextView    valueView	= null;
    private TextView    labelView	= null;
    private TextView    unitView	= null;
    
    private double  	value 		= 0f;
    private long    	longValue 	= 0;
    private String  	numberFormat = "%.2f";
    private boolean 	twentyFourHour   = true;
    private TextView 	pmView = null;
    private int 		labelColor = 0xFFA0A0A0;
    private int 		valueColor = 0xFFA0A0A0;
    private int 		unitColor = 0xFFFF9900;
    /**
     * Compared against the VALUE_TYPE_* constants both when choosing the layout and in
     * setValue(long).
     */
    private int 		valueType = VALUE_TYPE_DEFAULT;


    private static final int VALUE_TYPE_DEFAULT	= 0;
    private static final int VALUE_TYPE_DATE		= 1;
    private static final int VALUE_TYPE_DATE2	= 2;
    private static final int VALUE_TYPE_DURATION	= 3;
    private static final int VALUE_TYPE_SPEED	= 4;

    public ValueView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes must be read first, because initViews picks the layout and colors from them.
        readAttributes(context, attrs);
		initViews(context);
    }
    
    private void initViews(final Context context) {
    	this.context = context;
    	
		switch (valueType) {
		case VALUE_TYPE_DATE:
		case VALUE_TYPE_DURATION:
			LayoutInflater.from(context).inflate(R.layout.value_view_time, this);
			// pmView exists only in the time layout. For the other types it stays null.
			pmView 		= (TextView)findViewById(R.id.pm);
			pmView.setTextColor(unitColor);
			break;
		case VALUE_TYPE_DEFAULT:
		case VALUE_TYPE_DATE2:
		case VALUE_TYPE_SPEED:
			LayoutInflater.from(context).inflate(R.layout.value_view, this);
			break;
		}
      
    	valueView 	= (TextView)findViewById(R.id.val);
    	labelView 	= (TextView)findViewById(R.id.label);
    	unitView   	= (TextView)findViewById(R.id.unit);

    	
    	valueView.setTextColor(valueColor);
    	labelView.setTextColor(labelColor);
    	unitView.setTextColor(unitColor);
    	
    	if (valueType == VALUE_TYPE_DATE) { 
    		// use value color for unit text instead of the unit color
    		unitView.setTextColor(this.valueColor);
    	}

    	// this is the preview, if viewing from Android Studio
        if (isInEditMode()) {
        	if (valueType == VALUE_TYPE_DATE) {
        		// 18 h 34 min 45 s as milliseconds, 66885000. The long operands select the
        		// setValue(long) overload.
        		setValue(18*60l*60l*1000l + 34*60l*1000l + 45*1000l);
        		setLabel("Time");
        		setUnit("");
        		if (!twentyFourHour) {
        			if (null != pmView)
        				pmView.setText(StreamUtils.formatAmPm(18l*60l*60l*1000l));
        		}
        	} else if (this.valueType == VALUE_TYPE_DURATION) {
        		setValue(18*60l*60l*1000l + 34*60l*1000l + 45*1000l);
        		setLabel("Duration");
        		setUnit("");
        	} else if (this.valueType == VALUE_TYPE_DEFAULT) {
        		setValue(2345.8899);
        		setLabel("Distance");
        		setUnit("km");
        	} else if (this.valueType == VALUE_TYPE_SPEED) {
        		setValue(888.2);
        		setLabel("Speed");
        		setUnit("km/h");

        		// Set after the value. setNumberFormat redraws, turning "888.20" from the default
        		// "%.2f" into "888.2".
        		setNumberFormat("%.1f");
        	}
        }
    }
    
	private void readAttributes(Context context, AttributeSet attrs) {
		TypedArray a = context.getTheme().obtainStyledAttributes(
		        attrs,
		        R.styleable.com_valnozo_core_tracks_track2_ValueView2,
		        0, 0);

		try {
			labelColor 	= a.getColor(R.styleable.com_valnozo_core_tracks_track2_ValueView2_labelColor, labelColor);
			valueColor 	= a.getColor(R.styleable.com_valnozo_core_tracks_track2_ValueView2_valueColor, valueColor);
			unitColor 	= a.getColor(R.styleable.com_valnozo_core_tracks_track2_ValueView2_unitColor, unitColor);
			valueType 	= a.getInteger(R.styleable.com_valnozo_core_tracks_track2_ValueView2_valueType, valueType);
		} finally {
			// The TypedArray is released even if reading an attribute throws.
			a.recycle();
		}
	}
    
    public void set24(boolean enabled) {
    	// Only stores the flag. It takes effect at the next setValue(long) call.
    	twentyFourHour = enabled;
    }
    
    public void setLabel(final String label) {
    	labelView.setText(label);
    }
    
    /**
     * Re-renders the last double value so the new format shows immediately.
     */
    public void setNumberFormat(final String format) {
    	this.numberFormat = format;
    	setValue(value);
    }
    
    public void setUnit(final String unit) {
    	unitView.setText(unit);
    }
    
    public void setValue(double val) {
    	value = val;
    	// String.format with the current pattern. For example, 2345.8899 with "%.2f" shows
    	// "2345.89".
    	valueView.setText(String.format(numberFormat, value));
    }

    
    public void setValue(long val) {
    	longValue = val;
        // For DATE, the seconds part goes to the unit view and hours and minutes to the value
        // view. The AM/PM text is filled only in 12-hour mode. For DEFAULT, DATE2 and SPEED, this
        // overload stores the value but changes no text.
        if (valueType == VALUE_TYPE_DATE) {
            unitView.setText(StreamUtils.formatSeconds(longValue));
            valueView.setText(StreamUtils.formatTime(longValue, twentyFourHour));
            if (!twentyFourHour) {
            	if (null != pmView) {
            		pmView.setText(StreamUtils.formatAmPm(longValue));
            	}
            } else
            	pmView.setText("");
        } else if (valueType == VALUE_TYPE_DURATION) {
            valueView.setText(StreamUtils.formatDuration(longValue));
            unitView.setText(StreamUtils.formatSeconds(longValue));
            pmView.setText("");
        }
    }

}
