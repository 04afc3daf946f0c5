// Stand-in for the Bugly crash-report SDK's log (served only as an AAR): hands each line on to
// android.util.Log.
package com.tencent.bugly.crashreport;

import android.util.Log;

public class BuglyLog {

    public static void d(String tag, String msg) {
        // Logged only; Bugly also attaches these lines to reports.
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
