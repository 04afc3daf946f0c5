/*
 * The base for the app's Robolectric classes. @Before resets shared state in a fixed order, lets a
 * subclass add setup in beforeLaunch, then builds MQActivity through setup; @After tears it down
 * unless the activity is already destroyed. The static helpers read engine items and logged SDK
 * calls, run the main looper and write files such as .mqcfg. The login server is created once and
 * kept in a static field for every later test.
 */
package com.garririx.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.Process;
import android.os.Looper;

import com.hy.mid.MidUtils;

import midserver.MidLoginServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Launches MQActivity as Android does, with the mid-server stand-in running where Config.json points
 * and the engine's answers cleared. All tests share one Robolectric configuration (one sandbox), so
 * each test destroys its activity and the app's static state carries over.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Created on first use and never replaced, so later tests reuse the one server.
     */
    static MidLoginServer midServer;
    ActivityController<MQActivity> controller;
    MQActivity activity;

    @Before
    public void launch() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        if (midServer == null) {
            String config = MidUtils.getStringFromFileEx(RuntimeEnvironment.getApplication(), null, "Config.json", "{}");
            midServer = new MidLoginServer(new JSONObject(config).getString("midUrl"));
        }
        // Deleted every time so that no test inherits another's .mqcfg; a subclass writes its own
        // in beforeLaunch through mqcfg.
        new File(Environment.getExternalStorageDirectory(), ".mqcfg").delete();
        System.loadLibrary("cocos2dlua"); // as MQUtils.getLibFile will, so the engine can be cleared first
        // Every listed key is set empty, so a test can expect "" until the app delivers that item.
        MQHelper.NativeSetConfigItems("Channel=|NativeLoginEnd=|NativeLogoutEnd=|NativeRechargeEnd=|NativeShareEnd="
                + "|NativeDestroy=|NativeInvokeEnd=|NativeOnLowMemory=|NativeSetPlatformID=");
        // Robolectric has no memory figures for a process: report only another one running, which
        // MQUtils.getMemoryUsedEx answers with 0.
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(new ActivityManager.RunningAppProcessInfo("other", Process.myPid() + 1, null)));
        // The clock starts again with each test, while MQHelper keeps the time of its last JniRecharge.
        Field lastCallTime = MQHelper.class.getDeclaredField("lastCallTime");
        lastCallTime.setAccessible(true);
        lastCallTime.setLong(null, 0);
        // Runs after the resets and before setup, so a subclass's files and flags are in place
        // when the activity starts.
        beforeLaunch();
        controller = Robolectric.buildActivity(MQActivity.class).setup();
        activity = controller.get();
    }

    /** What a test sets up before the activity starts. */
    void beforeLaunch() throws Exception {
    }

    @After
    public void close() {
        // A test that already destroyed its activity is not torn down a second time.
        if (activity != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    static String engine(String key) {
        return MQHelper.NativeGetConfigItem(key);
    }

    /** The parameters the channel SDK stand-in logged for each such call in this test. */
    static List<String> sdkCalls(String call) {
        List<String> calls = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UCGameSdk")) {
            // Matching the call name plus a space means "pay" does not pick up lines for a longer
            // name such as "payment".
            if (item.msg.startsWith(call + " ")) {
                calls.add(item.msg);
            }
        }
        return calls;
    }

    static void idle() {
        // Runs the tasks already due on the main looper; idleFor also moves the looper's clock
        // forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until the condition holds, for at most 10 s of real time. */
    static boolean waitFor(Callable<Boolean> condition) throws Exception {
        // 1000 rounds with 10 ms sleeps give the 10 s bound. Each round runs due tasks first, so
        // callbacks posted from other threads can make the condition true.
        for (int i = 0; i < 1000; i++) {
            idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    static void write(File file, String text) throws Exception {
        // Parent folders are made first so that a file under a new folder can be opened.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    /** The .mqcfg that MQUtils.getLibFile reads at the activity's start. */
    static void mqcfg(String json) throws Exception {
        write(new File(Environment.getExternalStorageDirectory(), ".mqcfg"), json);
    }
}
