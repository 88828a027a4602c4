/*
 * Callback that receives one string result; FetchTask passes it the fetched text.
 */
package fenronor.mobility.internal;

public interface ResultCallback2 {
    void onResult(String s);
}
