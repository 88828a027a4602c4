/*
 * Holds the smoothing state clusterCallback works on: the currently held POI and weight, plus a
 * time-ordered list of scored samples. Each Sample ties a POI to its score time and weight, and
 * its toString feeds logging. bestPoi reduces the grouped sample weights to one winner,
 * discounting POIs seen only once or twice and falling back to EmptyPoi when no real POI scores
 * above zero.
 */
package fenronor.mobility.internal;

import fenronor.pd.service.api.poi.EmptyPoi;
import fenronor.pd.service.api.poi.POI;

import android.util.Pair;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public final class PoiSmoother {
    private static long key = 2470501042625623592L;
    POI poi;
    /**
     * This is decayed by 0.9 on every result outside this class and compared against each new best
     * score.
     */
    float weight;
    /**
     * Sample objects in time order; they are appended at the tail and expired from the head.
     */
    LinkedList samples;

    /**
     * A null POI is replaced by EmptyPoi with weight 1, so poi is never null afterwards.
     */
    public PoiSmoother(POI poi, float weight) {
        samples = new LinkedList();
        if (poi == null) {
            poi = new EmptyPoi();
            weight = 1.F;
        }
        this.poi = poi;
        this.weight = weight;

    }

    /**
     * After CharShuffler reorders the characters, each one from index 4 on is XORed with one of
     * the first four characters and with (i - 4) * key. The four leading characters are then
     * dropped.
     */
    static String decodeString(String input) {
        char[] enc = input.toCharArray();
        enc = CharShuffler.shuffleByMask(key, enc);

        for (int i = 4; i < enc.length; i++) {
            enc[i] = (char) (enc[i] ^ enc[i % 4] ^ ((i - 4) * key));
        }
        return new String(enc, 4, enc.length - 4);
    }

    static final class Sample {
        private static int[] keyWords = new int[]{
        };
        POI poi;
        long time;
        float weight;

        public Sample(POI poi, long time, float weight) {
            this.poi = poi;
            this.time = time;
            this.weight = weight;
        }

        /**
         * The loop runs once. It packs the two ints into four 16-bit chars, runs
         * BlockEncryptor.encryptBlock with a copy of keyWords, and returns only the first
         * resulting character.
         */
        private static String decodeWord(int[] input) {
            char[] enc = new char[4];
            char[] result = new char[4];
            int[] keys = keyWords.clone();
            for (int i = 0; i < 2; i += 2) {
                // combine 2 ints (64 bits) into 4 chars blocks
                enc[0] = (char) (input[0] >>> 16);
                enc[1] = (char) (input[0]);
                enc[2] = (char) (input[1] >>> 16);
                enc[3] = (char) (input[1]);
                BlockEncryptor.encryptBlock(enc, keys);
                result[i] = enc[0];
                result[i + 1] = enc[1];
                result[i + 2] = enc[2];
                result[i + 3] = enc[3];
            }
            return new String(result, 0, 1);
        }

        @Override
        public final String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(poi.getId()).append(decodeWord(new int[]{
                    -325353197, 1294863689
            }).intern()).append(weight);
            return sb.toString();
        }
    }

    // Picks the non-empty POI with the best averaged weight; ties go to the lower id
    static Pair bestPoi(HashMap map) {
        float topScore = 0.f;
        float emptyScore = 0.f;
        POI idOfTop = null;
        for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
            java.util.Map.Entry item = (java.util.Map.Entry)i.next();
            float sum = 0.f;
            Iterator j = ((List)item.getValue()).iterator();
            do {
                if (!j.hasNext())
                    break;
                Float weight = (Float)j.next();
                sum += weight.floatValue();
            } while (true);
            // Averages the weights, then discounts by sample count: 0.8 for one, 0.9 for two and
            // 1.0 for three or more. A lone weight of 1.0 scores 0.8, while 0.7, 0.8 and 0.9 score
            // 0.8.
            float val = sum / (float)((List)item.getValue()).size();
            float f;
            switch (((List)item.getValue()).size()) {
                case 1:
                    f = 0.8F;
                    break;
                case 2:
                    f = 0.9F;
                    break;
                default:
                    f = 1.0F;
                    break;
            }
            val *= f;
            // Ties between real POIs go to the lower id, which makes the result independent of
            // HashMap iteration order.
            if (val == topScore && !((POI)item.getKey()).isEmptyPoi() && idOfTop.getId() > ((POI)item.getKey()).getId()){
                topScore = val;
                idOfTop = (POI)item.getKey();
            } else if (val > topScore && !((POI)item.getKey()).isEmptyPoi()) {
                topScore = val;
                idOfTop = (POI)item.getKey();
            } else if (((POI)item.getKey()).isEmptyPoi())
                emptyScore = val;
        }

        // With no winning real POI, EmptyPoi is returned with its own score, or 1 when that score
        // is not positive. A single EmptyPoi sample of weight 1 gives EmptyPoi with 0.8.
        if (idOfTop == null) {
            idOfTop = new EmptyPoi();
            topScore = !(emptyScore > 0.F) ? 1.F : emptyScore;
        }
        return new Pair(idOfTop, Float.valueOf(topScore));
    }
}
