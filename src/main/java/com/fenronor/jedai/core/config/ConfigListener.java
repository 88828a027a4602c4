/*
 * Callback interface that receives an updated JedAISDKConfig through onConfigUpdated.
 */
package com.fenronor.jedai.core.config;

public interface ConfigListener {

    public void onConfigUpdated(JedAISDKConfig jedAISDKConfig);
}
