/*
 * Sends one GET request for a location off the main thread and hands the response string to a
 * callback on the main thread. The URL is the endpoint's primary address plus four query
 * parameters: the latitude, the longitude, the setting's interval and the endpoint's secondary
 * value. The callback also receives the original location and work item.
 */
package fenronor.mobility.internal;

import fenronor.pd.internal.HttpClient2;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;

final class FetchPoiTask extends AsyncTask {
    private Location location;
    private ServerEndpoint params;
    private WorkItem state;
    private FetchCallback callback;

    public FetchPoiTask(String url, Location location, WorkItem state, FetchCallback callback) {
        this.location = location;
        this.state = state;
        this.callback = callback;
        // The endpoint is fixed when the task is built, from the given URL and the work item's
        // setting label.
        params = new ServerEndpoint(url, state.setting.label);
    }

    @Override
    protected final Object doInBackground(Object[] arg) {
        ServerEndpoint params = this.params;
        double lat = location.getLatitude();
        double lng = location.getLongitude();
        // The setting's interval is the value sent as the third query parameter.
        double radius = state.setting.interval;
        Uri.Builder builder = Uri.parse(params.primary).buildUpon()
                .appendQueryParameter(ServerEndpoint.decodeString((byte) 60, 3, "").intern(), String.valueOf(lat))
                .appendQueryParameter(ServerEndpoint.decodeString((byte) 80, 4, "").intern(), String.valueOf(lng))
                .appendQueryParameter(ServerEndpoint.decodeString((byte) 96, 3, "").intern(), String.valueOf(radius))
                .appendQueryParameter(ServerEndpoint.decodeString((byte) 26, 3, "").intern(), params.secondary);
        String req  = builder.build().toString();
        return HttpClient2.httpGet(req, 90000);
    }

    @Override
    protected final void onPostExecute(Object arg) {
        // AsyncTask runs onPostExecute on the main thread, so the callback never runs on the
        // worker thread.
        String result = (String) arg;
        super.onPostExecute(result);
        callback.onResult(result, location, state);
    }

    public static interface FetchCallback {
        public abstract void onResult(String result, Location location, WorkItem state);
    }

}
