/*
 * A lazily created singleton for the login exchange with the mid server. getMidToken runs post on
 * a new thread; post form-encodes the map and POSTs it. The resulting MidResult reaches the
 * listener through a main-looper Handler. A 2xx answer's trimmed body becomes the token, stored in
 * MidUtils.accessToken before the listener runs.
 */
package com.hy.mid;

import android.os.Handler;
import android.os.Looper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class MidHttp {

	private static MidHttp instance = null;

	/**
	 * Synchronized so that two threads asking at once cannot create two instances.
	 */
	public static synchronized MidHttp getInstance() {
		if (instance == null) {
			instance = new MidHttp();
		}
		return instance;
	}

	/**
	 * Posts the login data to the mid server (Config.json "midUrl") off the main thread, and answers
	 * the listener on the main thread: opt 3 with the token, or opt 4 when no token came back.
	 */
	public void getMidToken(final Map<String, String> data, final MidListener listener) {
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final MidResult res = post(data);
				main.post(new Runnable() {
					@Override
					public void run() {
						listener.onCallback(res);
					}
				});
			}
		}).start();
	}

	private MidResult post(Map<String, String> data) {
		try {
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, String> entry : data.entrySet()) {
				// An ampersand goes only between pairs, in the map's iteration order: {a=1, b=x y}
				// gives a=1&b=x+y.
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			}
			// Channel's constructor has loaded the config before any login can start.
			URL url = new URL(Config.getInstance(null).getParameter().midUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			// Any status outside 200-299, a timeout or any other exception gives opt 4 with null
			// data.
			if (conn.getResponseCode() / 100 != 2) {
				MidLog.dumpR("mid server: " + conn.getResponseCode());
				return new MidResult(4);
			}
			String token = MidUtils.read(conn.getInputStream()).trim();
			MidUtils.accessToken = token;
			return new MidResult(3, token);
		} catch (Exception e) {
			MidLog.dumpR("mid server: " + e);
			return new MidResult(4);
		}
	}
}
