/*
 * Lets the user choose the HUD colour with three seek bars that act as either hue/saturation/value
 * or red/green/blue, previewing it as the colour of a sample text. onCreate reads the colour and
 * mode from the selected profile's preferences, fills both arrays, binds the views and draws the
 * bars. Each user drag rebuilds color from the active mode's array and recolours the preview, the
 * radio buttons switch modes, and onPause stores color and the mode.
 */
package com.valnozo.core.preferences;

import com.valnozo.core.R;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;


public class HudPreferences  extends Activity implements OnClickListener, OnSeekBarChangeListener {

	SeekBar hueBar;
	SeekBar saturationBar;
	SeekBar valueBar;
	TextView hueText;
	TextView saturationText;
	TextView valueText;
	TextView previewText;
	TextView hueTitle;
	TextView saturationTitle;
	TextView valueTitle;
	RadioButton hsvRadio;
	RadioButton rgbRadio;
	
	/**
	 * Packed colour under edit; onPause saves it, and it starts as Color.WHITE when the preference
	 * is absent.
	 */
	int color;
	int maxValue;
	boolean useHsv = true;
	/**
	 * hsv and rgb are updated only for the active mode, and switching modes refreshes the newly
	 * active array from color.
	 */
	float hsv[] = new float[3];
	int rgb[] = new int[3];
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hud_preferences2);
		
		// If no preferences object is returned, the fields keep their defaults.
		SharedPreferences settings = ProfileManager.getSelectedPrefs(this);
		if (settings != null) {
			color = settings.getInt("PREF_HUD_COLOR", Color.WHITE);
			useHsv = settings.getBoolean("PREF_HUD_COLOR_HSV", true);
		}
		maxValue = 255;
		Color.colorToHSV(color, hsv);
		rgb[0] = Color.red(color);
		rgb[1] = Color.green(color);
		rgb[2] = Color.blue(color);
		
		hsvRadio = (RadioButton) findViewById(R.id.radioHSV);
		hsvRadio.setOnClickListener(this);
		rgbRadio = (RadioButton) findViewById(R.id.radioRGB);
		rgbRadio.setOnClickListener(this);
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
		
		previewText = (TextView) findViewById(R.id.textPreview);
		
		// Must run after every bar and text view is looked up, since it sets their ranges,
		// positions and labels.
		updateControls();
		// hsv was just filled from color, so the preview starts in the stored colour, give or take
		// the conversion's rounding.
		previewText.setTextColor(Color.HSVToColor(hsv));
	}

	private void updateControls() {
		// In HSV mode the bars span 0–360 and 0–100, so fractional saturation and value are scaled
		// and truncated; 0.999 shows as 99.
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
			// In RGB mode each bar spans one 0–255 channel.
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
		// The setProgress calls in updateControls arrive with fromUser false and are ignored, so
		// redrawing the bars never rewrites the arrays.
		if (fromUser) {
			if (useHsv) {
				if (bar == hueBar) {
					hsv[0] = position;
					hueText.setText(position + "°");
				} else if (bar == saturationBar) {
					// Position 80 becomes 0.8, the fraction Color.HSVToColor takes.
					hsv[1] = ((float)position)/100;
					saturationText.setText(position + "%");
				} else if (bar == valueBar) {
					hsv[2] = ((float)position)/100;
					valueText.setText(position + "%");
				}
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
				// Color.rgb and Color.HSVToColor both give a fully opaque colour, so any stored
				// alpha is replaced once a bar moves.
				color = Color.rgb(rgb[0], rgb[1], rgb[2]);
			}
			previewText.setTextColor(color);
		}
	}

	/**
	 * Exactly one of the two radios ends up checked, matching useHsv.
	 */
	private void updateRadioButtons() {
		hsvRadio.setChecked(useHsv);
		rgbRadio.setChecked(!useHsv);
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

		// Runs on each pause so the chosen colour and mode persist whenever the screen is left;
		// commit writes before returning.
		SharedPreferences settings = ProfileManager.getSelectedPrefs(this);
		if (settings != null) {
			SharedPreferences.Editor ed = settings.edit();
			ed.putInt("PREF_HUD_COLOR", color);
			ed.putBoolean("PREF_HUD_COLOR_HSV", useHsv);
			ed.commit();
		}
	}

	@Override
	public void onClick(View view) {
		// Switching mode refreshes that mode's array from color and redraws the bars from it.
		if (view == hsvRadio) {
			// Skipping the conversion when already in HSV keeps the hue and saturation that color
			// alone can lose, such as any hue when value is 0.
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
		}
	}

}
