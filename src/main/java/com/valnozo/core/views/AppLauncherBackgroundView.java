/*
 * Fills its whole area with a vertical linear gradient running from the top to the measured
 * height. onMeasure caches the measured size, which onDraw uses both for the gradient length and
 * for the filled rectangle. onUpdatePreferences reads the base UI colour from the current
 * profile's preferences into clrUI. If no preferences are returned, the default stays in place.
 */
package com.valnozo.core.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.lib.UlysseConstants;

public class AppLauncherBackgroundView extends View {

	private Context mContext = null;

	private int measuredWidth = 0;
	private int measuredHeight = 0;

	private LinearGradient linearShader = null;
	private Paint shaderPaint = new Paint();
	int[] colors = null; 
	float[] positions = null;
	
	private int clrUI = UlysseConstants.DEF_UI_COLOR;

	public AppLauncherBackgroundView(Context context) {
		super(context);
		mContext = context;
	}	

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Cached because onDraw sizes both the gradient and the filled rectangle from these
		// values.
		measuredWidth  = getMeasuredWidth();
		measuredHeight = getMeasuredHeight();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The shader is built once from the first measured height after colors are set; their
		// contents come from outside this class. The shader paints the whole view.
		if (colors == null)
			return;
		if (linearShader == null) {
			// With CLAMP the end colours extend past the gradient's ends. A null positions array
			// spreads the colours evenly.
			linearShader = new LinearGradient(0, 0, 0, measuredHeight, colors, positions, Shader.TileMode.CLAMP);
			shaderPaint.setShader(linearShader);
		}
		canvas.drawRect(0, 0, measuredWidth, measuredHeight, shaderPaint);
	}

	public void onUpdatePreferences() {
		SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(mContext);
		// When no profile preferences exist, clrUI keeps its previous value.
		if (prefs != null) {
			clrUI = prefs.getInt("PREF_BASE_UI_COLOR", UlysseConstants.DEF_UI_COLOR);
		}	
	}
}
