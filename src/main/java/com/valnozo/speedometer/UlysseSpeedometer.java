package com.valnozo.speedometer;

import com.valnozo.core.SpeedometerBaseActivity;

/**
 * The speedometer screen the launcher opens.
 */
public class UlysseSpeedometer extends SpeedometerBaseActivity {

	@Override
	protected Class<?> getServiceClass() {
		return UlysseSpeedometer.class;
	}

	@Override
	public void refreshContent() {
		if (mainView != null)
			mainView.refreshLayout();
	}
}
