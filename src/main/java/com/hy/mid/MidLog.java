/*
 * Logs under one tag, with dumpD at debug level and dumpR at info level.
 */
package com.hy.mid;

import android.util.Log;

public class MidLog {
	private static final String TAG = "MidSdk";

	public static void dumpD(String msg) {
		Log.d(TAG, msg);
	}

	public static void dumpR(String msg) {
		Log.i(TAG, msg);
	}
}
