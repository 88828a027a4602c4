package com.fenronor.jedai.core.crashreporting;

import android.util.Log;

import org.json.JSONArray;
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
        report.put("stack", new StackArray(this));
        return report;
    }

    static StackWriter getStackWriter(CrashReportFactory factory) {
        return factory.mStackWriter;
    }

    static Throwable getError(CrashReportFactory factory) {
        return factory.mError;
    }

    static final class StackWriter {
        String build(Throwable error) {
            return Log.getStackTraceString(error);
        }
    }

    static final class StackArray extends JSONArray {

        private CrashReportFactory factory;

        StackArray(CrashReportFactory crashReportFactory) {
            this.factory = crashReportFactory;
            put(CrashReportFactory.getStackWriter(this.factory).build(CrashReportFactory.getError(this.factory)));
        }
    }
}
