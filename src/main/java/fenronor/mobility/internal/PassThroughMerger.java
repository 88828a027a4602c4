package fenronor.mobility.internal;

import java.util.Collection;

/**
 * Returns the given member unchanged.
 */
public final class PassThroughMerger implements Merger {
    @Override
    public Matchable mergeIncluding(Collection<Matchable> sample, Matchable inclusion) {
        return inclusion;
    }

    @Override
    public Matchable mergeExcluding(Collection<Matchable> sample, Matchable exclusion) {
        return exclusion;
    }
}
