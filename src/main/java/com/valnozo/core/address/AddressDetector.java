/*
 * Resolves a Location to an address on a background thread and hands the result to one registered
 * listener. lookupAddress claims the busy flag, asks the Geocoder for at most one address, and
 * posts the list, or null on any exception, tagged with the caller's what code. The handler then
 * passes it through notifyResult to the listener. A call made while a lookup is in flight is
 * dropped rather than queued, and its caller gets no callback.
 */
package com.valnozo.core.address;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class AddressDetector {

    static String noAddressText = "No address found";

    private Geocoder geocoder;
    private Context context;
    public Address address = null;
    private AddressListener listener;

    /**
     * Created without a Looper argument, so it is bound to the thread that constructs the
     * detector. That thread needs a Looper, and listener callbacks run on it rather than on the
     * lookup thread.
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            List<Address> result = (List<Address>)msg.obj;
            if (result != null && result.size() > 0) {
                Log.d("AddressDetector", "Address found");
            }
            notifyResult(msg.what, result);
        }
    };

    private AtomicBoolean busy = new AtomicBoolean(false);

    public AddressDetector(Context context) {
        this.context = context;
        geocoder = new Geocoder(context, Locale.getDefault());
    }

    public void lookupAddress(final Location location, final int what) {

        // getAndSet checks and claims the flag in one atomic step, so two overlapping calls can
        // never both start a thread.
        if (!busy.getAndSet(true)) {
            new Thread() {
                public void run() {
                    double lat = location.getLatitude();
                    double lon = location.getLongitude();
                    List<Address> addresses;
                    try {
                        Log.d("AddressDetector", "begin address lookup");
                        // A maxResults of 1 means the list holds at most one address and may be
                        // empty when nothing matches.
                        addresses = geocoder.getFromLocation(lat, lon, 1);
                        resultHandler.sendMessage(Message.obtain(resultHandler, what, addresses));
                    } catch (IOException e) {
                        Log.w("AddressDetector", "address lookup failed", e);
                        resultHandler.sendMessage(Message.obtain(resultHandler, what, null));
                    } catch (Exception e) {
                        Log.w("AddressDetector", "address lookup failed", e);
                        resultHandler.sendMessage(Message.obtain(resultHandler, what, null));
                    } finally {
                        // Cleared in finally so a failed lookup does not block later ones. On an
                        // exception a null result is sent to the listener.
                        busy.set(false);
                    }
                }
            }
            .start();
        }
    }

    public void setListener(AddressListener listener) {
        this.listener = listener;
    }

    public boolean notifyResult(int what, List<Address> addresses) {
        // With no listener set, nothing is called and true is returned.
        return listener != null ? listener.onAddressFound(this, what, addresses) : true;
    }

    public interface AddressListener {
        boolean onAddressFound(AddressDetector detector, int what, List<Address> addresses);
    }
}
