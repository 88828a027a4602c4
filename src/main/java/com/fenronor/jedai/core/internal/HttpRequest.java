package com.fenronor.jedai.core.internal;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * A POST of a report to the SDK's server.
 */
public abstract class HttpRequest {

    public final String url;
    public final Map<String, String> headers = new HashMap<>();

    protected HttpRequest(String url) {
        this.url = url;
    }

    protected abstract void writeBody(OutputStream out) throws IOException;

    /**
     * Sends the request and returns the server's response code.
     */
    public int send() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            try (OutputStream out = connection.getOutputStream()) {
                writeBody(out);
            }
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }
}
