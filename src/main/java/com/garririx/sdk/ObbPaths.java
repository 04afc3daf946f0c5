/*
 * Lazily created singleton that holds the expected main and patch OBB file paths, built from the
 * app's obb directory, version code and package name. Only the context from the first getInstance
 * call is used. The paths stay empty strings if that context is null, the API level is below
 * Honeycomb, the obb directory is null or the package lookup fails.
 */
package com.garririx.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;

public class ObbPaths {
    public static String keyString = "slldxmm";
    private static ObbPaths instance = null;
    private String mainPath = "";
    private String patchPath = "";
    private int versionCode = 1;
    private String packageName;

    private ObbPaths(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && context != null) {
                versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                packageName = context.getPackageName();

                File obbDir = context.getObbDir();
                if (obbDir != null) {
                    // For versionCode 3 and package a.b this gives <obbDir>/patch.3.a.b.obb, and
                    // the line below gives main.3.a.b.obb.
                    patchPath = obbDir.getPath() + "/patch." + versionCode + "." + packageName + ".obb";
                    mainPath = obbDir.getPath() + "/main." + versionCode + "." + packageName + ".obb";
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static ObbPaths getInstance(Context context) {
        if (instance == null) {
            instance = new ObbPaths(context);
        }
        return instance;
    }

    public String getPatchPath() {
        return patchPath == null ? "" : patchPath;
    }

    public String getMainPath() {
        return mainPath == null ? "" : mainPath;
    }

}
