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

import java.util.Timer;

/**
 * Receives crash broadcasts for this game and either reports them at once or keeps one pending
 * report for a retry timer.
 */
public class MQCrashService extends Service {

	private static String logTag = "MqLib";
	private CrashReceiver crashReceiver;
	private volatile Context crashContext;
	volatile String pendingReport;
	int retryCount = 0;
	Timer timer = null;
	Handler handler = new CrashReportHandler(this);

	@Override
	public void onCreate() {
		
		Log.d(logTag, "MQCrashService.onCreate");

		crashReceiver = new CrashReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.garririx.sdk.MQCrashService.Crash");
		// From API 33 a runtime receiver must state whether it is exported. NOT_EXPORTED accepts
		// only broadcasts from this app.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(crashReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			registerReceiver(crashReceiver, filter);
		}

		super.onCreate();
	}

	private void startTimer() {
		if (timer == null) {
			retryCount = 0;
			timer = new java.util.Timer();
			// The first run is immediate and then repeats every 10 s. retryCount is reset only
			// when a new timer is created.
			timer.schedule(new PendingReportTask(this), 0, (10 * 1000));
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		
		// START_STICKY makes the system recreate the service after it is killed.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.d(logTag, "MQCrashService.onDestroy");
		if (crashReceiver != null) {
			unregisterReceiver(crashReceiver);
			crashReceiver = null;
		}
		super.onDestroy();
	}

	public void clearPendingCrash() {
	}

	public void reportCrash(Context context, String url, String log) {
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
				String op = intent.getStringExtra("Type");
				String lGameID = MQUtils.getConfig(context, "GameID");
				// Acts only when the GameID matches the configured one, ignoring case, and both
				// the url and the log are non-empty.
				if (!TextUtils.isEmpty(gameID) && !TextUtils.isEmpty(lGameID) && gameID.equalsIgnoreCase(lGameID) && !TextUtils.isEmpty(url) && !TextUtils.isEmpty(log)) {
					// "report" sends at once. Any other type keeps a single pending report that
					// replaces the previous one and starts the timer if none is running.
					if (op.equalsIgnoreCase("report")) {
						reportCrash(context, url, log);
					}
					else {
						crashContext = context;
						// The url and log are stored together, joined by "|".
						pendingReport = url + "|" + log;
						if (timer == null)
							startTimer();
					}
				}
			}
		}
	}
}
