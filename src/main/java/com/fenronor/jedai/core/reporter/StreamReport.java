/*
 * Report that uploads a file. createRequest builds a FileRequest from the URL and the stored file
 * path, then copies the headers onto it.
 */
package com.fenronor.jedai.core.reporter;

import com.fenronor.jedai.core.internal.FileRequest;
import com.fenronor.jedai.core.internal.HttpRequest;

public class StreamReport extends Report {

    private final String mFilePath;

    public StreamReport(String url, String filePath) {
        // The one-argument super constructor starts this report with an empty header map.
        super(url);
        this.mFilePath = filePath;
    }

    @Override
    public HttpRequest createRequest() {
        FileRequest request = new FileRequest(this.mUrl, this.mFilePath);
        updateHeaders(request);
        return request;
    }

    public String getFilePath() {
        return this.mFilePath;
    }
}
