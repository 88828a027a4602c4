package com.valnozo.core.preferences;

import com.valnozo.core.R;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.valnozo.core.data.AlertSettings;

/**
 * Edits one speed limit of the selected profile, stored under the key prefix "limit_id". The edge
 * must differ from the edges of the other limits, passed in "limits_list". The sounds of the limit
 * are chosen in AlarmPreference.
 */
public class LimitEdit extends Activity implements View.OnClickListener {

	private static final String[] ALARMS = {"PREF_SOUND_SPEEDUP", "PREF_SOUND_EDGE", "PREF_SOUND_OVER", "PREF_SOUND_BELOW"};
	private static final int[] ALARM_BUTTONS = {R.id.btnSoundSpeedup, R.id.btnSoundEdge, R.id.btnSoundOver, R.id.btnSoundBelow};

	private String limitId = null;
	private int[] otherLimits = new int[0];
	private AlertSettings limit = new AlertSettings(0);

	private EditText edgeText;
	private EditText minText;
	private EditText maxText;
	private CheckBox voiceBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.limit_edit);

		Intent intent = getIntent();
		limitId = intent.getStringExtra("limit_id");
		int[] limits = intent.getIntArrayExtra("limits_list");
		if (limits != null)
			otherLimits = limits;

		SharedPreferences prefs = ProfileManager.getSelectedPrefs(this);
		if (prefs != null && limitId != null)
			limit.load(prefs, limitId);

		edgeText = (EditText) findViewById(R.id.editEdge);
		minText = (EditText) findViewById(R.id.editMin);
		maxText = (EditText) findViewById(R.id.editMax);
		voiceBox = (CheckBox) findViewById(R.id.checkVoice);
		edgeText.setText(String.valueOf(limit.edge));
		minText.setText(String.valueOf(limit.min));
		maxText.setText(String.valueOf(limit.max));
		voiceBox.setChecked(limit.voice);

		((Button) findViewById(R.id.btnSave)).setOnClickListener(this);
		for (int id : ALARM_BUTTONS)
			findViewById(id).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnSave) {
			if (save())
				finish();
			return;
		}
		for (int i = 0; i < ALARM_BUTTONS.length; i++) {
			if (v.getId() == ALARM_BUTTONS[i] && save()) {
				Intent intent = new Intent(this, AlarmPreference.class);
				intent.putExtra("limit_id", limitId);
				intent.putExtra("limit_alarm", ALARMS[i]);
				startActivity(intent);
			}
		}
	}

	/**
	 * Stores the limit when its edge is a number above zero that no other limit uses.
	 */
	private boolean save() {
		int edge, min, max;
		try {
			edge = Integer.parseInt(edgeText.getText().toString().trim());
			min = Integer.parseInt(minText.getText().toString().trim());
			max = Integer.parseInt(maxText.getText().toString().trim());
		} catch (NumberFormatException e) {
			edge = min = max = -1;
		}
		boolean used = false;
		for (int other : otherLimits)
			used |= (other == edge);
		if (edge <= 0 || used) {
			Toast.makeText(this, R.string.limit_edit_bad_edge, Toast.LENGTH_SHORT).show();
			return false;
		}
		SharedPreferences prefs = ProfileManager.getSelectedPrefs(this);
		if (prefs == null || limitId == null)
			return false;
		// the tones picked in AlarmPreference meanwhile are stored with the limit: keep them
		limit.load(prefs, limitId);
		limit.edge = edge;
		limit.min = min < edge ? min : edge - 3;
		limit.max = max > edge ? max : edge + 2;
		limit.voice = voiceBox.isChecked();
		SharedPreferences.Editor e = prefs.edit();
		limit.save(e, limitId);
		e.commit();
		return true;
	}
}
