package com.fenronor.jedai.core.crashreporting;

import org.json.JSONArray;

final class CrashReportFactory$2 extends JSONArray {

    private CrashReportFactory factory;

    CrashReportFactory$2(CrashReportFactory crashReportFactory) {
        this.factory = crashReportFactory;
        put(CrashReportFactory.access$2200(this.factory).build(CrashReportFactory.access$2100(this.factory)));
    }
}
