package fenronor.mobility.internal;

/**
 * The address and config version of a signed request. Its {@link #decode} is the hidden-string helper its callers
 * name: it returns what it is given, undecoded.
 */
final class RequestParams {

	final String baseUrl;

	final String version;

	RequestParams(String baseUrl, String version) {
		this.baseUrl = baseUrl;
		this.version = version;
	}

	static String decode(String encoded) {
		return encoded;
	}
}
