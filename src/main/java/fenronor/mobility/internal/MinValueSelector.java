/*
 * Merges LongValue requests into their minimum; an empty set yields Long.MAX_VALUE. mergeIncluding
 * adds the consumer's own value, while mergeExcluding skips the entry that is the same object as
 * it. Any non-LongValue entry makes a cast throw ClassCastException.
 */
package fenronor.mobility.internal;

import java.util.Collection;

public final class MinValueSelector implements Merger {
	@Override
	public final Matchable mergeIncluding(Collection<Matchable> requests,
										Matchable consumerRequest) {
		long minDelay = Long.MAX_VALUE;

		for (Matchable _r : requests) {
			minDelay = Math.min(minDelay, ((LongValue)_r).value);
		}

		minDelay = Math.min(minDelay, ((LongValue)consumerRequest).value);

		return new LongValue(minDelay);
	}

	@Override
	public final Matchable mergeExcluding(Collection<Matchable> requests,
			Matchable consumerRequest) {

		long minDelay = Long.MAX_VALUE;

		for (Matchable _r: requests) {
			if (_r == consumerRequest)
				continue;

			minDelay = Math.min(minDelay, ((LongValue)_r).value);
		}

		return new LongValue(minDelay);
	}
}
