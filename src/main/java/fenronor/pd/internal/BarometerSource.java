/*
 * A barometer sensor source that takes all of its sensor handling from BarometerSensorSource and
 * only supplies a name, which it builds on each call by XOR-decoding a char array.
 */
package fenronor.pd.internal;

import fenronor.mobility.internal.*;
import android.hardware.SensorManager;

public final class BarometerSource extends BarometerSensorSource {

    private static long xorKey = -6846244963470729282L;
    private static int cycleState = 0;
    private static int cycleSeed = 1;

    public BarometerSource(SensorManager sensorManager, AltitudeSource altitudeSource) {
        super(sensorManager, altitudeSource);
    }

    @Override
    public final String getName() {
        int step = cycleSeed + 65;
        cycleState = step % 128;
        char[] keySeed = "".toCharArray();
        char[] data = "".toCharArray();
        step = cycleState + 49;
        cycleSeed = step % 128;
        char[] block = "".toCharArray().clone();
        char[] blockKey = keySeed.clone();
        block[0] = block[0];
        // char arithmetic wraps modulo 65536, so this adds to the key entry without overflowing.
        blockKey[2] += 60701;
        // Each character is XORed with a block that is remixed for every position
        char[] decoded = new char[data.length];
        for (int i = 0; i < data.length; i++) {
            step = cycleState + 55;
            cycleSeed = step % 128;
            CharBlockMixer.mixBlock(block, blockKey, i);
            // (i + 3) % 4 picks block entries 3, 0, 1, 2 in turn, so block needs at least four
            // entries.
            decoded[i] = (char) (data[i] ^ block[(i + 3) % 4] ^ xorKey);
        }
        return new String(decoded).intern();
    }

}
