/*
 * The entry point that returns the channel implementation through its IMidSdk surface.
 */
package com.hy.mid;

import android.app.Activity;

public class MidSdk {

	/**
	 * Creates the channel, which initialises the channel SDK at once.
	 */
	public static IMidSdk init(Activity activity, MidListener listener) {
		return new Channel(activity, listener);
	}
}
