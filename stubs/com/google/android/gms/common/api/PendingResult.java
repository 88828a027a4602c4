/* Stand-in for Google Play services' PendingResult: hands its result to the callback at once. */
package com.google.android.gms.common.api;

public class PendingResult<R extends Result> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void setResultCallback(ResultCallback callback) {
        callback.onResult(result);
    }
}
