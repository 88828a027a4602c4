package com.fenronor.jedai.core.internal;

import com.fenronor.jedai.core.crashreporting.CrashReportFactory;
import com.fenronor.jedai.core.logger.JedAILogger;

import org.json.JSONException;

/**
 * Logs the errors the SDK catches, as crash reports.
 */
public class CrashReporter {

    private static final JedAILogger logger = JedAILogger.getLogger(CrashReporter.class);

    public void report(Throwable error, CrashReportFactory.Severity severity) {
        try {
            logger.error(error, "crash report {0}", new CrashReportFactory(error, severity).create());
        } catch (JSONException e) {
            logger.error(error, "crash report ({0})", severity);
        }
    }
}
