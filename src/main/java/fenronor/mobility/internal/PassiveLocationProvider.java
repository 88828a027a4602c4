/*
 * Location source whose listeners come from a PassiveSensorSource; availability, start and stop
 * all come from AbstractLocationProvider.
 */
package fenronor.mobility.internal;

import fenronor.pd.service.MobilityService;

import android.location.LocationManager;

public final class PassiveLocationProvider extends AbstractLocationProvider {
	@Override
	public final String getName() {
		return $("").intern();
	}

	public PassiveLocationProvider(
			MobilityService service,
			LocationManager locationManager, 
			PassiveSensorSource passiveSensorSource) {
		super(service, locationManager, passiveSensorSource, $("").intern());
	}
	static private char _k1 = 16960;
	static private char _k2 = 60441;
	static private char _k3 = 7183;
	static private char _k4 = 55089;
	
	// Decodes an obfuscated string constant; the first decoded char holds the length
	static private String $(String _s) {
		char[] _a = _s.toCharArray();
		char[] _d = new char[_a.length];
		
		char[] _block = new char[2];
		
		// Steps through the input two chars at a time, so its length must be even.
		for (int i = 0; i < _a.length; i += 2) {
			_block[0] = _a[i];
			_block[1] = _a[i + 1];
			BlockDecryptor.decryptBlock(_block, _k2, _k4, _k3, _k1);
			_d[i] = _block[0];
			_d[i + 1] = _block[1];
		}
		
		// The first output char gives the result's length, which must not exceed the array length
		// minus one.
		int _length = _d[0];
		
		return new String(_d, 1, _length);
	}
}
