/*
 * Location source whose listeners come from a NetworkSensorSource; availability, start and stop
 * all come from AbstractLocationProvider.
 */
package fenronor.mobility.internal;

import fenronor.pd.service.MobilityService;

import android.location.LocationManager;

public final class NetworkLocationProvider extends AbstractLocationProvider {
	@Override
	public final String getName() {
		return $("").intern();
	}

	public NetworkLocationProvider(
			MobilityService service,
			LocationManager locationManager, 
			NetworkSensorSource source) {
		super(service, locationManager, source, $("").intern());
	}
	static private long _k = -621573698938603180L;
	
	// Decodes an obfuscated string constant
	static private String $(String _s) {
		char[] _a = _s.toCharArray();
		_a = CipherUtils.descramble(_k, _a);
		
		// The first four chars of the unscrambled array act as a repeating key and are left out of
		// the result.
		for (int i = 4; i < _a.length; ++i) {
			_a[i] = (char)((long)_a[i] ^ _a[i % 4] ^ (i - 4) * _k);
		}
		
		return new String(_a, 4, _a.length - 4);
	}
}
