/*
 * Holds an outcome code with optional data; the one-argument constructor leaves data null.
 */
package com.hy.mid;

public class MidResult {
	public int opt;
	public String data;

	public MidResult(int opt) {
		this(opt, null);
	}

	public MidResult(int opt, String data) {
		this.opt = opt;
		this.data = data;
	}

	@Override
	public String toString() {
		return "opt=" + opt + ", data=" + data;
	}
}
