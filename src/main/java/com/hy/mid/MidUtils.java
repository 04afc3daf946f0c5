/*
 * Static helpers for the mid package: config text from a file or an asset, the manifest's platform
 * id, and the login token that MidHttp writes and callers read.
 */
package com.hy.mid;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MidUtils {

	/**
	 * Set by MidHttp when the mid server answers a login.
	 */
	static volatile String accessToken = "";

	/**
	 * The text of the file at path when it exists, else of the asset file, else def. A null path
	 * means the asset.
	 */
	public static String getStringFromFileEx(Context ctx, String path, String file, String def) {
		try {
			// An existing file that fails to read gives def. The asset is tried only when path is
			// null or the file is absent.
			if (path != null && new File(path).exists()) {
				return read(new FileInputStream(path));
			}
			return read(ctx.getAssets().open(file));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return def;
	}

	/**
	 * The "PartnerID" of the app's manifest meta-data, else def.
	 */
	public static String getPlatformId(Context ctx, String def) {
		try {
			ApplicationInfo info = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(),
					PackageManager.GET_META_DATA);
			// Any meta-data type is turned into text with toString, so a numeric PartnerID comes
			// back as its digits.
			if (info.metaData != null && info.metaData.get("PartnerID") != null) {
				return info.metaData.get("PartnerID").toString();
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return def;
	}

	/**
	 * The token of the last login.
	 */
	public static String getAccessToken() {
		return accessToken;
	}

	static String read(InputStream in) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[1024];
		int n;
		try {
			while ((n = in.read(chunk)) != -1) {
				buffer.write(chunk, 0, n);
			}
		} finally {
			in.close();
		}
		// Decoding once at the end keeps a multibyte UTF-8 character whole even when it is split
		// across two 1024-byte chunks.
		return new String(buffer.toByteArray(), "UTF-8");
	}
}
