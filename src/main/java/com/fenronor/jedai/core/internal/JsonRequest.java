package com.fenronor.jedai.core.internal;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A request whose body is a JSON text.
 */
public class JsonRequest extends HttpRequest {

    public String body;

    public JsonRequest(String url) {
        super(url);
    }

    @Override
    protected void writeBody(OutputStream out) throws IOException {
        if (body != null) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
    }
}
