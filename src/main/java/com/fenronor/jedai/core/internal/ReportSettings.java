package com.fenronor.jedai.core.internal;

import com.fenronor.jedai.core.logger.JedAILogger;

/**
 * Settings the reports carry: the host's API key.
 */
public class ReportSettings {

    public static final JedAILogger logger = JedAILogger.getLogger(ReportSettings.class);

    public String apiKey;

    /**
     * Hidden-string decoder: nothing is decoded, it returns the text it is given.
     */
    public static String decode(String encoded, int rotation, String mask, char key, String shift) {
        return encoded;
    }
}
