/*
 * Static methods that return an IBTDevice reference, one from an address string and one without
 * arguments.
 */
package com.valnozo.toolcore.external;

public class BTDeviceFactory {
	public static IBTDevice create (String address) {
		return null;
	}
	
	public static IBTDevice select () {
		return null;
	}
}
