/*
 * Lets the user pick the UI base colour of the selected profile with three seek bars that work as
 * either hue/saturation/value or red/green/blue. The colour is held in hsv and rgb arrays and as a
 * packed int. A user drag updates the array of the active mode and recomputes the other two forms,
 * and updateControls maps the arrays onto the bars. onPause stores the colour and the mode in the
 * selected profile's preferences.
 */
package com.valnozo.core.preferences;

import com.valnozo.core.R;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valnozo.util.ToolColors;

public class UiColorPreferences extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
	
	SeekBar hueBar, saturationBar, valueBar;
	TextView hueText, saturationText, valueText, hueTitle, saturationTitle, valueTitle;
	View colorPreview;
	/**
	 * Packed ARGB value that gets saved; stays 0 if no preferences were found in onCreate.
	 */
	int color;
	int maxValue;
	RadioButton hsvRadio, rgbRadio;
	boolean hsvMode = true;
	
	/**
	 * hsv holds hue in degrees from 0 to 360 and saturation and value as fractions from 0 to 1;
	 * rgb holds channels from 0 to 255.
	 */
	float[] hsv = new float[3];
	int[] rgb = new int[3];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ui_color_preferences);
		
		SharedPreferences sp = ProfileManager.getSelectedPrefs(this);
		if(sp != null) {
			color = sp.getInt("PREF_BASE_UI_COLOR", ToolColors.colorBlue);
			hsvMode = sp.getBoolean("PREF_UI_COLOR_HSV", true);
		}
		
		maxValue = 255;
		
		// Both arrays are filled from the loaded colour before any bar is set up.
		Color.colorToHSV(color, hsv);
		rgb[0] = Color.red(color);
		rgb[1] = Color.green(color);
		rgb[2] = Color.blue(color);
		
		hsvRadio = (RadioButton)findViewById(R.id.radioHSV);
		hsvRadio.setOnClickListener(this);
		
		rgbRadio = (RadioButton)findViewById(R.id.radioRGB);
		rgbRadio.setOnClickListener(this);
		
		updateModeRadios();
		
		hueBar = (SeekBar) findViewById(R.id.hue);
		hueBar.setOnSeekBarChangeListener(this);
		hueText = (TextView) findViewById(R.id.textHue);
		hueTitle = (TextView) findViewById(R.id.textHueTitle);
		
		saturationBar = (SeekBar) findViewById(R.id.saturation);
		saturationBar.setOnSeekBarChangeListener(this);
		saturationText = (TextView) findViewById(R.id.textSat);
		saturationTitle = (TextView) findViewById(R.id.textSatTitle);
		
		valueBar = (SeekBar) findViewById(R.id.value);
		valueBar.setOnSeekBarChangeListener(this);
		valueText = (TextView) findViewById(R.id.textVal);
		valueTitle = (TextView) findViewById(R.id.textValTitle);
		
		colorPreview = (View) findViewById(R.id.imageView1);
		
		updateControls();
		
		colorPreview.setBackgroundColor(Color.HSVToColor(hsv));
	}
	
	private void updateControls() {
		
		// In HSV mode the fractions are shown as percentages: saturation 0.756 gives progress
		// (int)75.6 = 75 and the text "75%". The truncation affects only the bar, not the stored
		// array.
		if(hsvMode) {
			hueBar.setMax(360);
			saturationBar.setMax(100);
			valueBar.setMax(100);
			
			hueBar.setProgress((int)hsv[0]);		
			saturationBar.setProgress((int)(hsv[1] * 100));		
			valueBar.setProgress((int)(hsv[2] * 100));
			
			hueText.setText((int)(hsv[0]) + "\u00b0");
			saturationText.setText((int)(hsv[1] * 100) + "%");
			valueText.setText((int)(hsv[2] * 100) + "%");
			
			hueTitle.setText(R.string.color_set_hue);
			saturationTitle.setText(R.string.color_set_saturation);
			valueTitle.setText(R.string.color_set_value);
		} else {
			// In RGB mode the same three bars are reused for the channels, each with a 0 to 255
			// range and the titles R, G and B.
			hueBar.setMax(255);
			saturationBar.setMax(255);
			valueBar.setMax(255);
			
			hueBar.setProgress(rgb[0]);
			saturationBar.setProgress(rgb[1]);
			valueBar.setProgress(rgb[2]);
			
			hueText.setText(String.valueOf(rgb[0]));
			saturationText.setText(String.valueOf(rgb[1]));
			valueText.setText(String.valueOf(rgb[2]));

			hueTitle.setText("R");
			saturationTitle.setText("G");
			valueTitle.setText("B");
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// setProgress calls from updateControls report fromUser false, so only user drags change
		// the colour and no rounding feeds back into the arrays.
		if(fromUser) {
			
			// The array for the current mode changes here and the other array is kept in step,
			// so switching mode shows the same colour.
			if(hsvMode) {
				if(seekBar == hueBar) {
					hsv[0] = progress;
					hueText.setText(progress + "\u00b0");
				}
				else if(seekBar == saturationBar) {
					// Progress 50 gives a saturation of 0.5.
					hsv[1] = (float)progress / 100;
					saturationText.setText(progress + "%");
				}
				else if(seekBar == valueBar) {
					hsv[2] = (float)progress / 100;
					valueText.setText(progress + "%");
				}
				color = Color.HSVToColor(hsv);
				rgb[0] = Color.red(color);
				rgb[1] = Color.green(color);
				rgb[2] = Color.blue(color);
			} else {
				if(seekBar == hueBar) {
					rgb[0] = progress;
					hueText.setText(String.valueOf(progress));
				}
				else if(seekBar == saturationBar) {
					rgb[1] = progress;
					saturationText.setText(String.valueOf(progress));
				}
				else if(seekBar == valueBar) {
					rgb[2] = progress;
					valueText.setText(String.valueOf(progress));
				}
				// For example, rgb 255, 128, 0 packs to an opaque colour, and colorToHSV updates
				// hsv to match.
				color = Color.rgb(rgb[0], rgb[1], rgb[2]);
				Color.colorToHSV(color, hsv);
			}
			
			colorPreview.setBackgroundColor(color);
			colorPreview.invalidate();
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Saved with commit on each pause, so the choice persists after leaving the screen;
		// nothing is saved when the preferences are null.
		SharedPreferences sp = ProfileManager.getSelectedPrefs(this);
		SharedPreferences.Editor editor;
		if(sp != null) {
			editor = sp.edit();
			editor.putInt("PREF_BASE_UI_COLOR", color);
			editor.putBoolean("PREF_UI_COLOR_HSV", hsvMode);
			editor.commit();
		}		
	}

	@Override
	public void onClick(View v) {
		// Only the mode changes; the colour is kept and the bars are reloaded from the array for
		// the new mode.
		if(v == hsvRadio) {
			hsvMode = true;
			updateControls();
			updateModeRadios();
		} else if(v == rgbRadio) {
			hsvMode = false;
			updateControls();
			updateModeRadios();
		}
	}
	
	private void updateModeRadios() {
		hsvRadio.setChecked(hsvMode);
		rgbRadio.setChecked(!hsvMode);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Restores ToolColors.colorBlue in all three forms and redraws, leaving the mode as it is;
        // the value is stored at the next pause.
        if (itemId == R.id.reset2DefaultColor) {
    		color = ToolColors.colorBlue;
    		Color.colorToHSV(color, hsv);
    		rgb[0] = Color.red(color);
    		rgb[1] = Color.green(color);
    		rgb[2] = Color.blue(color);
    		updateControls();
    		colorPreview.setBackgroundColor(Color.HSVToColor(hsv));
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.ui_settings, menu);
        return true;
    }

}
