package fenronor.mobility.internal;

import java.util.Collection;

public final class MinValueSelector implements Merger {
	@Override
	public final SensorRequest mergeIncluding(Collection<SensorRequest> requests,
										SensorRequest consumerRequest) {
		long minDelay = Long.MAX_VALUE;

		for (SensorRequest _r : requests) {
			minDelay = Math.min(minDelay, ((LongValue)_r).value);
		}

		minDelay = Math.min(minDelay, ((LongValue)consumerRequest).value);

		return new LongValue(minDelay);
	}

	@Override
	public final SensorRequest mergeExcluding(Collection<SensorRequest> requests,
			SensorRequest consumerRequest) {

		long minDelay = Long.MAX_VALUE;

		for (SensorRequest _r: requests) {
			if (_r == consumerRequest)
				continue;

			minDelay = Math.min(minDelay, ((LongValue)_r).value);
		}

		return new LongValue(minDelay);
	}
}
