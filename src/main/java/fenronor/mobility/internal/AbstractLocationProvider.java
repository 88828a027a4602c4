/*
 * Wraps one Android location provider as a sensor source. isAvailable requires a permission, the
 * provider's presence and its enabled state. start runs the base class's start first and
 * subscribes only if that succeeds: a RangeSample's timestamp and accuracy fields become the
 * minimum time and minimum distance for requestLocationUpdates, with the listener taken from the
 * shared CacheStore. stop removes that same listener. Subclasses supply the provider name and the
 * listener store through the constructor.
 */
package fenronor.mobility.internal;

import fenronor.pd.service.MobilityService;
import fenronor.pd.service.ServiceLoggingSettings;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;

import java.util.List;

public abstract class AbstractLocationProvider extends AbstractSensorSource {

	private Context context;
	private LocationManager locationManager;
	private CacheStore<LocationListener> listeners;
	private String providerName;

	public AbstractLocationProvider(
			MobilityService service, 
			LocationManager lm, 
			CacheStore listeners, 
			String providerName) {
		this.context = service;
		this.locationManager = lm;
		this.listeners = listeners;
		this.providerName = providerName;
	}

	/**
	 * True only when the name appears in getAllProviders and getProvider returns a provider with
	 * that same name; a null provider list counts as absent.
	 */
	private boolean hasProvider(String _name) {
		List<String> _providers =
				locationManager.getAllProviders();

		if (_providers == null)
			return false;

		for (String _providerName : _providers) {

			if (_providerName.equals(_name)) {
				LocationProvider _provider =
						locationManager.getProvider(_providerName);

				if (_provider != null && _provider.getName().equals(_name))
					return true;
			}
		}

		return false;
	}

	@Override
	public final boolean isAvailable() {
		if (!PlatformUtils.hasPermission(context,
				$("").intern()))
			return false;

		if (!hasProvider($("").intern()))
			return false;

		if (locationManager.isProviderEnabled(providerName) == false)
			return false;

		return true;
	}

	@Override
	public final boolean start(Matchable _request) {
		if (!super.start(_request))
			return false;

		// The cast throws ClassCastException for any other Matchable, so callers must pass a
		// RangeSample here.
		RangeSample _timeDistanceRequest = (RangeSample) _request;

		locationManager.requestLocationUpdates(
				providerName,
				_timeDistanceRequest.timestamp,
				_timeDistanceRequest.accuracy,
				listeners.get());

		LogManager.getInstance().log(
				ServiceLoggingSettings.LogType.LOCATION, 
				providerName, 
				$("").intern());
		return true;
	}

	@Override
	public final boolean stop() {
		// The base class's result is returned, but the listener is removed and the stop is logged
		// whatever that result is.
		boolean available = super.stop();

		locationManager.removeUpdates(listeners.get());

		LogManager.getInstance().log(
				ServiceLoggingSettings.LogType.LOCATION, 
				providerName, 
				$("").intern());

		return available;
	}
	static private char _k1 = 15954;
	static private char _k2 = 52948;
	static private char _k3 = 58443;
	static private char _k4 = 21377;
	
	// Decodes an obfuscated string constant; the first decoded char holds the length
	static private String $(String _s) {
		char[] _a = _s.toCharArray();
		char[] _d = new char[_a.length];
		
		char[] _block = new char[2];
		
		for (int i = 0; i < _a.length; i += 2) {
			_block[0] = _a[i];
			_block[1] = _a[i + 1];
			BlockDecryptor.decryptBlock(_block, _k2, _k4, _k3, _k1);
			_d[i] = _block[0];
			_d[i + 1] = _block[1];
		}
		
		int _length = _d[0];
		
		return new String(_d, 1, _length);
	}
}
