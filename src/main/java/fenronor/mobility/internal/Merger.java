package fenronor.mobility.internal;

import java.util.Collection;

/**
 * Rules for merging samples together
 */
public interface Merger {
    /**
     * Samples a series of records collectively excluding some given member
     *
     * @param sample    the sample
     * @param exclusion the excluded member
     * @return the representative member
     */
    Matchable mergeExcluding(Collection<Matchable> sample, Matchable exclusion);

    /**
     * Samples a series of records collectively including some given member
     *
     * @param sample    the sample
     * @param inclusion the included member
     * @return the representative member
     */
    Matchable mergeIncluding(Collection<Matchable> sample, Matchable inclusion);
}
