/*
 * Loads gameId, apiKey and midUrl from Config.json once with Gson and shares them through a lazy
 * singleton.
 */
package com.hy.mid;

import android.content.Context;

import com.google.gson.Gson;

public class Config {

	class Parameter {
		public int gameId;
		public String apiKey;
		public String midUrl;
	}

	private static Config config = null;

	/**
	 * The first caller's context builds the instance; contexts passed on later calls are ignored.
	 */
	public static Config getInstance(Context ctx) {
		if (config == null) {
			config = new Config(ctx);
		}
		return config;
	}

	private Parameter parameter = null;

	public Parameter getParameter() {
		return parameter;
	}

	private Config(Context ctx) {
		// With the "{}" text, every field keeps its default: gameId 0, apiKey and midUrl null.
		String json = MidUtils.getStringFromFileEx(ctx, null, "Config.json", "{}");
		Gson gson = new Gson();
		parameter = gson.fromJson(json, Parameter.class);
	}

}
