package com.valnozo.core.data;

import android.content.Context;

/**
 * Settings for a single channel, applied through an Android context.
 */
public interface ChannelSettings {
	long getDuration();
	int getMode();
    int getIndex();
    
    void setRange(int v1, int v2, boolean m);
    void apply(final Context context);
    public int getValueFor(int mode);
}
