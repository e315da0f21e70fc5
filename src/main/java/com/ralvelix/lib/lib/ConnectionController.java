/*
 * Receives connection status codes 1 to 3 through onConnectionNotify.
 */
package com.ralvelix.lib.lib;

abstract public class ConnectionController {
	public static final int CONNECTION_SUCCESS = 1;

	public static final int CONNECTION_FAILD = 2;

	public static final int SESSION_START_FAILD = 3;

	public abstract void onConnectionNotify(int what);

}
