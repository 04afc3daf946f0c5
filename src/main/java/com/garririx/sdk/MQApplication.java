/*
 * At process start, logs the device GUID, copies a bundled dex asset into the app's files
 * directory and makes a DexClassLoader for it the parent of the app's class loader. After that,
 * crash handling is installed through MQCrash. Because loaders delegate to their parent first,
 * classes in that dex resolve before the APK's own classes with the same name.
 */
package com.garririx.sdk;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.util.Log;

import com.tencent.bugly.crashreport.BuglyLog;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;

public class MQApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		String mqInfo = "mq: " + MQUtils.getGuid(this);
		BuglyLog.d("MQLib", mqInfo);
		Log.d("MQLib", mqInfo);
		loadDexClass(this);
		MQCrash.getInstance().init(this);
	}

	public static void loadDexClass(Context context) {
		File dexLibDirFile = new File(context.getFilesDir(), "dexLib");
		// mkdir returns false if the directory already exists; that result is ignored.
		dexLibDirFile.mkdir();
		File dexClassFile = new File(dexLibDirFile, "dexClass");
		File optDexFile = context.getCacheDir();
		InputStream dex = null;
		try {
			dex = context.getAssets().open("dexClass");
			if (dex == null) {
				return;
			}
			// 文件大小不同时才重新拷贝
			if (dexClassFile.length() != dex.available()) {
				FileOutputStream os = new FileOutputStream(dexClassFile);
				byte[] buffer = new byte[4096];
				int len;
				while ((len = dex.read(buffer)) != -1) {
					os.write(buffer, 0, len);
				}
				os.close();
			}
			dex.close();
		}
		catch(Exception e) {
			// If copying fails, the loader below is still built from whatever file is already
			// there.
			MQUtils.dumpE(e.getMessage());
		}
		ApplicationInfo info = context.getApplicationInfo();
		String libPath = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ? info.nativeLibraryDir : "/data/data/"+info.packageName+"/lib/";
		DexClassLoader dLoader = null;
		try {
			// The new loader takes the app loader's old parent, giving the chain app loader → dex
			// loader → old parent.
			dLoader = new DexClassLoader(dexClassFile.getAbsolutePath(), optDexFile.getAbsolutePath(),
					libPath, context.getClassLoader().getParent());
			// 将加载的 dex 插入到应用类加载器的父链中
			Field field = ClassLoader.class.getDeclaredField("parent");
			field.setAccessible(true);
			// Replaces ClassLoader's private parent field by reflection; if that field is absent,
			// the exception is logged and the chain is left unchanged.
			field.set(context.getClassLoader(), dLoader);
		}
		catch (Exception e) {
			MQUtils.dumpE(e.getMessage());
			Log.e("MQLib", e.getMessage());
		}
	}
}
