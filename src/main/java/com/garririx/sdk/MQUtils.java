/*
 * Gathers the SDK's helper routines around one MQActivity taken from IBase at construction: device
 * identity, memory and network probes, file and config reading, dialogs, loading overlays,
 * crash-file discovery and callbacks into MQHandler. Config lookups go through getConfig, which
 * tries a downloaded android.cfg JSON under getWritablePath, then manifest meta-data, then a
 * default. Text files are read in two passes: getTxtHead sniffs a byte-order mark on one stream,
 * then readFile decodes a fresh stream with that charset. Crash and step reports are built as JSON
 * and handed to postData, which only broadcasts them inside this package. Instance methods use the
 * activity captured in the constructor, so IBase must already hold it before an MQUtils is
 * created.
 */
package com.garririx.sdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;

import com.tencent.bugly.crashreport.BuglyLog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

public class MQUtils {

	public static final String TAG="MQLib";
	/**
	 * Shared across instances: setPlatformID writes it and postStepInfo2 sends it as "Channel",
	 * using "" while it is still empty.
	 */
	public static String partnerId="";
	private String packageName = null;
	/**
	 * Built only on the first non-forced destroy call; while it stays non-null, later non-forced
	 * calls show nothing.
	 */
	AlertDialog.Builder exitDialog=null;
	/**
	 * Read and cleared by loadEnd under this object's lock; volatile so every thread reads the
	 * latest reference.
	 */
	volatile LoadingDialog loadDialog=null;
	MQActivity activity;

	/**
	 * Requires IBase to already return a non-null activity, otherwise the package-name lookup
	 * throws.
	 */
	public MQUtils() {
		activity = IBase.getInstance().getMQActivity();
		packageName = activity.getPackageName();
		MQUtils.dumpI("mPackageName: " + packageName);
	}

	public String getDeviceGuid() {
		return getGuid(activity);
	}

	/**
	 * Falls back to a fixed placeholder string when the Wi-Fi service, the connection info or the
	 * MAC is missing.
	 */
	public String getDeviceMAC() {
		WifiManager wm = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wi = (wm == null) ? null : wm.getConnectionInfo();
		if (wi != null) {
			String mac = wi.getMacAddress();
			if (mac != null) {
				return mac;
			}
		}
		return "AABBCCDDEEFF";
	}

	/**
	 * Decodes twice: the first pass only fills outWidth, because inJustDecodeBounds makes
	 * decodeFile return no bitmap. The second pass decodes subsampled, and the result replaces the
	 * file at the same path as a JPEG at quality 90. If the second decode returns null, the file
	 * is left as it was.
	 */
	public void handerScaling(String strPath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		Bitmap bitmap = BitmapFactory.decodeFile(strPath, options);
		// Sample size is width divided by 512 with integer division, clamped to at least 1: 2000
		// px wide gives 3, and anything under 1024 px gives 1. The decoder may round this down to
		// a power of two.
		options.inSampleSize = options.outWidth / 512;
		options.inSampleSize = options.inSampleSize < 1 ? 1 : options.inSampleSize;
		options.inJustDecodeBounds = false;
		bitmap = BitmapFactory.decodeFile(strPath, options);
		if (bitmap == null) {
			return;
		}
		// The source is deleted before the JPEG is written, so a failed write leaves nothing at
		// this path.
		File file = new File(strPath);
		if (file.exists()) {
			file.delete();
		}
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns "" when the package is not found, there is no meta-data, the key is absent or the
	 * value is empty. Non-string values come back through toString, so an integer 5 becomes "5".
	 */
	public static String getMetaData(Context ctx, String key) {
		String val = null;
		try {
			ApplicationInfo appInfo = ctx
					.getPackageManager()
					.getApplicationInfo(ctx.getPackageName(),
							PackageManager.GET_META_DATA);

			if (appInfo.metaData != null && appInfo.metaData.containsKey(key)) {
				Object obj = appInfo.metaData.get(key);
				val = obj.toString();
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return TextUtils.isEmpty(val) ? "" : val;
	}

	public String getPackageName() {
		return packageName;
	}

	/**
	 * Only files whose names end in "_" are picked up. Each is renamed without the underscore, so
	 * a later scan skips it: "a.cpp_" becomes "a.cpp" with CrashType "cpp". When several files
	 * match, later ones overwrite the same keys, so the map keeps the last one listed.
	 */
	public void getCrashInfo(Map<String, String> info) {
		String path = getMQLogFolder();
		File file = new File(path);
		if (file.exists() == false) {
			return;
		}
		for (File crash : file.listFiles()) {
			String crashName = crash.getName();
			if (crash.isFile()) {
				if (crashName.endsWith("_")) {
					crashName = crashName.substring(0, crashName.length() - 1);
					String toPath = path + "/" + crashName;
					crash.renameTo(new File(toPath));
					if (crashName.endsWith(".cpp")) {
						info.put("CrashType", "cpp");
						info.put("CrashDumpPath", toPath);
					} else if (crashName.endsWith(".java")) {
						info.put("CrashType", "java");
						info.put("CrashDumpPath", toPath);
					} else if (crashName.endsWith(".log")) {
						info.put("CrashLogPath", toPath);
					}
				}
			}
		}
	}

	/**
	 * Adds entries only when the named file exists under the writable path; otherwise the map is
	 * untouched.
	 */
	public void getCrashInfo(Map<String, String> info, String type, String fileName) {
		File file = new File(MQUtils.getWritablePath(activity) + "/" + fileName);
		if (file != null) {
			if (file.exists()) {
				info.put("CrashType", type);
				info.put("CrashDumpPath", file.getPath());
			}
		}
	}

	/**
	 * Reads the file written by crashMemoryInfo, taking available() as the whole file length. The
	 * keys must match the ones written there. A missing key throws after the earlier keys are
	 * already in the map.
	 */
	public void getCrashMemory(Map<String, String> info) {
		String strPath = MQUtils.getWritablePath(activity) + "/memory.dump";
		File file = new File(strPath);
		if (file.exists() == false) {
			return;
		}
		try {
			FileInputStream fileInput = new FileInputStream(strPath);
			int len = fileInput.available();
			byte[] buffer = new byte[len];
			fileInput.read(buffer);
			fileInput.close();
			JSONObject obj = new JSONObject(new String(buffer, "UTF-8"));
			info.put("CrashTime", obj.getString("CrashTime"));
			info.put("MemoryTotal", obj.getString("MemoryTotal"));
			info.put("MemoryAvali", obj.getString("MemoryAvali"));
			info.put("MemoryUsed", obj.getString("MemoryUsed"));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** 保存当前内存信息到 memory.dump */
	public void crashMemoryInfo() {
		try {
			JSONObject obj = new JSONObject();
			obj.put("CrashTime", "0");
			obj.put("MemoryTotal", getMemoryTotal());
			obj.put("MemoryAvali", getMemoryAvail());
			obj.put("MemoryUsed", getMemoryUsed());
			// Same path that getCrashMemory reads. Any existing file is deleted and rewritten, so
			// only the latest snapshot survives; CrashTime is always written as "0" and the sizes
			// are formatted strings.
			String strPath = MQUtils.getWritablePath(activity) + "/memory.dump";
			File file = new File(strPath);
			if (file != null && file.exists() && file.isFile()) {
				file.delete();
			}

			FileOutputStream fos = new FileOutputStream(file);
			fos.write(obj.toString().getBytes("UTF-8"));
			fos.flush();
			fos.close();

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public PackageInfo getPackageInfo() {
		return getPackageInfoEx(activity, packageName);
	}

	/**
	 * Returns an empty PackageInfo instead of null when the package is unknown, so callers get
	 * null or zero fields rather than a null result.
	 */
	public static PackageInfo getPackageInfoEx(Context context, String pkgName) {
		PackageInfo pi = null;
		try {
			pi = context.getPackageManager().getPackageInfo(pkgName,
					PackageManager.GET_CONFIGURATIONS
					);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			pi = new PackageInfo();
		}
		return pi;
	}

	/**
	 * "Cancel" is the positive button and "OK" the negative one, so ClearDataClickListener is
	 * bound to the button labelled OK. Because the dialog cannot be cancelled, one of the two must
	 * be pressed.
	 */
	public static void showFactoryResetDialog(Context context,
			String downloadInfo) {
		new AlertDialog.Builder(context)
				.setTitle("警告")
				// Show status info
				.setMessage(
						"删除更新资源，自动重启后，进入游戏会再次提示更新！" + "\n\n\n"
								+ downloadInfo)
				// Dialog cannot be dismissed with the back key
				.setCancelable(false)
				// Set up the buttons
				.setPositiveButton("Cancel", new NoOpClickListener())
				.setNegativeButton("OK", new ClearDataClickListener(context))
				.create().show();
	}

	public static void showMessageBox(Context context, String title,
			String message) {
		new AlertDialog.Builder(context).
				setTitle(title)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton("OK", new NoOpCancelClickListener()).
				create().show();
	}

	/**
	 * Empty or null messages are dropped. Posting always goes through IBase's activity onto the UI
	 * thread, whatever context is passed, so this can be called from any thread.
	 */
	public static void showToast(final Context context, final String message) {
		if (TextUtils.isEmpty(message)) {
			return;
		}
		IBase.getInstance().getMQActivity().runOnUiThread(new ToastRunnable(context, message));
	}

	/**
	 * ExitLang must hold at least three "&"-separated parts: title, positive label, negative
	 * label, as in "Exit?&Yes&No". Fewer parts throw when the dialog is built. The forced path
	 * runs MQExit, then NativeDestroy, then finishes the activity, with no dialog.
	 */
	public void destroy(boolean force) {
		String strMsg = getConfig(activity, "ExitLang");
		if (TextUtils.isEmpty(strMsg)) {
			showToast(activity, "未配置: ExitLang");
			return;
		}
		if (force) {
			IBase.getInstance().MQExit();
			MQHelper.NativeDestroy();
			activity.finish();
		} else {
			getMemoryAvail();
			if (exitDialog == null) {
				exitDialog = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
				exitDialog.setTitle(strMsg.split("&")[0]);
				exitDialog.setCancelable(false);
				exitDialog.setPositiveButton(strMsg.split("&")[1], new ExitClickListener(this));
				exitDialog.setNegativeButton(strMsg.split("&")[2], new ResetClickListener(this));
				exitDialog.show();
			}
		}
	}

	public synchronized void loadBegin(String msg) {
		loadBegin(msg, false);
	}

	/**
	 * Work is posted to the UI thread through LoadingDialogTask, and nothing happens if IBase has
	 * no activity. The lock is shared with loadEnd.
	 */
	public synchronized void loadBegin(String msg, boolean cancel) {
		Activity activity = IBase.getInstance().getMQActivity();
		if (activity != null) {
			activity.runOnUiThread(new LoadingDialogTask(this, msg, activity, cancel));
		}
	}

	/**
	 * Returns true only when a dialog was present. The reference is cleared after cancelling, so a
	 * second call returns false.
	 */
	public synchronized boolean loadEnd() {
		if (loadDialog != null) {
			dumpD("load end:" + loadDialog.getLabel());
			loadDialog.cancel();
			loadDialog = null;
			return true;
		}
		dumpD("load end: null");
		return false;
	}

	/**
	 * 自动关闭加载框
	 *
	 * @param time
	 *            无响应时间
	 */
	public void loadAuto(long time) {
		// Stays "" if reading the locale fails, so the English default is used. Only country "CN"
		// switches to the Chinese text.
		String strCountry = "";
		try {
			strCountry = activity.getResources().getConfiguration().locale
					.getCountry();
		} catch (Exception e) {
		}
		dumpD("lang: " + strCountry);
		String strMsg = "Loading...";
		if (strCountry.equals("CN")) {
			strMsg = "请稍后...";
		}
		loadAutoEx(time, strMsg);
	}

	/**
	 * 自动关闭加载框（自定义提示语）
	 *
	 * @param time
	 *            无响应时间
	 */
	public void loadAutoEx(long time, String msg) {
		// Shows a cancelable loading dialog, then starts LoadWaiter on a new thread with the given
		// time.
		this.loadBegin(msg, true);
		new Thread(new LoadWaiter(this, time)).start();
	}

	/**
	 * Maps are wrapped directly. Other objects contribute only their public fields, including
	 * inherited ones, through getFields; private fields are ignored and a field that fails to
	 * convert is skipped.
	 */
	public JSONObject classToJson(Object value) {
		if (value == null) {
			return null;
		}

		if (value instanceof Map) {
			return new JSONObject((Map<?, ?>) value);
		}

		JSONObject ret = new JSONObject();
		for (Field field : value.getClass().getFields()) {
			try {
				ret.put(field.getName(), field.get(value));
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return ret;
	}

	public String getGitSource() {
		// Looks for Download/git.txt under the writable path, then the asset of the same name,
		// then returns "".
		return getStringFromFile(activity, "/Download/git.txt", "git.txt", "");
	}

	public String getGitUpdate() {
		// Reads the "version" key of the downloaded manifest, falling back to the bundled asset
		// and then to "unkown".
		return getStringFromJsonFileEx(activity, getWritablePath(activity)
				+ "/Download/project.manifest", "project.manifest", "version",
				"unkown");
	}

	public static String getConfig(Context context, String key) {
		return getConfig(context, key, "");
	}

	/**
	 * An empty value at any stage falls through to the next: a key set to "" in android.cfg is
	 * looked up in meta-data next.
	 */
	public static String getConfig(Context context, String key, String def) {
		String val = getStringFromJsonFileEx(context,
				getWritablePath(context) + "/Download/android.cfg",
				"android.cfg", key);
		if (!TextUtils.isEmpty(val)) {
			return val;
		}

		val = MQUtils.getMetaData(context, key);
		if (!TextUtils.isEmpty(val)) {
			return val;
		}

		return def;
	}

	/**
	 * Prefixes the path with the writable directory before delegating.
	 */
	public static String getStringFromJsonFile(Context context, String path,
			String file, String key) {
		return getStringFromJsonFileEx(context,
				MQUtils.getWritablePath(context) + path, file, key);
	}

	public static String getStringFromJsonFileEx(Context context, String path,
			String file, String key) {
		return getStringFromJsonFileEx(context, path, file, key, "");
	}

	public static String getStringFromJsonFileEx(Context context, String path,
			String file, String key, String def) {
		// The "{}" default makes a missing file yield an empty object, so def is returned.
		// Malformed JSON is logged and def is returned. getString turns numbers into text, and the
		// result is trimmed.
		String val = getStringFromFileEx(context, path, file, "{}");
		JSONObject ci = null;
		try {
			ci = new JSONObject(val);
			if (ci.has(key)) {
				def = ci.getString(key);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		def = (def == null) ? "" : def.trim();
		return def;
	}

	/**
	 * Always recorded through BuglyLog; logcat output happens only when MQHelper.DEBUG is set, and
	 * the same holds for dumpI and dumpE.
	 */
	public static void dumpD(String msg) {
		BuglyLog.d(TAG, msg);
		if (MQHelper.DEBUG) {
			Log.d(TAG, msg);
		}
	}

	public static void dumpI(String msg) {
		BuglyLog.i(TAG, msg);
		if (MQHelper.DEBUG) {
			Log.i(TAG, msg);
		}
	}

	public static void dumpE(String msg) {
		BuglyLog.e(TAG, msg);
		if (MQHelper.DEBUG) {
			Log.e(TAG, msg);
		}
	}

	/**
	 * Produces e.g. "NetworkType=wifi|NetworkStatus=true". Every non-Wi-Fi type reports "other",
	 * and no active network gives "unkown" with status false.
	 */
	public String getNetWorkInfo() {
		String ret = "";
		ConnectivityManager cm = (ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null) {
			if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
				ret += "NetworkType=wifi";
			} else {
				ret += "NetworkType=other";
			}

			if (ni.isAvailable()) {
				ret += "|NetworkStatus=true";
			} else {
				ret += "|NetworkStatus=false";
			}
		} else {
			ret += "NetworkType=unkown|NetworkStatus=false";
		}
		return ret;
	}
	public static String getStringFromFile(Context context, String path,
			String file, String def) {
		// An empty path stays empty, so the existence check fails and only the asset fallback can
		// apply.
		path = TextUtils.isEmpty(path) ? "" : MQUtils.getWritablePath(context)
				+ path;
		return getStringFromFileEx(context, path, file, def);
	}

	/**
	 * The file or asset is opened twice, because getTxtHead closes its stream. Any exception keeps
	 * def, and a null def becomes "".
	 */
	public static String getStringFromFileEx(Context context, String path,
			String file, String def) {
		try {
			if (new File(path).exists()) {
				String strHead = getTxtHead(new FileInputStream(path));
				def = readFile(new FileInputStream(path), strHead);
			} else if (!TextUtils.isEmpty(file)) {
				String strHead = getTxtHead(context.getAssets().open(file));
				def = readFile(context.getAssets().open(file), strHead);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return def == null ? "" : def;
	}

	/**
	 * Combines the first two bytes big-endian: FE FF gives 0xfeff and maps to UTF-16BE. An empty
	 * stream reads -1 twice, giving -257, which falls to the UTF-8 default. The stream is always
	 * closed, so callers must reopen it before reading.
	 */
	public static String getTxtHead(InputStream in) {
		String charset = "UTF-8";
		try {
			BufferedInputStream fis = new BufferedInputStream(in);
			int c = (fis.read() << 8) + fis.read();
			fis.close();
			switch (c) {
			case 0xefbb:
				charset = "UTF-8";
				break;
			case 0xfffe:
				charset = "Unicode";
				break;
			case 0xfeff:
				charset = "UTF-16BE";
				break;
			default:
				charset = "UTF-8";
				break;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return charset;
	}

	/**
	 * The system lowMemory flag wins first. Otherwise the result is true when available memory is
	 * below twice the threshold, compared in whole KB: threshold 200 MB and 350 MB free gives
	 * true. An exception before the system query returns true.
	 */
	public boolean isLowMemory() {
		boolean ret = true;
		try {
			getMemoryUsed();
			MemoryInfo mi = new MemoryInfo();
			ActivityManager am = (ActivityManager) activity
					.getSystemService(Context.ACTIVITY_SERVICE);
			am.getMemoryInfo(mi);
			ret = mi.lowMemory;
			if (ret)
				return ret;
			ret = false;
			Double limit = (double) (getMemoryLowValueEx() / 1024 * 2);
			Double mem = (double) (getMemoryAvailEx() / 1024);
			if (mem.compareTo(limit) < 0) {
				ret = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	public String getMemoryLowValue() {
		String val = Formatter.formatFileSize(activity.getApplicationContext(),
				getMemoryLowValueEx());
		val = (val == null) ? "" : val;
		return val;
	}

	/**
	 * MemoryInfo threshold in bytes; it is 0 if the system query failed, since getMemoryInfo
	 * swallows errors.
	 */
	public long getMemoryLowValueEx() {
		MemoryInfo info = getMemoryInfo();
		return info.threshold;
	}

	public String getMemoryAvail() {
		String val = "";
		try {
			val = Formatter.formatFileSize(activity.getApplicationContext(),
					getMemoryAvailEx());

		} catch (Exception e) {
			e.printStackTrace();
		}
		val = (val == null) ? "" : val;
		return val;
	}

	public long getMemoryAvailEx() {
		MemoryInfo info = getMemoryInfo();
		return info.availMem;
	}

	public MemoryInfo getMemoryInfo() {
		MemoryInfo info = new MemoryInfo();
		try {
			ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
			am.getMemoryInfo(info);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return info;
	}

	/**
	 * Total PSS of this process in KB, found by matching myPid in the running-process list.
	 * Returns 0 when the process is not listed; getMemoryUsed multiplies by 1024 to format bytes.
	 */
	public int getMemoryUsedEx() {
		int pid = 0;
		ActivityManager am = (ActivityManager) activity
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> list = am
				.getRunningAppProcesses();
		android.os.Debug.MemoryInfo[] minfos = {};
		for (ActivityManager.RunningAppProcessInfo info : list) {
			if (android.os.Process.myPid() == info.pid) {
				pid = info.pid;
				minfos = am.getProcessMemoryInfo(new int[] { pid });
				break;
			}
		}
		// 未找到当前进程
		if (minfos.length == 0) {
			return 0;
		}
		return minfos[0].getTotalPss();
	}

	/**
	 * Sums total PSS in KB over every process the running list exposes, querying one pid at a
	 * time.
	 */
	public long getMemoryUsedTotal() {
		long total = 0;
		ActivityManager am = (ActivityManager) activity
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> list = am
				.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo info : list) {
			android.os.Debug.MemoryInfo[] minfos = am.getProcessMemoryInfo(new int[] { info.pid });
			total += minfos[0].getTotalPss();
		}
		return total;
	}

	public String getMemoryUsed() {
		String val = Formatter.formatFileSize(activity.getApplicationContext(),
				getMemoryUsedEx() * 1024);
		val = (val == null) ? "" : val;
		return val;
	}

	public String getMemoryTotal() {
		// /proc/meminfo reports KB, so the value is scaled by 1024 before formatting.
		long value = getMemoryTotalEx();
		String val = Formatter.formatFileSize(activity.getApplicationContext(),
				value * 1024);
		return val;
	}

	/**
	 * Parses only the first line of /proc/meminfo: "MemTotal:  3842000 kB" keeps the text between
	 * ':' and the first 'k', giving 3842000. A parse failure returns 0.
	 */
	public long getMemoryTotalEx() {
		long ret = 0;
		String mMemTotalStr = null;
		BufferedReader bufReader = null;
		try {
			bufReader = new BufferedReader(new FileReader("/proc/meminfo"), 8);
			String input = bufReader.readLine();
			if (input != null) {
				mMemTotalStr = input;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (bufReader != null) {
					bufReader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		int iStart = mMemTotalStr.indexOf(':');
		int iEnd = mMemTotalStr.indexOf('k');
		mMemTotalStr = mMemTotalStr.substring(iStart + 1, iEnd).trim();
		try {
			ret = Long.parseLong(mMemTotalStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * The target is deleted first, even when the source is missing. Data is copied in 1444-byte
	 * chunks until read returns -1.
	 */
	public static void copyFile(String oldPath, String newPath) {
		try {
			File old = new File(oldPath);
			File file = new File(newPath);

			if (file.exists()) {
				file.delete();
			}
			if (old.exists()) {
				InputStream inStream = new FileInputStream(oldPath);
				FileOutputStream fs = new FileOutputStream(newPath);
				int byteread = 0;
				byte[] buffer = new byte[1444];
				while ((byteread = inStream.read(buffer)) != -1) {
					fs.write(buffer, 0, byteread);
				}
				inStream.close();
				fs.close();
			} else {
				dumpE("文件不存在: " + oldPath);
			}
		} catch (Exception e) {
			dumpE("复制单个文件操作出错");
			e.printStackTrace();
		}
	}

	@SuppressWarnings("deprecation")
	public void killProcesses() {
		List<PackageInfo> packages = activity.getPackageManager()
				.getInstalledPackages(0);
		for (PackageInfo packageInfo : packages) {
			if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1) {
				continue;
			}
			String pn = packageInfo.packageName;
			MQUtils.dumpD(pn);
			ActivityManager mActivityManager = (ActivityManager) activity
					.getSystemService(Context.ACTIVITY_SERVICE);
			mActivityManager.killBackgroundProcesses(pn);
		}
	}

	/**
	 * Depth-first: children are removed before their directory, since File.delete does not remove
	 * a non-empty directory.
	 */
	public static void removeFile(String filePath) {
		File file = new File(filePath);
		if ((file == null) || !file.exists()) {
			return;
		}
		if (file.isFile()) {
			file.delete();
		} else if (file.isDirectory()) {
			File[] files = file.listFiles();
			if ((files == null) || (files.length == 0)) {
				file.delete();
				return;
			}
			for (int i = 0; i < files.length; i++) {
				removeFile(files[i].getPath());
			}
			file.delete();
		}
	}

	/**
	 * 获取日志文件
	 */
	public static String getMQLogFile(Context context) {
		String path = getMQLogFolder() + "/" + getGuid(context) + ".txt";
		File file = new File(path);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return path;
	}

	/**
	 * 获取日志文件夹
	 */
	public static String getMQLogFolder() {
		// When external storage is unavailable, getExtStorage returns "", so the folder becomes
		// "/MQLog" at the filesystem root.
		String ret = getExtStorage("")+"/MQLog";
		File file = new File(ret);
		if (file != null) {
			if (!file.exists()) {
				file.mkdirs();
			}
		}
		return ret;
	}

	/**
	 * The folder name depends on MQHelper.TESTSERVER, so that flag must be set before the first
	 * call. Order: the app's external files dir, then a subfolder of the internal files dir, then
	 * a toast plus a path under getExtStorage.
	 */
	public static String getWritablePath(final Context context) {
		String folderName = MQHelper.TESTSERVER ? "gamesdkT" : "gamesdk";
		String path = "";
		// 如果外部存储空间可用，则优先使用外部存储空间
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			File f = context.getExternalFilesDir(folderName);
			if (f != null) {
				if (!f.exists()) {
					f.mkdirs();
				}
				path = f.getAbsolutePath();
			}
		}

		if (TextUtils.isEmpty(path)) {
			File f = context.getFilesDir();
			if (f != null) {
				if (!f.exists()) {
					f.mkdirs();
				}
				f = new File(f.getAbsolutePath() + "/" + folderName);
				if (!f.exists()) {
					f.mkdirs();
				}
				path = f.getAbsolutePath();
			}
		}
		if (TextUtils.isEmpty(path)) {
			MQUtils.showToast(context, "获取可写目录失败，请反馈给游戏开发商！");
			path = MQUtils.getExtStorage(context.getPackageName());
		}
		return path;
	}

	/**
	 * Every state except mounted returns "", not only removed and shared. A non-empty relatePath
	 * nests under ".gamesdk" or ".gamesdkT", following TESTSERVER, and missing directories are
	 * created.
	 */
	public static String getExtStorage(String relatePath) {
		String path = "";
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_REMOVED)) {
			return "";
		} else if (state.equals(Environment.MEDIA_SHARED)) {
			return "";
		} else if (state.equals(Environment.MEDIA_MOUNTED)) {
			File file = Environment.getExternalStorageDirectory();
			if (file != null) {
				path = file.getPath();
				if (!TextUtils.isEmpty(relatePath)) {
					if (MQHelper.TESTSERVER) {
						path = path + "/.gamesdkT/" + relatePath;
					} else {
						path = path + "/.gamesdk/" + relatePath;
					}
				}
				path = path.replace("////", "//");
				if (!new File(path).exists()) {
					new File(path).mkdirs();
				}
			}
		}
		return path;
	}

	public static void hideSystemUI(Context context) {
		Cocos2dxActivity.hideVirtualButton(context);
	}

	public static void setDebugInfo(boolean open) {
		MQHelper.DEBUG = open;
	}

	/**
	 * Returns "" when the file is missing, unreadable or empty; the charset comes from getTxtHead
	 * on a separate stream.
	 */
	public static String readFile(String path) {
		File file = new File(path);
		String val = null;
		if (file != null && file.exists() && file.canRead()) {
			try {
				String strHead = getTxtHead(new FileInputStream(file));
				val = readFile(new FileInputStream(file), strHead);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		return TextUtils.isEmpty(val) ? "" : val;
	}

	/**
	 * Lines are joined without separators, so "a\nb" becomes "ab". The reader closes the passed
	 * stream.
	 */
	public static String readFile(InputStream in, String charset) {
		String val = null;
		try {
			StringBuffer buffer = new StringBuffer();
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, charset));
			String line = null;
			while ((line = reader.readLine()) != null) {
				buffer.append(line);
			}
			reader.close();
			val = buffer.toString();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return TextUtils.isEmpty(val) ? "" : val;
	}

	/**
	 * Creates the file if needed and overwrites it in UTF-8. It silently does nothing when the
	 * file is not writable, and all errors are only logged.
	 */
	public static void writeFile(String path, String content) {
		try {
			File file = new File(path);
			if (file != null) {
				if (!file.exists()) {
					file.createNewFile();
				}
				if (file.canWrite()) {
					OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
					BufferedWriter writer = new BufferedWriter(out);
					writer.write(content);
					writer.flush();
					writer.close();
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Synchronized so concurrent callers cannot create two different UUIDs. Sources in order: the
	 * system setting (read only with WRITE_SETTINGS), the .mquid2 file at the external root, then
	 * a new random UUID. The 36-character check matches the UUID text form, e.g.
	 * "123e4567-e89b-12d3-a456-426614174000". A valid setting overwrites a differing file;
	 * otherwise the file or new value is copied into the setting.
	 */
	public static synchronized String getGuid(Context context) {
		int iPermission = context
				.checkCallingOrSelfPermission("android.permission.WRITE_SETTINGS");
		boolean hasWritePermission = iPermission == PackageManager.PERMISSION_GRANTED;// 检查是否有权限读写手机设置
		String filepathExternal = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/.mquid2";
		String val = hasWritePermission ? Settings.System.getString(
				context.getContentResolver(), "ab0323fccfd87e02") : "";// 获取缓存guid
		if (!TextUtils.isEmpty(val) && val.length() == 36) {
			// 判断如果文件的guid和缓存guid不符，则覆盖文件的缓存
			if (readFile(filepathExternal).compareTo(val) != 0) {
				writeFile(filepathExternal, val);
			}
		} else {
			// 尝试获取外存的guid
			val = readFile(filepathExternal);
			// 获取guid失败
			if (TextUtils.isEmpty(val) || val.length() != 36) {
				val = UUID.randomUUID().toString();
				// 将创建的guid写入外存
				writeFile(filepathExternal, val);
			}
			if (hasWritePermission) {
				try {
					Settings.System.putString(context.getContentResolver(),
							"ab0323fccfd87e02", val);
				} catch (Exception e) {
					dumpD(e.getMessage());
				}
			}
		}
		return val;
	}

	/**
	 * Only a GameID of exactly "0" suppresses the report; an unset GameID is "" and still reports.
	 * The JSON goes to postData rather than straight to the network.
	 */
	public static void postError2(final Context context, String errorInfo) {
		BuglyLog.w(TAG, errorInfo);
		String gameid = getConfig(context,"GameID");
		 if (gameid.compareTo("0")==0) {
			return;
		}
		try {
			JSONObject object = new JSONObject();
			object.put("DeviceIDentifier", getGuid(context));
			object.put("Version", getConfig(context,"Version"));
			object.put("ExtInfo", errorInfo);
			object.put("GameID", gameid);
			object.put("Manufacturer", Build.MANUFACTURER);
			object.put("Model", Build.MODEL);
			BuglyLog.i(TAG, object.toString());
			dumpD(object.toString());
			postData(context, gameid, "http://crashnew.example/api/report.ashx",
					object.toString(), "report");
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
	}

	public static void postStepInfo2(int step, int subStep, String stepInfo) {
		MQActivity activity=IBase.getInstance().getMQActivity();
		String gameid = getConfig(activity,"GameID");
		if (gameid.compareTo("0")==0) {
			return;
		}
		// Appends a timestamp of unpadded fields, "Y:M:D H:M:S:ms", with the month plus one
		// because Calendar months start at 0; a minute of 5 appears as 5.
		stepInfo+= " ";
		Calendar now = Calendar.getInstance();
		stepInfo += now.get(Calendar.YEAR) + ":" + (now.get(Calendar.MONTH) + 1) + ":" + now.get(Calendar.DATE) + " ";
		stepInfo += now.get(Calendar.HOUR_OF_DAY) + ":" + now.get(Calendar.MINUTE) + ":" + now.get(Calendar.SECOND) + ":" + now.get(Calendar.MILLISECOND);
		
		try {
			JSONObject object = new JSONObject();
			object.put("DeviceIDentifier", getGuid(activity));
			object.put("Version", getConfig(activity,"Version"));
			object.put("Step", String.valueOf(step));
			object.put("SubStep", String.valueOf(subStep));
			object.put("ExtInfo", stepInfo);
			object.put("GameID", gameid);
			object.put("Manufacturer", Build.MANUFACTURER);
			object.put("Model", Build.MODEL);
			object.put("Channel", TextUtils.isEmpty(partnerId) ? "" : partnerId);
			BuglyLog.i(TAG, object.toString());
			dumpD(object.toString());
			postData(activity, gameid, "http://crashnew.example/api/stepnew.ashx", object.toString(),
					"step");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Sends an explicit broadcast restricted to this app's package with Url, Log, GameID and Type
	 * extras. Whatever receives the action does the upload, so this call never blocks on the
	 * network.
	 */
	public static void postData(final Context context, String gameId,final String url,final  String log,final  String type) {
		Intent intent = new Intent();
		intent.setAction("com.garririx.sdk.MQCrashService.Crash");
		intent.setPackage(context.getPackageName());
		intent.putExtra("Url", url);
		intent.putExtra("Log", log);
		intent.putExtra("GameID", gameId);
		intent.putExtra("Type", type);
		context.sendBroadcast(intent);
	}

	public static void reboot() {
		MQHelper.JniReboot();
	}

	// 分享后调用，返回分享结果
	public void shareEnd(boolean result) {
		// Reports "success" or "error" with an empty message through MSG_CALLBACK_SHARE.
		MQHandler mqhandler = IBase.getInstance().getMQHandler();

		JSONObject root = new JSONObject();
		try {
			root.put("result", (result) ? "success" : "error");
			root.put("message", "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mqhandler.sendMessage(mqhandler.obtainMessage(
				MQHelper.MSG_CALLBACK_SHARE, root.toString()));
	}

	/** 系统内存不足时调用 */
	public void lowMemory() {
		// Runs LowMemoryRunnable on the GL thread, where the native engine runs.
		activity.runOnGLThread(new LowMemoryRunnable(this));
	}

	// 登录后调用，返回登录信息
	public void loginEnd(Object obj) {
		// The login JSON is cached in MQHandler under MSG_CALLBACK_LOGIN instead of being sent as
		// a message, as is the recharge result.
		String login = IBase.getInstance().getMQUtils().classToJson(obj).toString();
		dumpD("login: " + login);
		MQHandler mqHandler = IBase.getInstance().getMQHandler();
		mqHandler.setCacheData(MQHelper.MSG_CALLBACK_LOGIN, login);
	}

	// 登出后调用，返回登出信息
	public void logoutEnd() {
		IBase.getInstance().getMQHandler()
				.sendEmptyMessage(MQHelper.MSG_CALLBACK_LOGOUT);
	}

	public void rechargeEnd(boolean result) {
		MQHandler mqHandler = IBase.getInstance().getMQHandler();
		mqHandler.setCacheData(MQHelper.MSG_CALLBACK_RECHARGE, (result) ? "success"
				: "error");
	}

	public void invokeEnd(String funcName, String info) {
		dumpD("invokeEnd: " + funcName + " -> " + info);
		// The Bundle carries "method" and "value"; delivery is delayed by 500 ms.
		Message msg = new Message();
		msg.what = MQHelper.MSG_CALLBACK_INVOKE;
		Bundle data = new Bundle();
		data.putString("method", funcName);
		data.putString("value", info);
		msg.setData(data);

		MQHandler mqHandler = IBase.getInstance().getMQHandler();
		mqHandler.sendMessageDelayed(msg, 500);

	}

	/**
	 * 设置渠道，为空时使用配置中的 PartnerID
	 *
	 * @param mPartnerId
	 */
	public void setPlatformID(String mPartnerId) {
		// An empty argument falls back to the PartnerID config; the result is stored statically
		// and pushed to native code.
		partnerId = TextUtils.isEmpty(mPartnerId) ? getConfig(activity, "PartnerID") : mPartnerId;
		MQHelper.NativeSetPlatformID(partnerId);
	}

	public void setSdkInited(boolean inited) {
		IBase.getInstance().getMQHandler().setSdkInited(inited);
	}

	public boolean getSdkInited() {
		return IBase.getInstance().getMQHandler().getSdkInited();
	}

	public static void getLibFile(Context context, String bash) {
		Log.d(TAG, "lib beg");
		// Flags are read from .mqcfg at the external root, where "1" means on. They are set before
		// getConfig because TESTSERVER changes the folder getWritablePath returns.
		MQHelper.TESTSERVER = getStringFromJsonFileEx(context,getExtStorage("") + "/.mqcfg", "", "TestServer").equals("1");
		MQHelper.STATUSINFO = getStringFromJsonFileEx(context,getExtStorage("") + "/.mqcfg", "", "StatusInfo").equals("1");
		MQHelper.DEBUG = getStringFromJsonFileEx(context,getExtStorage("") + "/.mqcfg", "", "Debug").equals("1");
		MQHelper.SHOWERROR = getStringFromJsonFileEx(context,getExtStorage("") + "/.mqcfg", "", "ShowError").equals("1");
		try {
			String version = getConfig(context,"Version");
			// A versioned .so downloaded under the Cocos2dx writable path is copied into the app
			// data dir, and the copy is removed once the download is gone. The copy is loaded only
			// when both exist, which after a fresh copy happens in the same call; otherwise the
			// bundled cocos2dlua library loads. Version "1.2.3" looks for "1.2.3.so".
			String libFile = Cocos2dxHelper.getCocos2dxWritablePath() + "/Download/" + version + ".so";
			String targetFile = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).dataDir + "/" + version + ".so";
			File f1 = new File(libFile);
			File f2 = new File(targetFile);
			if (f1.exists() && !f2.exists()) {
				copyFile(libFile, targetFile);
			}
			if (!f1.exists() && f2.exists()) {
				removeFile(targetFile);
			}
			if (f1.exists() && f2.exists()) {
				System.load(targetFile);
				dumpD("load lib: " + targetFile);
			} else {
				System.loadLibrary("cocos2dlua");
				dumpD("load lib: default");
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "lib end");
	}
}
