package com.fenronor.jedai.core.internal;

import com.fenronor.jedai.core.config.JedAISDKConfig;

/**
 * Holds the SDK config (the defaults until it is updated) and the host's token, and tells the listeners when the config is updated.
 */
public class ConfigController {

    private final ConfigListenerRegistry listenerRegistry;
    private JedAISDKConfig config;
    public String token;

    public ConfigController(ConfigListenerRegistry listenerRegistry) {
        this.listenerRegistry = listenerRegistry;
    }

    public void applyToken(String token) {
        this.token = token;
    }

    public JedAISDKConfig getConfig() {
        if (config == null) {
            config = new JedAISDKConfig();
        }
        return config;
    }

    public void update(JedAISDKConfig config) {
        this.config = config;
        listenerRegistry.notifyUpdated(config);
    }
}
