package fenronor.mobility.internal;

import fenronor.pd.service.ServiceLoggingSettings;
import fenronor.pd.service.api.poi.POI;

public final class PoiTracker implements LocationPoiTracker.Listener {

    // Width of the letter grid and the grid itself used by decipher()
    private static char gridSize = '\u0004';
    private static char[] alphabet = {};
    private static int roundState = 0;
    private static int roundIndex = 1;

    public LocationPoiTracker registry;
    private DwellTimer poiTracker;
    private SystemTimeProvider clock;
    private AttributeStore store;

    public PoiTracker(SystemTimeProvider clock, LocationPoiTracker detector, AttributeStore store, DwellTimer tracker) {
        registry = detector;
        registry.listeners.add(this);
        this.clock = clock;
        this.store = store;
        poiTracker = tracker;
    }

    /**
     * @see fenronor.mobility.internal.LocationPoiTracker.Listener#onPoiScored(fenronor.pd.service.api.poi.POI,
     * float)
     */
    @Override
    public void onPoiScored(final POI poi, float score) {
        if (score >= 0.8f) {
            long entryTime = store.prefs.getLong(AttributeStore.decode(14, '\u0000', 367).intern(), 0);
            if (entryTime == 0) {
                int round = roundState + 41;
                roundIndex = round % 128;
                LogManager.getInstance().log(ServiceLoggingSettings.LogType.e, decipher((byte) 1, 34, "").intern(), poi, score, clock.getTimeMillis());
                store.setTimestamp(clock.getTimeMillis());
            }
        }
    }

    @Override
    public void onPoiChanged(final POI poi) {
        LogManager.getInstance().log(ServiceLoggingSettings.LogType.e, decipher((byte) 70, 35, "").intern(), poi, clock.getTimeMillis());
        long entryTime = store.prefs.getLong(AttributeStore.decode(14, '\u0000', 367).intern(), 0);
        if (entryTime != 0) {
            poiTracker.onPoiLeft(poi, clock.getTimeMillis() - store.prefs.getLong(AttributeStore.decode(14, '\u0000', 367).intern(), 0));
            store.setTimestamp(0);
        }
    }

    // Decodes an obfuscated string literal pair by pair using the letter grid
    private static String decipher(byte shift, int length, String encoded) {
        char[] source = encoded.toCharArray();
        char[] grid = alphabet;
        char size = gridSize;
        char[] result = new char[length];
        if (length % 2 != 0) {
            length--;
            result[length] = (char) (source[length] - shift);
        }
        if (length > 1) {
            for (int index = 0; index < length; index += 2) {
                char first = source[index];
                char second = source[index + 1];
                if (first == second) {
                    result[index] = (char) (first - shift);
                    result[index + 1] = (char) (second - shift);
                } else {
                    int firstRow = first / size;
                    int firstCol = first % size;
                    int secondRow = second / size;
                    int secondCol = second % size;
                    if (firstCol == secondCol) {
                        int round = roundIndex + 103;
                        roundState = round % 128;
                        int firstShifted = (firstRow + size - 1) % size;
                        int secondShifted = (secondRow + size - 1) % size;
                        result[index] = grid[firstShifted * size + firstCol];
                        result[index + 1] = grid[secondShifted * size + secondCol];
                    } else if (firstRow == secondRow) {
                        int round = roundState + 89;
                        roundIndex = round % 128;
                        int firstShifted = (firstCol + size - 1) % size;
                        int secondShifted = (secondCol + size - 1) % size;
                        result[index] = grid[firstShifted + firstRow * size];
                        result[index + 1] = grid[secondShifted + secondRow * size];
                    } else {
                        result[index] = grid[firstRow * size + secondCol];
                        result[index + 1] = grid[firstCol + secondRow * size];
                    }
                }
            }
        }
        return new String(result);
    }

    public interface DwellListener {
        void onPoiLeft(POI poi, long millis);
    }

}
