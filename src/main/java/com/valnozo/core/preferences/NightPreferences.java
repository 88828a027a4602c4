/*
 * Lets the user choose how much the base UI color is darkened for night mode, with a percent seek
 * bar and side-by-side day and night color swatches. onCreate reads the base color and the dim
 * fraction from the selected profile's prefs, and updateNightColor recomputes the night swatch
 * with AppUtils.darkenColor as the bar moves. onPause saves only the dim fraction.
 */
package com.valnozo.core.preferences;

import com.valnozo.core.R;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valnozo.util.AppUtils;
import com.valnozo.util.ToolColors;

public class NightPreferences extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
	TextView 				nightLabel;
	TextView 				dayLabel;
	TextView 				dimLabel;
	TextView 				percentLabel;
	SeekBar 				dimBar;
	View					dayImage;
	View					nightImage;
	
	/**
	 * Fraction saved in prefs; dimPercent is the same value as a whole percent on the bar. The
	 * default 0.4 shows as 40.
	 */
	private float 			dimAmount = 0.0f;
	private int  			dimPercent = 0;
	
	private int				baseColor = 0;
	private int				nightColor = 0;
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.night_mode_preference);
        
        SharedPreferences p = ProfileManager.getSelectedPrefs(this);
        if(p != null) {
        	baseColor = p.getInt("PREF_BASE_UI_COLOR", ToolColors.colorBlue);
        	dimAmount = p.getFloat("PREF_NIGHT_COLOR_DIM", 0.4f);
        	// The cast truncates the fraction to a whole percent.
        	this.dimPercent = (int) (this.dimAmount * 100);
        }
        
        // If the profile has no prefs, both the base color and the dim amount stay 0.
        nightColor = AppUtils.darkenColor(baseColor, this.dimAmount);
        
        dimPercent = (int) (dimAmount * 100);

        // GUI
        dayLabel = (TextView) findViewById(R.id.parkDist);
        nightLabel = (TextView) findViewById(R.id.textFileSize);
        dimLabel = (TextView) findViewById(R.id.textView3);
        percentLabel = (TextView) findViewById(R.id.textView4);
        dimBar = (SeekBar) findViewById(R.id.dim);
        dimBar.setOnSeekBarChangeListener(this);
        dimBar.setProgress(dimPercent);
        
        dayImage = findViewById(R.id.imageDay);
        nightImage = findViewById(R.id.imageNight);
        
        dayImage.setBackgroundColor(baseColor);
        nightImage.setBackgroundColor(nightColor);
        
        dayLabel.setText(R.string.nightmode_day);
        nightLabel.setText(R.string.nightmode_night);
        dimLabel.setText(R.string.nightmode_dim);
        percentLabel.setText(Integer.toString(dimPercent) + "%");
    }

	@Override
	public void onClick(View arg0) {
	}

	@Override
    protected void onPause() {
		super.onPause();
		// Saves only the dim fraction, synchronously with commit; the base color is only read.
		SharedPreferences p = ProfileManager.getSelectedPrefs(this);
		if(p != null) {
			SharedPreferences.Editor ed = p.edit();
			ed.putFloat("PREF_NIGHT_COLOR_DIM", this.dimAmount);
			ed.commit();
		}
	}
	 
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
    	// Only user drags update the color; the setProgress call in onCreate arrives with fromUser
    	// false.
    	if (fromUser) {
    		if(seekBar == dimBar) {
    			this.dimPercent = progress;
				updateNightColor();
    		}
    	}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		if(seekBar == dimBar) {
			this.dimPercent = dimBar.getProgress();
			updateNightColor();
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if(seekBar == dimBar) {
			this.dimPercent = dimBar.getProgress();
			updateNightColor();
		}
	}
	
	/**
	 * Turns the percent back into a fraction, e.g. 40 gives 0.4f, then recolors the night swatch
	 * and redraws it.
	 */
	private void updateNightColor() {
		this.percentLabel.setText(Integer.toString(dimPercent) + "%");
		dimAmount = dimPercent / 100.0f;
		nightColor = AppUtils.darkenColor(baseColor, this.dimAmount);
		nightImage.setBackgroundColor(nightColor);
		nightImage.invalidate();
	}
}
