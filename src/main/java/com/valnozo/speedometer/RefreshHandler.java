/*
 * Handler subclass holding a message code and a 30-second refresh interval.
 */
package com.valnozo.speedometer;

import android.os.Handler;

public class RefreshHandler extends Handler {
    private static final int MSG_REFRESH_BANNER = 4;
    private static final long TIME_TO_REFRESH_IN_MILLIS = 30000;

}
