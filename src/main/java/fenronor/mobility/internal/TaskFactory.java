package fenronor.mobility.internal;

import fenronor.pd.service.MobilityService;
import fenronor.pd.service.poi.WorkMode;

/**
 * Builds a mode's WorkItem: a PoiStore named after the mode, a Source chosen by mode, and a
 * RefreshState whose distance is that source's interval.
 */
public final class TaskFactory {
    public static WorkItem create(MobilityService service, WorkMode mode) {
        PoiStore store = new PoiStore(service, mode.name());
        
        Source src = null;
        switch (mode) {
        case DEFAULT:
            src = new DefaultSettings();
            break;
        case CONFIGURED:
            src = new ConfigKeys();
            break;
        default:
            // Only DEFAULT and CONFIGURED have sources. Any other WorkMode constant fails here
            // with the mode appended to the message.
            throw new IllegalStateException(decode("").intern() + mode);
        }
        
        RefreshState st = new RefreshState(store, src.interval);
        return new WorkItem(st, store, src, mode);
    }

    private static long key = 7335198422018814678L;
    private static int finish = 0;
    private static int start = 1;

    /**
     * Treats the first character as key k. Each later character at position i becomes that
     * character XOR i*k XOR key, so the output is one character shorter than the input.
     */
    private static String decode(String s) {
        int step = finish + 115;
        start = step % 128;
        char[] vals = s.toCharArray();
        char k = vals[0];
        char[] dec = new char[vals.length - 1];
        for (int i2 = 1; i2 < vals.length; i2++) {
            int loopStep = start + 123;
            finish = loopStep % 128;
            dec[i2 - 1] = (char) (vals[i2] ^ i2 * k ^ key);
        }
        return new String(dec);
    }
}
