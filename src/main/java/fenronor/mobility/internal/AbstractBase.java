/*
 * An abstract, package-private base class with nothing but an empty public constructor.
 */
package fenronor.mobility.internal;

abstract class AbstractBase {

	public AbstractBase() {
	}

}
