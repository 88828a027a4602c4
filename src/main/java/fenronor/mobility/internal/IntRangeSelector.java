/*
 * Merges IntPair requests by keeping the pair with the largest start, and takes that pair's end
 * along with it, so ends are never compared. mergeIncluding also weighs the consumer's own
 * request; mergeExcluding skips the entry that is the same object as it. When no start is above
 * zero, the result is (0, 0).
 */
package fenronor.mobility.internal;

import java.util.Collection;

public final class IntRangeSelector implements Merger {
	@Override
	public final Matchable mergeIncluding(Collection<Matchable> requests,
										Matchable consumerRequest) {
		int startTime = 0, endTime = 0;

		for (Matchable _r : requests) {
			if (_r instanceof IntPair == false) {
				throw new IllegalStateException($("").intern());
			}
			// The strict greater-than keeps the first pair seen when starts tie: (3,9) then (3,4)
			// yields (3,9). A start of zero or below never wins.
			if (((IntPair)_r).start > startTime) {
				startTime = ((IntPair)_r).start;
				endTime = ((IntPair)_r).end;
			}
		}

		if (((IntPair)consumerRequest).start > startTime) {
			startTime = ((IntPair)consumerRequest).start;
			endTime = ((IntPair)consumerRequest).end;
		}

		return new IntPair(startTime, endTime);
	}

	@Override
	public final Matchable mergeExcluding(Collection<Matchable> requests,
			Matchable consumerRequest) {

		int startTime = 0, endTime = 0;

		for (Matchable _r : requests) {
			if (!(_r instanceof IntPair)) {
				throw new IllegalStateException($("").intern());
			}

			if (_r == consumerRequest)
				continue;

			if (((IntPair)_r).start > startTime) {
				startTime = ((IntPair)_r).start;
				endTime = ((IntPair)_r).end;
			}
		}

		return new IntPair(startTime, endTime);
	}
	static private long _k = 6409736565224556640L;
	
	// Decodes an obfuscated string constant; the first char is the key
	static private String $(String _s) {
		char[] _a = _s.toCharArray();
		
		char _k1 = _a[0];
		char[] _d1 = new char[_a.length - 1];
		
		for (int i = 1; i < _a.length; ++i) {
			_d1[i - 1] = (char)((long)_a[i] ^ i * _k1 ^ _k);
		}
		
		return new String(_d1);
	}
}
