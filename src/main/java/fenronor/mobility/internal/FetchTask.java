/*
 * Runs one HTTP GET off the main thread and hands the response text to a callback. The response
 * comes back on the main thread through AsyncTask.
 */
package fenronor.mobility.internal;

import fenronor.pd.internal.HttpClient2;
import android.os.AsyncTask;

public final class FetchTask extends AsyncTask {

    private ResultCallback2 listener;

    @Override
    protected final Object doInBackground(Object[] params) {
        // Callers must pass Strings to execute, because the array is cast to String[]; only the
        // first element is used, with the fixed value 60000.
        return HttpClient2.httpGet(((String[]) params)[0], 60000);
    }

    @Override
    protected final void onPostExecute(Object result) {
        listener.onResult((String) result);
    }

    public FetchTask(ResultCallback2 listener) {this.listener = listener;}
}
