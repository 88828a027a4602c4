/*
 * Receives a menu command code together with an integer value.
 */
package com.valnozo.lib;

public interface ICommandSink {
	public void onMenuCommand(int cmd, int value);
}
