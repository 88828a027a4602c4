/*
 * Base for outgoing reports. It holds a target URL and a header map, and subclasses turn them into
 * an HttpRequest in createRequest, calling updateHeaders to copy every header onto that request.
 */
package com.fenronor.jedai.core.reporter;

import androidx.annotation.NonNull;

import com.fenronor.jedai.core.internal.HttpRequest;

import java.util.HashMap;
import java.util.Map;

public abstract class Report {

    protected Map<String, String> mHeaders;
    public final String mUrl;

    public Report(@NonNull String url) {
        // The one-argument form supplies an empty mutable map.
        this(url, new HashMap<>());
    }

    public Report(@NonNull String url, Map<String, String> headers) {
        this.mUrl = url;
        this.mHeaders = headers;
    }

    protected void updateHeaders(HttpRequest request) {
        String key;
        // A null map, possible through the two-argument constructor, copies nothing.
        if (this.mHeaders != null) {
            for (String next : this.mHeaders.keySet()) {
                key = this.mHeaders.get(next);
                request.headers.put(next, key);
            }
        }
    }

    public abstract HttpRequest createRequest();
}
