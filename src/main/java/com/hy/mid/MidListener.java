/*
 * Receives a MidResult; MidHttp invokes it on the main thread.
 */
package com.hy.mid;

public interface MidListener {
	void onCallback(MidResult res);
}
