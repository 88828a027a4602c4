/*
 * Request value whose matches returns false for every argument, null included.
 */
package fenronor.mobility.internal;

public final class NeverEqualValue implements Matchable {

	@Override
	public final boolean matches(Matchable request) {
		return false;
	}

}
