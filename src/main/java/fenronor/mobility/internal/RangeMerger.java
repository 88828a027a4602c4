package fenronor.mobility.internal;

import java.util.Collection;

/**
 * Merges range samples by keeping the smallest timestamp and the smallest accuracy.
 */
public final class RangeMerger implements Merger {
    @Override
    public Matchable mergeIncluding(Collection<Matchable> sample, Matchable inclusion) {
        long start = Long.MAX_VALUE;
        float accuracy = Float.MAX_VALUE;
        for (Matchable s : sample) {
            long ts = ((RangeSample) s).timestamp;
            float acc = ((RangeSample) s).accuracy;
            if (start > ts) {
                start = ts;
            }
            if (accuracy > acc) {
                accuracy = acc;
            }
        }
        if (accuracy > ((RangeSample) inclusion).accuracy) {
            accuracy = ((RangeSample) inclusion).accuracy;
        }
        if (start > ((RangeSample) inclusion).timestamp) {
            start = ((RangeSample) inclusion).timestamp;
        }
        return new RangeSample(start, accuracy);
    }

    @Override
    public Matchable mergeExcluding(Collection<Matchable> sample, Matchable exclusion) {
        long start = Long.MAX_VALUE;
        float accuracy = Float.MAX_VALUE;
        for (Matchable s : sample) {
            if (s == exclusion) {
                continue;
            }
            long ts = ((RangeSample) s).timestamp;
            float acc = ((RangeSample) s).accuracy;
            if (start > ts) {
                start = ts;
            }
            if (accuracy > acc) {
                accuracy = acc;
            }
        }
        return new RangeSample(start, accuracy);
    }
}
