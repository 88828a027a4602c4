package com.fenronor.jedai.core.internal;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A request whose body is a file's content.
 */
public class FileRequest extends HttpRequest {

    public final String filePath;

    public FileRequest(String url, String filePath) {
        super(url);
        this.filePath = filePath;
    }

    @Override
    protected void writeBody(OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        try (InputStream in = new FileInputStream(filePath)) {
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        }
    }
}
