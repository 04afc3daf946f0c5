/*
 * Started service that collects crash reports sent to it as a broadcast inside the app. Each
 * broadcast carries Url, Log, GameID and Type. It is acted on only when GameID matches the
 * configured one and Url and Log are non-empty. Type "report" is posted at once on a new thread.
 * Any other type is kept in pendingReport, and a 10-second repeating timer is started for
 * PendingReportTask. onDestroy unregisters the receiver and clears the pending state.
 */
package com.garririx.sdk;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;

public class MQCrashService extends Service {

	private static String logTag = "MqLib";
	private CrashReceiver crashReceiver;
	private volatile Context crashContext;
	/**
	 * Stored as url + "|" + log; for example, url "u" and log "{}" give "u|{}". A newer broadcast
	 * overwrites it.
	 */
	volatile String pendingReport;
	/**
	 * Reset to 0 each time a new timer starts.
	 */
	int retryCount = 0;
	Timer timer = null;
	Handler handler = new CrashReportHandler(this);

	@Override
	public void onCreate() {
		
		Log.d(logTag, "MQCrashService.onCreate");

		crashReceiver = new CrashReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.garririx.sdk.MQCrashService.Crash");
		// The receiver flag parameter exists from API 33 on. RECEIVER_NOT_EXPORTED stops other
		// apps from delivering this action.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(crashReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			registerReceiver(crashReceiver, filter);
		}

		super.onCreate();
	}

	private void startTimer() {
		// Keeps a single timer; a new one can start only after clearPendingCrash has set it to
		// null.
		if (timer == null) {
			retryCount = 0;
			timer = new Timer();
			// First run at once, then every 10000 ms until the timer is cancelled.
			timer.schedule(new PendingReportTask(this), 0, (10 * 1000));
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		
		// Asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.d(logTag, "MQCrashService.onDestroy");
		if (crashReceiver != null) {
			unregisterReceiver(crashReceiver);
			crashReceiver = null;
		}
		clearPendingCrash();
		super.onDestroy();
	}

	/**
	 * Drops the pending report and stops the timer, so the next pending report starts a new one.
	 */
	public void clearPendingCrash() {
		pendingReport = null;
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	public void reportCrash(Context context, final String url, final String log) {
		// Runs the upload on its own thread, since the platform does not allow network access on
		// the main thread; the context argument is not used.
		new Thread(new Runnable() {
			@Override
			public void run() {
				send(url, log);
			}
		}).start();
	}

	/**
	 * POSTs the log, JSON text in UTF-8, to url and tells whether the server answered 2xx.
	 */
	static boolean send(String url, String log) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setConnectTimeout(10 * 1000);
			conn.setReadTimeout(10 * 1000);
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(log.getBytes("UTF-8"));
			out.close();
			int code = conn.getResponseCode();
			conn.disconnect();
			Log.d(logTag, "report " + url + ": " + code);
			// Integer division picks out the status class: 204 / 100 = 2 is success, while 302 /
			// 100 = 3 or 500 / 100 = 5 is failure.
			return code / 100 == 2;
		} catch (IOException e) {
			Log.e(logTag, "report " + url + ": " + e);
			return false;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	class CrashReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.garririx.sdk.MQCrashService.Crash")) {
				String url = intent.getStringExtra("Url");
				String log = intent.getStringExtra("Log");
				String gameID = intent.getStringExtra("GameID");
				String type = intent.getStringExtra("Type");
				String configGameID = MQUtils.getConfig(context, "GameID");
				// GameID is compared case-insensitively. A broadcast missing either id, the url or
				// the log is dropped without any effect.
				if (!TextUtils.isEmpty(gameID) && !TextUtils.isEmpty(configGameID) && gameID.equalsIgnoreCase(configGameID) && !TextUtils.isEmpty(url) && !TextUtils.isEmpty(log)) {
					if (type.equalsIgnoreCase("report")) {
						reportCrash(context, url, log);
					}
					else {
						crashContext = context;
						pendingReport = url + "|" + log;
						if (timer == null)
							startTimer();
					}
				}
			}
		}
	}
}
