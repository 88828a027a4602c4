/*
 * Holds the ContextWrapper given to the constructor in a package-visible field, alongside static
 * char constants and a static counter that starts at 1.
 */
package fenronor.mobility.internal;

import android.content.ContextWrapper;

public final class ContextHolder {
	/**
	 * The context being wrapped
	 */
	ContextWrapper context;

	static char xorKeyA = 169;
	static char xorKeyC = 447;
	static char xorKeyE = 42155;
	static char xorKeyD = 61330;

	static int counter = 1;

	/**
	 * Wrap contextWrapper
	 * @param contextWrapper
	 */
	public ContextHolder(
			final ContextWrapper contextWrapper
			) {
		this.context = contextWrapper;
	}
}
