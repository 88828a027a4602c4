/*
 * Lets the user pick a digit colour with three seek bars that act either as hue/saturation/value
 * or as red/green/blue, showing it in a live preview swatch. onCreate loads the stored colour and
 * mode from the selected profile's preferences, fills both the hsv and rgb arrays from it, then
 * binds the views and draws the controls. After each user drag, onProgressChanged rebuilds color
 * from the active array, onClick switches modes or resets, and onPause writes color and the mode
 * back. The same three bars serve both modes, and updateControls changes their ranges, labels and
 * positions.
 */
package com.valnozo.core.preferences;

import com.valnozo.core.R;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.valnozo.util.ToolColors;

public class DigitColorPreferences extends Activity implements OnClickListener, OnSeekBarChangeListener {

	/**
	 * In RGB mode hueBar, saturationBar and valueBar carry red, green and blue, and the matching
	 * text and title views show those channels.
	 */
	SeekBar hueBar;
	SeekBar saturationBar;
	SeekBar valueBar;
	TextView hueText;
	TextView saturationText;
	TextView valueText;
	TextView hueTitle;
	TextView saturationTitle;
	TextView valueTitle;
	RadioButton hsvRadio;
	RadioButton rgbRadio;
	View previewView;
	
	/**
	 * The packed colour being edited; it is what onPause stores, and both arrays are derived from
	 * it.
	 */
	int color;
	int maxValue;
	boolean useHsv = true;
	/**
	 * hsv and rgb each describe the colour in one mode. Dragging a bar updates only the array for
	 * the active mode, and switching modes refreshes the newly active array from the current
	 * colour.
	 */
	float hsv[] = new float[3];
	int rgb[] = new int[3];
	
	private Button resetButton = null;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ui_color_preferences);
		
		// If no preferences object is returned, color and useHsv keep their field defaults.
		SharedPreferences settings = ProfileManager.getSelectedPrefs(this);
		if (settings != null) {
			color = settings.getInt("PREF_UI_DIGIT_COLOR", ToolColors.colorWhite);
			useHsv = settings.getBoolean("PREF_DIGIT_COLOR_HSV", true);
		}
		maxValue = 255;
		// Both arrays are filled up front so whichever mode is restored from preferences can draw
		// its bars right away.
		Color.colorToHSV(color, hsv);
		rgb[0] = Color.red(color);
		rgb[1] = Color.green(color);
		rgb[2] = Color.blue(color);
		
		hsvRadio = (RadioButton) findViewById(R.id.radioHSV);
		hsvRadio.setOnClickListener(this);
		rgbRadio = (RadioButton) findViewById(R.id.radioRGB);
		rgbRadio.setOnClickListener(this);
		// Radio buttons can be synced before the bars exist because updateRadioButtons touches
		// only the two radios.
		updateRadioButtons();
		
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
		
		previewView = (View) findViewById(R.id.imageView1);
		
		// updateControls needs every bar and text view found above, so it must come after all the
		// findViewById calls.
		updateControls();
		previewView.setBackgroundColor(Color.HSVToColor(hsv));
		
		resetButton = (Button) findViewById(R.id.btnReset);
		resetButton.setOnClickListener(this);
		
		
	}

	private void updateControls() {
		// HSV ranges are 0–360 degrees for hue and 0–100 percent for saturation and value;
		// fractions are scaled by 100 and truncated, so an hsv[1] of 0.456 shows as 45.
		if (useHsv) {
			hueBar.setMax(360);
			saturationBar.setMax(100);
			valueBar.setMax(100);
			
			hueBar.setProgress((int)hsv[0]);
			saturationBar.setProgress((int)(hsv[1]*100));
			valueBar.setProgress((int)(hsv[2]*100));
			
			hueText.setText((int)(hsv[0]) + "°");
			saturationText.setText((int)(hsv[1]*100) + "%");
			valueText.setText((int)(hsv[2]*100) + "%");
			
			hueTitle.setText(R.string.color_set_hue);
			saturationTitle.setText(R.string.color_set_saturation);
			valueTitle.setText(R.string.color_set_value);
		} else {
			// In RGB mode each channel spans 0–255 and is shown as a plain number under the titles
			// R, G and B.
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
	public void onProgressChanged(SeekBar bar, int position, boolean fromUser) {
		// Only user drags are handled; the setProgress calls in updateControls also fire this
		// callback with fromUser false and must not overwrite the arrays.
		if (fromUser) {
			if (useHsv) {
				if (bar == hueBar) {
					hsv[0] = position;
					hueText.setText(position + "°");
				} else if (bar == saturationBar) {
					// The bar position is a percent, so position 45 stores 0.45, the fraction
					// Color.HSVToColor expects.
					hsv[1] = ((float)position)/100;
					saturationText.setText(position + "%");
				} else if (bar == valueBar) {
					hsv[2] = ((float)position)/100;
					valueText.setText(position + "%");
				}
				// Only the active array is updated, so the other one goes stale until a mode
				// switch refreshes it from color.
				color = Color.HSVToColor(hsv);
			} else {
				if (bar == hueBar) {
					rgb[0] = position;
					hueText.setText(String.valueOf(position));
				} else if (bar == saturationBar) {
					rgb[1] = position;
					saturationText.setText(String.valueOf(position));
				} else if (bar == valueBar) {
					rgb[2] = position;
					valueText.setText(String.valueOf(position));
				}
				color = Color.rgb(rgb[0], rgb[1], rgb[2]);
			}
			previewView.setBackgroundColor(color);
			previewView.invalidate();
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar bar) {		
	}

	@Override
	public void onStopTrackingTouch(SeekBar bar) {		
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saving on every pause keeps the latest colour however the screen is left; commit writes
		// before returning.
		SharedPreferences settings = ProfileManager.getSelectedPrefs(this);
		if (settings != null) {
			SharedPreferences.Editor ed = settings.edit();
			ed.putInt("PREF_UI_DIGIT_COLOR", color);
			ed.putBoolean("PREF_DIGIT_COLOR_HSV", useHsv);
			ed.commit();
		}
	}

	@Override
	public void onClick(View view) {
		if (view == hsvRadio) {
			// Converting only when coming from RGB keeps the hue and saturation already set in HSV
			// mode, which a round trip through color can lose, for example whenever value is 0.
			if (!useHsv) Color.colorToHSV(color, hsv);
			useHsv = true;
			updateControls();
			updateRadioButtons();
		} else if (view == rgbRadio) {
			rgb[0] = Color.red(color);
			rgb[1] = Color.green(color);
			rgb[2] = Color.blue(color);
			useHsv = false;
			updateControls();
			updateRadioButtons();
		} else if (view == resetButton) {
			
			// Reset rebuilds both arrays from the reset colour but leaves the chosen mode as it
			// is; the stored preference changes only at the next onPause.
			color = ToolColors.colorWhite;
			Color.colorToHSV(color, hsv);
			rgb[0] = Color.red(color);
			rgb[1] = Color.green(color);
			rgb[2] = Color.blue(color);
			
			updateControls();
			
			previewView.setBackgroundColor(Color.HSVToColor(hsv));
		}
	}

	private void updateRadioButtons() {
		hsvRadio.setChecked(useHsv);
		rgbRadio.setChecked(!useHsv);
	}
}
