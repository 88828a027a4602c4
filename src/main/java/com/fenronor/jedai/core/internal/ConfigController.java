package com.fenronor.jedai.core.internal;

import com.fenronor.jedai.core.config.JedAISDKConfig;

/**
 * Holds the SDK config and the host's token, and tells the listeners when the config is updated.
 */
public class ConfigController {

    private final ConfigListenerRegistry listenerRegistry;
    private JedAISDKConfig config = new JedAISDKConfig();
    public String token;

    public ConfigController(ConfigListenerRegistry listenerRegistry) {
        this.listenerRegistry = listenerRegistry;
    }

    public void applyToken(String token) {
        this.token = token;
    }

    public JedAISDKConfig getConfig() {
        return config;
    }

    public void update(JedAISDKConfig config) {
        this.config = config;
        listenerRegistry.notifyUpdated(config);
    }
}
