// Stand-in for the Cocos2d-x engine's helper (org.cocos2dx.lib): the writable folder is the
// activity's files folder, and terminating the process goes through android.os.Process.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxHelper {

    private static Activity sActivity;

    static void init(Activity activity) {
        sActivity = activity;
    }

    /**
     * Empty here; Cocos2d-x re-enables the accelerometer if it was on.
     */
    public static void onResume() {
    }

    public static void terminateProcess() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public static String getCocos2dxWritablePath() {
        return sActivity.getFilesDir().getAbsolutePath();
    }
}
