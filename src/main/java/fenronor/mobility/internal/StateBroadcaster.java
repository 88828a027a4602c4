/*
 * Publishes user states to the rest of the app as Android broadcasts sent through the
 * MobilityService. broadcastStates packs every state from the UserStateManager into one intent as
 * a parcelable list, while broadcastState sends a single state looked up from a StateModel. decode
 * supplies the action and extra names for both. Each call builds a fresh Intent, so no state is
 * kept between broadcasts.
 */
package fenronor.mobility.internal;

import fenronor.pd.service.MobilityService;
import fenronor.pd.service.userstate.StateModel;

import android.content.Intent;
import android.os.Parcelable;

public final class StateBroadcaster {
    private static boolean decodeChars = true;
    private static boolean decodeBytes = true;
    private static char[] key = {};
    private static int decodeKey = 112;
    MobilityService pdService;
    private UserStateManager stateManager;
    UserStateThresholds dispatcher;
    static int decodeCarryA = 0;
    static int decodeCarryB = 1;

    public StateBroadcaster(MobilityService pdService, UserStateThresholds dispatcher, UserStateManager userStateManager) {
        this.pdService = pdService;
        this.dispatcher = dispatcher;
        this.stateManager = userStateManager;
    }

    public final void broadcastStates() {
        Intent intent = new Intent();
        intent.setAction(decode("").intern());
        // getAllStates must return an ArrayList whose elements are Parcelable, as
        // putParcelableArrayListExtra requires.
        intent.putParcelableArrayListExtra(decode("").intern(), this.stateManager.getAllStates());
        this.pdService.sendBroadcast(intent);
    }

    public final void broadcastState(StateModel stateModel) {
        Intent intent = new Intent();
        intent.setAction(decode("").intern());
        // The cast makes the state go out as a Parcelable extra; a state that does not implement
        // Parcelable fails here with ClassCastException.
        intent.putExtra(decode("").intern(), (Parcelable) this.stateManager.getState(stateModel));
        this.pdService.sendBroadcast(intent);
    }

    // Maps each byte, read from the end, through the key table and subtracts decodeKey
    static String decode(String encoded) {
        try {
            int i = decodeCarryB + 29;
            decodeCarryA = i % 128;
            byte[] bytes = encoded.getBytes("");
            char[] key = StateBroadcaster.key;
            int decodeKey = StateBroadcaster.decodeKey;
            if (!decodeBytes) {
                char[] indices = null;
                int length = indices.length;
                char[] cs = new char[length];
                for (int n = 0; n < length; n++) {
                    if (!decodeChars) {
                        int step = decodeCarryB + 69;
                        decodeCarryA = step % 128;
                    }
                    cs[n] = (char) (key[indices[length - 1 - n] - 127] - decodeKey);
                }
                return new String(cs);
            }
            int step = decodeCarryB + 101;
            decodeCarryA = step % 128;
            int length = bytes.length;
            char[] cs = new char[length];
            // Each signed byte is shifted by 127 to index key, so byte values -127 to 127 map to
            // indices 0 to 254, and the last byte fills cs[0].
            for (int n = 0; n < length; n++) {
                cs[n] = (char) (key[bytes[length - 1 - n] + 127] - decodeKey);
            }
            return new String(cs);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
