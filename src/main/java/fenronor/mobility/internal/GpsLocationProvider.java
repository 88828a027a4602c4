/*
 * Location source whose listeners come from a GpsSensorSource; availability, start and stop all
 * come from AbstractLocationProvider.
 */
package fenronor.mobility.internal;

import fenronor.pd.service.MobilityService;

import android.location.LocationManager;

public final class GpsLocationProvider extends AbstractLocationProvider {
	@Override
	public final String getName() {
		return $("").intern();
	}

	public GpsLocationProvider(
			MobilityService service,
			LocationManager locationManager, 
			GpsSensorSource gpsSource) {
		super(service, locationManager, gpsSource, $("").intern());
	}
	static private long _k = -2000891803758579511L;
	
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
