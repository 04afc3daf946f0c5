// Stand-in for the Bugly crash-report service (served only as an AAR): keeps the settings it is
// given and logs them; it reports nothing over the network.
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

public class CrashReport {

    private static final String TAG = "CrashReport";

    public static class UserStrategy {
        String appChannel;
        String appVersion;
        String deviceId;

        public UserStrategy(Context context) {
        }

        public void setAppChannel(String appChannel) {
            this.appChannel = appChannel;
        }

        public void setAppVersion(String appVersion) {
            this.appVersion = appVersion;
        }

        public void setDeviceID(String deviceId) {
            this.deviceId = deviceId;
        }
    }

    public static void initCrashReport(Context context, String appId, boolean debug, UserStrategy strategy) {
        // Installs no uncaught-exception handler here, unlike Bugly, which sets its own to catch
        // crashes.
        Log.i(TAG, "init " + appId + " channel=" + strategy.appChannel + " version=" + strategy.appVersion
                + " device=" + strategy.deviceId);
    }

    public static void setUserId(String userId) {
        Log.i(TAG, "user " + userId);
    }
}
