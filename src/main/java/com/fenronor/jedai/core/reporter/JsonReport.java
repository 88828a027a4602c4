/*
 * Report variant that sends a string body as a JsonRequest. createRequest targets the stored URL
 * and copies the report's headers onto the request. It then adds one fixed header whose name and
 * value are decoded at call time, and sets the body to whatever setData last stored, which is null
 * until setData is called.
 */
package com.fenronor.jedai.core.reporter;

import com.fenronor.jedai.core.internal.JsonRequest;
import com.fenronor.jedai.core.internal.HttpRequest;

import java.util.Map;

public class JsonReport extends Report {

    /**
     * Subtracted from every character in decode, after the per-call shift is added.
     */
    private static int sCharOffset = 178;

    private String mData;

    public JsonReport(String url, Map<String, String> headers) {
        super(url, headers);
    }

    public JsonReport(String url) {
        super(url);
    }

    /**
     * Decodes an obfuscated string by shifting, rotating and optionally reversing its characters.
     */
    private static String decode(String encoded, int rotation, boolean reverse, int length, int shift) {
        char[] source = encoded != null ? encoded.toCharArray() : null;
        char[] shifted = new char[length];
        for (int index = 0; index < length; index++) {
            // The net change per character is shift minus sCharOffset: a shift of 277 adds 99.
            shifted[index] = (char) (source[index] + shift);
            shifted[index] -= sCharOffset;
        }
        // Rotates left by rotation positions. With length 5 and rotation 2, the tail is 3 and
        // "abcde" becomes "cdeab".
        if (rotation > 0) {
            char[] copy = new char[length];
            System.arraycopy(shifted, 0, copy, 0, length);
            int tail = length - rotation;
            System.arraycopy(copy, 0, shifted, tail, rotation);
            System.arraycopy(copy, rotation, shifted, 0, tail);
        }
        char[] result;
        if (reverse) {
            result = new char[length];
            for (int index = 0; index < length; index++) {
                result[index] = shifted[length - index - 1];
            }
        } else {
            result = shifted;
        }
        return new String(result);
    }

    @Override
    public HttpRequest createRequest() {
        JsonRequest request = new JsonRequest(this.mUrl);
        updateHeaders(request);
        // This runs after updateHeaders, so it overwrites any caller-supplied header with the same
        // name.
        request.headers.put(decode("", 9, false, 12, 277).intern(), decode("", 5, false, 16, 281).intern());
        request.body = this.mData;
        return request;
    }

    public String getData() {
        return this.mData;
    }

    public void setData(String data) {
        this.mData = data;
    }
}
