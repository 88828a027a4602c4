package com.valnozo.core.overlay2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.WindowManager;
import android.widget.SeekBar;

/**
 * Dialog with one slider that edits a value between the default (minimum) and max, in steps.
 * The listener hears each new value as the slider moves.
 */
public class ParamDialog implements SeekBar.OnSeekBarChangeListener {

	public interface OnParamChangedListener {
		void onValueChanged(int value);
	}

	private final Context context;
	private int titleResId = 0;
	private int value = 0;
	private int defaultValue = 0;
	private int step = 0;
	private int max = 100;
	private OnParamChangedListener listener = null;

	public ParamDialog(Context context) {
		this.context = context;
	}

	public ParamDialog setTitleResId(int resId) { titleResId = resId; return this; }
	public ParamDialog setValue(int v) { value = v; return this; }
	public ParamDialog setDefaultValue(int v) { defaultValue = v; return this; }
	public ParamDialog setStep(int s) { step = s; return this; }
	public ParamDialog setMax(int m) { max = m; return this; }
	public ParamDialog setListener(OnParamChangedListener l) { listener = l; return this; }

	/**
	 * Shown over other apps, as the overlay panel that opens it is a system window.
	 */
	public void show() {
		SeekBar bar = new SeekBar(context);
		bar.setMax(Math.max(max - defaultValue, 0));
		bar.setProgress(Math.max(value - defaultValue, 0));
		bar.setOnSeekBarChangeListener(this);

		AlertDialog.Builder builder = new AlertDialog.Builder(context).setView(bar)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		if (titleResId != 0)
			builder.setTitle(titleResId);
		AlertDialog dialog = builder.create();
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog.show();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		int v = defaultValue + progress;
		if (step > 0)
			v = defaultValue + (progress / step) * step;
		if (v != value) {
			value = v;
			if (listener != null)
				listener.onValueChanged(value);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
