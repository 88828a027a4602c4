/*
 * Builds a signed GET request on a background thread and hands the response string, which may be
 * null, to the listener on the main thread. The base URL gets a timestamp, the version, the client
 * id and the token as query parameters. The encoded query is then signed with RsaSigner, and the
 * signature is appended as a last parameter. The constructor must set every field before the task
 * runs, because doInBackground reads them from fields. Log tags, parameter names and status labels
 * come from decode over a character table.
 */
package fenronor.mobility.internal;

import fenronor.pd.internal.HttpClient2;
import fenronor.pd.service.ServiceLoggingSettings;

import android.net.Uri;
import android.os.AsyncTask;

/**
 * Async task that sends a signed request to the backend and hands the response to a listener.
 */
public final class SignedUrlTask extends AsyncTask {

    /**
     * Character table that decode copies slices from; every log text and status label in this
     * class is taken from it.
     */
    private static char[] ENCODED_CHARS = {};

    /**
     * Built once in the constructor from the endpoint URL and version; doInBackground reads its
     * baseUrl and version.
     */
    private final RequestParams endpoint;
    /**
     * Receives the response through onResult in onPostExecute.
     */
    private final ConfigManager listener;
    private String clientId;
    private String token;

    @Override
    protected final Object doInBackground(Object[] params) {
        LogManager.getInstance().log(ServiceLoggingSettings.LogType.DEBUG,
                decode(true, null, new int[]{}).intern(),
                decode(true, "", new int[]{}).intern());

        RequestParams requestParams = this.endpoint;
        String clientId = this.clientId;
        String token = this.token;
        Uri baseUri = Uri.parse(requestParams.baseUrl);
        Uri.Builder builder = baseUri.buildUpon();

        // The order here fixes the query text that is signed below, so adding, removing or
        // reordering parameters changes the signature input.
        builder.appendQueryParameter(
                RequestParams.decode("").intern(),
                String.valueOf(System.currentTimeMillis()))
                .appendQueryParameter(
                        RequestParams.decode("").intern(),
                        requestParams.version)
                .appendQueryParameter(
                        RequestParams.decode("").intern(),
                        clientId)
                .appendQueryParameter(
                        RequestParams.decode("").intern(),
                        token);

        Uri partialUri = builder.build();
        String query = partialUri.getEncodedQuery();
        // Only the encoded query is signed, so the host and path are not part of the signed text,
        // and neither is the signature parameter, which is appended afterwards.
        String signature = RsaSigner.sign(query);

        Uri signedUri = partialUri.buildUpon().appendQueryParameter(
                RequestParams.decode("").intern(),
                signature).build();

        String urlStr = signedUri.toString();
        int timeout = 90000;
        // Blocks this worker thread until HttpClient2 returns; the timeout value is passed through
        // as given.
        String response = HttpClient2.httpGet(urlStr, timeout);

        String logTag = decode(true, null, new int[]{}).intern();
        String logMessage = decode(true, "", new int[]{}).intern();
        String status;
        // Picks one of three status labels for the log: null goes to case 88, an empty string to
        // case 27, anything else to the inner default; for example "" gives 63, then length 0
        // gives 27.
        switch (response != null ? 63 : 88) {
            case 88: {
                status = decode(false, "", new int[]{}).intern();
                break;
            }
            default: {
                switch (response.length() != 0 ? 81 : 27) {
                    case 27: {
                        status = decode(false, "", new int[]{}).intern();
                        break;
                    }
                    default: {
                        status = decode(false, "", new int[]{}).intern();
                        break;
                    }
                }
                break;
            }
        }
        LogManager.getInstance().log(ServiceLoggingSettings.LogType.DEBUG, logTag, logMessage, status);

        // Returned unchanged, null included, so the listener sees exactly what httpGet produced.
        return response;
    }

    @Override
    protected final void onPostExecute(Object result) {
        // The cast holds because doInBackground only returns the httpGet result, a String or null.
        String strResult = (String) result;
        super.onPostExecute(strResult);
        // Runs on the main thread after doInBackground, so listener code can touch UI state; a
        // failed request reaches it as null.
        this.listener.onResult(strResult);
    }

    public SignedUrlTask(String endpoint, String version, String clientId, String token, ConfigManager listener) {
        this.clientId = clientId;
        this.token = token;
        this.listener = listener;
        RequestParams params = new RequestParams(endpoint, version);
        this.endpoint = params;
    }

    // Decodes an obfuscated string: layout holds start, length, shift and rotation within ENCODED_CHARS
    private static String decode(boolean reverse, String mask, int[] layout) {
        try {
            byte[] maskBytes = mask != null ? mask.getBytes("") : null;
            int start = layout[0];
            int length = layout[1];
            int shift = layout[2];
            int rotation = layout[3];
            char[] source = new char[length];
            System.arraycopy(ENCODED_CHARS, start, source, 0, length);

            char[] decoded;
            // With a mask, each char becomes twice its source value minus the previous output
            // char, plus one where the mask byte is 1; for example source 5, previous 3 and mask 1
            // give 10 + 1 - 3 = 8.
            if (maskBytes != null) {
                decoded = new char[length];
                char previous = '\0';
                for (int index = 0; index < length; index++) {
                    if (maskBytes[index] == 1) {
                        decoded[index] = (char) ((source[index] << 1) + 1 - previous);
                    } else {
                        decoded[index] = (char) ((source[index] << 1) - previous);
                    }
                    previous = decoded[index];
                }
            } else {
                decoded = source;
            }

            // Rotates left by rotation: length 5, "abcde", rotation 2 gives "cdeab".
            if (rotation > 0) {
                char[] copy = new char[length];
                System.arraycopy(decoded, 0, copy, 0, length);
                System.arraycopy(copy, 0, decoded, length - rotation, rotation);
                System.arraycopy(copy, rotation, decoded, 0, length - rotation);
            }

            char[] ordered;
            // Reversal happens after rotation and before the shift, and this order is part of the
            // transform.
            if (reverse) {
                ordered = new char[length];
                for (int index = 0; index < length; index++) {
                    ordered[index] = decoded[length - index - 1];
                }
            } else {
                ordered = decoded;
            }

            // The shift is subtracted from every char as the last step.
            if (shift > 0) {
                for (int index = 0; index < length; index++) {
                    ordered[index] -= layout[2];
                }
            }
            return new String(ordered);
        } catch (Throwable thrown) {
            // Rethrows any failure as is, checked exceptions included, so callers need no catch.
            throw rethrowUnchecked(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Single-method callback that takes the response string.
     */
    public interface ResultCallback2 {
        void onResult(String result);
    }
}
