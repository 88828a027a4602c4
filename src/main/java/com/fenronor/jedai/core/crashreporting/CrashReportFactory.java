package com.fenronor.jedai.core.crashreporting;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON report of a caught error.
 */
public class CrashReportFactory {

    public enum Severity {
        ERROR
    }

    private final Throwable mError;
    private final Severity mSeverity;
    private final StackWriter mStackWriter = new StackWriter();

    public CrashReportFactory(Throwable error, Severity severity) {
        mError = error;
        mSeverity = severity;
    }

    public JSONObject create() throws JSONException {
        JSONObject report = new JSONObject();
        report.put("severity", mSeverity.name());
        report.put("type", mError.getClass().getName());
        report.put("message", String.valueOf(mError.getMessage()));
        report.put("timestamp", System.currentTimeMillis());
        report.put("stack", new CrashReportFactory$2(this));
        return report;
    }

    static StackWriter access$2200(CrashReportFactory factory) {
        return factory.mStackWriter;
    }

    static Throwable access$2100(CrashReportFactory factory) {
        return factory.mError;
    }

    static final class StackWriter {
        String build(Throwable error) {
            return Log.getStackTraceString(error);
        }
    }
}
