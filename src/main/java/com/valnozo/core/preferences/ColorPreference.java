/*
 * Activity that edits one color preference with three seek bars, which act either as hue,
 * saturation and value or as red, green and blue. currentColor is the single result: slider moves
 * rebuild it from the active mode's array, and mode switches convert it into the other array.
 * onPause saves it, with the chosen mode, under keys passed in the intent. A preview shows the
 * color as it changes, and reset restores the default from the intent.
 */
package com.valnozo.core.preferences;

import com.valnozo.core.R;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;


public class ColorPreference extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
	
	String colorKey = "";
	String labelKey = "";
	String hsvModeKey = "";
	
	int currentColor, defaultColor;
	boolean hsvMode = true;
	/**
	 * Hue is 0..360 and saturation and value are 0..1, the form used by Color.colorToHSV.
	 */
	float[] hsvValues = new float[3];
	/**
	 * Channels are 0..255; while dragging, only the array for the current mode stays up to date.
	 */
	int[] rgbValues = new int[3];
	int maxValue;

	SeekBar hueBar;
	SeekBar saturationBar;
	SeekBar valueBar;

	RadioButton hsvRadio;
	RadioButton rgbRadio;

	TextView hueText;
	TextView saturationText;
	TextView valueText;

	TextView hueTitle;
	TextView saturationTitle;
	TextView valueTitle;

	View previewView;
	
	private Button resetButton = null;
	

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.ui_color_preferences);
        
        // color_key and hsv_mode_key name the stored values, and def_color is both the fallback
        // and the reset color.
        Bundle extras = getIntent().getExtras();
        
        colorKey = extras.getString("color_key");
        hsvModeKey = extras.getString("hsv_mode_key");
        defaultColor = extras.getInt("def_color");
        setTitle(extras.getString("title"));
        currentColor = defaultColor;
        hsvMode = true;
        // A selected profile's saved color and mode replace the defaults; both arrays are then
        // filled from the loaded color, so either mode can start.
        SharedPreferences prefs = ProfileManager.getSelectedPrefs(this);
        if (prefs != null) {
        	currentColor = prefs.getInt(colorKey, defaultColor);
        	hsvMode = prefs.getBoolean(hsvModeKey, true);
        }
        
        maxValue = 255;
        Color.colorToHSV(currentColor, hsvValues);
        rgbValues[0] = Color.red(currentColor);
        rgbValues[1] = Color.green(currentColor);
        rgbValues[2] = Color.blue(currentColor);
        
        hsvRadio = (RadioButton)findViewById(R.id.radioHSV);
        hsvRadio.setOnClickListener(this);
        rgbRadio = (RadioButton)findViewById(R.id.radioRGB);
        rgbRadio.setOnClickListener(this);
        updateModeRadios();
        
        hueBar = (SeekBar)findViewById(R.id.hue);
        hueBar.setOnSeekBarChangeListener(this);
        hueText = (TextView)findViewById(R.id.textHue);
        hueTitle = (TextView)findViewById(R.id.textHueTitle);
        
        saturationBar = (SeekBar)findViewById(R.id.saturation);
        saturationBar.setOnSeekBarChangeListener(this);
        saturationText = (TextView)findViewById(R.id.textSat);
        saturationTitle = (TextView)findViewById(R.id.textSatTitle);
        
        valueBar = (SeekBar)findViewById(R.id.value);
        valueBar.setOnSeekBarChangeListener(this);
        valueText = (TextView)findViewById(R.id.textVal);
        valueTitle = (TextView)findViewById(R.id.textValTitle);
        
        previewView = (View)findViewById(R.id.imageView1);
        updateLabels();
        
        previewView.setBackgroundColor(Color.HSVToColor(hsvValues));
        
        resetButton = (Button)findViewById(R.id.btnReset);
        resetButton.setOnClickListener(this);
	}

	/**
	 * HSV uses 0..360 for hue and 0..100 percent for the others, e.g. {200, 0.5, 0.8} shows 200,
	 * 50 and 80; the casts truncate, so 0.999 shows 99. RGB uses 0..255 per channel with titles R,
	 * G and B.
	 */
	private void updateLabels() {
		if (hsvMode) {
			hueBar.setMax(360);
			saturationBar.setMax(100);
			valueBar.setMax(100);

			hueBar.setProgress((int)hsvValues[0]);
			saturationBar.setProgress((int)(hsvValues[1]*100));
			valueBar.setProgress((int)(hsvValues[2]*100));

			hueText.setText((int)hsvValues[0] + "\u00b0");
			saturationText.setText((int)(hsvValues[1]*100) + "%");
			valueText.setText((int)(hsvValues[2]*100) + "%");
			
			hueTitle.setText(R.string.color_set_hue);
			saturationTitle.setText(R.string.color_set_saturation);
			valueTitle.setText(R.string.color_set_value);
		} else {
			hueBar.setMax(255);
			saturationBar.setMax(255);
			valueBar.setMax(255);

			hueBar.setProgress(rgbValues[0]);
			saturationBar.setProgress(rgbValues[1]);
			valueBar.setProgress(rgbValues[2]);

			hueText.setText(String.valueOf(rgbValues[0]));
			saturationText.setText(String.valueOf(rgbValues[1]));
			valueText.setText(String.valueOf(rgbValues[2]));

			hueTitle.setText("R");
			saturationTitle.setText("G");
			valueTitle.setText("B");	
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// setProgress calls from updateLabels arrive with fromUser false and are ignored, so
		// setting a bar in code does not rewrite the color with truncated values.
		if (fromUser) {
			if (hsvMode) {
				if (seekBar == hueBar) {
					hsvValues[0] = progress;
					hueText.setText(progress + "\u00b0");
				}
				else if (seekBar == saturationBar) {
					hsvValues[1] = progress/100f;
					saturationText.setText(progress + "%");
				}
				else if (seekBar == valueBar) {
					hsvValues[2] = progress/100f;
					valueText.setText(progress + "%");
				}
				// Only the array for the active mode is updated here; the other mode's values are
				// refreshed from currentColor when the mode is switched.
				currentColor = Color.HSVToColor(hsvValues);
			} else {
				if (seekBar == hueBar) {
					rgbValues[0] = progress;
					hueText.setText(String.valueOf(progress));
				}
				else if (seekBar == saturationBar) {
					rgbValues[1] = progress;
					saturationText.setText(String.valueOf(progress));
				}
				else if (seekBar == valueBar) {
					rgbValues[2] = progress;
					valueText.setText(String.valueOf(progress));
				}
				currentColor = Color.rgb(rgbValues[0], rgbValues[1], rgbValues[2]);
			}
			previewView.setBackgroundColor(currentColor);
			previewView.invalidate();
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
	
	@Override
	protected void onPause() {
		// Color and mode are saved every time the screen pauses, whether or not they changed.
		super.onPause();
		
		SharedPreferences prefs = ProfileManager.getSelectedPrefs(this);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(colorKey, currentColor);
			editor.putBoolean(hsvModeKey, hsvMode);
			editor.commit();
		}
	}

	
	@Override
	public void onClick(View view) {
		if (view == hsvRadio) {
			// HSV values are recomputed only when leaving RGB mode. Doing it while already in HSV
			// would replace exact slider values with a round trip through the color, e.g. a gray's
			// hue would become 0.
			if (!hsvMode) {
				Color.colorToHSV(currentColor, hsvValues);
			}
			hsvMode = true;
			updateLabels();
			updateModeRadios();
		} else 
			if (view == rgbRadio) {
				// RGB values are refreshed only when leaving HSV mode, since edits there updated
				// only hsvValues.
				if (hsvMode) {
					rgbValues[0] = Color.red(currentColor);
					rgbValues[1] = Color.green(currentColor);
					rgbValues[2] = Color.blue(currentColor);
				}
				hsvMode = false;
				updateLabels();
				updateModeRadios();
			} else 
				if (view == resetButton) {
					// Reset fills both arrays from defaultColor so either mode shows it;
					// currentColor is rebuilt from the RGB channels with full alpha.
					Color.colorToHSV(defaultColor, hsvValues);
					rgbValues[0] = Color.red(defaultColor);
					rgbValues[1] = Color.green(defaultColor);
					rgbValues[2] = Color.blue(defaultColor);
					currentColor = Color.rgb(rgbValues[0], rgbValues[1], rgbValues[2]);
					updateLabels();
					previewView.setBackgroundColor(Color.HSVToColor(hsvValues));
				}
	}
	
	private void updateModeRadios() {
		hsvRadio.setChecked(hsvMode);
		rgbRadio.setChecked(!hsvMode);		
	}
	
}
