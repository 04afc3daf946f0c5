/*
 * Process-wide handler for uncaught exceptions, kept as a lazily created singleton. init saves the
 * application context, starts MQCrashService and installs itself as the default handler. On a
 * crash it logs the thread and stack trace, appends a timestamp and the trace to the MQ log file,
 * and kills its own process. Any previous default handler is neither stored nor called.
 */
package com.garririx.sdk;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

class MQCrash implements Thread.UncaughtExceptionHandler {

	private static MQCrash instance;//单例
	private static Context appContext;

	/**
	 * 获取实例，单例模式
	 */
	public static synchronized MQCrash getInstance() {
		if (instance == null) {
			instance = new MQCrash();
		}
		return instance;
	}

	/**
	 * 初始化
	 * 
	 * @param context
	 */
	public void init(Context context) {
		appContext = context;

		// Starts the crash service from the application, so it is running before any activity
		// exists. A process started in the background may not start a service; the crash handler
		// is installed all the same.
		try {
			appContext.startService(new Intent(appContext, MQCrashService.class));
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}

		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.d("MQLib", "--------------------");
		Log.d("MQLib", "name: " + thread.getName());
		Log.d("MQLib", "id: " + thread.getId());
		Log.d("MQLib", "exception: " + ex);
		// The trace is rendered to a string once so that both logcat and the log file get the same
		// text.
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		ex.printStackTrace(pw);
		pw.close();
		Log.d("MQLib", "exception: " + sw.toString());
		Log.d("MQLib", "--------------------");

		try {
			SimpleDateFormat time = new SimpleDateFormat("yyy-MM-dd HH:mm:ss");
			String crashTime = time.format(new Date());
			String logFile = MQUtils.getMQLogFile(appContext);
			RandomAccessFile writer = new RandomAccessFile(logFile, "rw");
			// Moving to the end appends to earlier crash records instead of overwriting them.
			writer.seek(writer.length());
			writer.writeBytes(crashTime);
			writer.writeBytes("\n--------------------\n");
			writer.writeBytes(sw.toString());
			writer.writeBytes("--------------------\n");
			writer.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// 退出程序
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
