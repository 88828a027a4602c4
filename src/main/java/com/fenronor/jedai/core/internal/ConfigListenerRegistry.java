package com.fenronor.jedai.core.internal;

import com.fenronor.jedai.core.config.ConfigListener;
import com.fenronor.jedai.core.config.JedAISDKConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Listeners told when the SDK config changes. Used on the worker thread only.
 */
public class ConfigListenerRegistry {

    public final List<ConfigListener> listeners = new ArrayList<>();

    public void notifyUpdated(JedAISDKConfig config) {
        for (ConfigListener listener : listeners) {
            listener.onConfigUpdated(config);
        }
    }
}
