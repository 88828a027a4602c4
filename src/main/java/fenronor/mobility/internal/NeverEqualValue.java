package fenronor.mobility.internal;

public final class NeverEqualValue implements SensorRequest {

	@Override
	public final boolean matches(SensorRequest request) {
		return false;
	}

}
