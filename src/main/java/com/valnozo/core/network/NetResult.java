package com.valnozo.core.network;

public class NetResult {
	/** Return value signaling connection error */
	public static final int ERROR_CONNECTION_FAILED = 1000;
	/** Return value signaling OOM error */
	public static final int ERROR_OUT_OF_MEMORY = 1001;

	/**
	 * Either an HTTP status code or one of the ERROR_ constants above; both are stored as given.
	 */
	public final int httpRes;
	public final int opCode;

	public NetResult(int httpRes, int opCode) {
		this.httpRes = httpRes;
		this.opCode = opCode;
	}
};
