/*
 * Checks engine-facing MQHelper and MQUtils calls whose effects are not on screen: reboot,
 * low-memory reporting, crash and uncaught-exception handling, callbacks held until the
 * foreground, recharge parsing and rate limiting, and login retries before the SDK is ready. Each
 * test calls an entry point and advances the main looper with idle() or idleFor() so posted work
 * runs. It then reads what the engine received through engine(name), which yields an empty string
 * until the call arrives, or what went to the SDK through sdkCalls.
 */
package com.garririx.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.os.SystemClock;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/** JOBS 14, 17, 19, 20, 24 and 25, and the rules the engine's calls rest on. */
public class EngineJobsTest extends AppTest {

    @Test
    public void rebootStartsTheRebootServiceWhichRelaunchesTheGame() throws Exception {
        MQHelper.JniReboot();
        idle();
        Intent reboot;
        // Skips services started earlier, such as the crash service, until the reboot service's
        // intent is reached.
        do {
            reboot = shadowOf(activity).getNextStartedService();
        } while (!reboot.getComponent().getClassName().equals(MQRebootService.class.getName()));
        assertEquals("com.sd2.aligames", reboot.getStringExtra("name"));
        // The engine is told to shut down before the relaunch.
        assertEquals("called", engine("NativeDestroy"));

        MQRebootService service = Robolectric.buildService(MQRebootService.class, reboot).create().get();
        long start = SystemClock.uptimeMillis();
        // Delivered by hand, as building the service only runs onCreate.
        service.onStartCommand(reboot, 0, 1);
        assertTrue(waitFor(() -> {
            Intent started = shadowOf(service).getNextStartedActivity();
            return started != null && started.getComponent() != null
                    && started.getComponent().getClassName().equals(MQActivity.class.getName());
        }));
        // The relaunch comes at least 1.5 s of uptime after the start command.
        assertTrue(SystemClock.uptimeMillis() - start >= 1500);
    }

    @Test
    public void lowMemoryReachesTheEngineOnTheGLThreadAndIsAnswered() {
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        // Nothing reaches the engine until the looper runs the posted call.
        assertEquals("", engine("NativeOnLowMemory"));
        idle();
        assertEquals("called", engine("NativeOnLowMemory"));

        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 4L << 30 is 4 GiB available against a 100 MiB threshold from 100L << 20, well clear, so
        // not low.
        memory.availMem = 4L << 30;
        memory.threshold = 100L << 20;
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setMemoryInfo(memory);
        assertFalse(MQHelper.JniIsLowMemory());
        memory.availMem = 150L << 20;
        shadowOf(am).setMemoryInfo(memory);
        // 150 MiB is still above the 100 MiB threshold yet counts as low, so the check keeps a
        // margin above the threshold.
        assertTrue(MQHelper.JniIsLowMemory());
        memory.lowMemory = true;
        memory.availMem = 4L << 30;
        shadowOf(am).setMemoryInfo(memory);
        // The system's lowMemory flag alone makes it low, even with 4 GiB free.
        assertTrue(MQHelper.JniIsLowMemory());
    }

    @Test
    public void nativeCrashWritesTheMemoryDumpAndEndsTheProcess() {
        MQHelper.JniCrash("engine fault");
        Map<String, String> info = new HashMap<String, String>();
        IBase.getInstance().getMQUtils().getCrashMemory(info);
        // The recorded crash time is 0, and the total memory field is filled.
        assertEquals("0", info.get("CrashTime"));
        assertTrue(info.get("MemoryTotal").length() > 0);
        // Robolectric records the kill instead of ending the test process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void anUncaughtExceptionIsAppendedToTheLogFileAndKillsTheProcess() throws Exception {
        String before = MQUtils.readFile(MQUtils.getMQLogFile(activity));
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("lost thread");
        });
        thread.start();
        // join returns after the thread's uncaught-exception handler has run, so the log can be
        // read straight away.
        thread.join();
        String log = MQUtils.readFile(MQUtils.getMQLogFile(activity));
        // The earlier log is kept and the stack trace is appended after it.
        assertTrue(log.startsWith(before));
        assertTrue(log.substring(before.length()).contains("java.lang.IllegalStateException: lost thread"));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void aCallbackHeldInTheBackgroundReachesTheEngineOnceInTheForeground() throws Exception {
        // false makes the result error; sent while the game is in the background, so the call is
        // held.
        IBase.getInstance().getMQUtils().rechargeEnd(false);
        idle();
        assertEquals("", engine("NativeRechargeEnd"));
        MQHelper.JniForeground();
        idle();
        assertEquals("error", new JSONObject(engine("NativeRechargeEnd")).getString("result"));
        // Clears the recorded value so the next foreground can be seen not to resend the callback.
        MQHelper.NativeSetConfigItems("NativeRechargeEnd=");
        MQHelper.JniForeground();
        idle();
        assertEquals("", engine("NativeRechargeEnd"));
    }

    @Test
    public void platformIdShareEndAndInvokeEndReachTheEngine() throws Exception {
        MQUtils utils = IBase.getInstance().getMQUtils();
        utils.setPlatformID("");
        // An empty id is replaced by a default before reaching the engine.
        assertEquals("JiuYouUC", engine("NativeSetPlatformID"));
        utils.setPlatformID("Own");
        assertEquals("Own", engine("NativeSetPlatformID"));
        utils.shareEnd(true);
        idle();
        assertEquals("success", new JSONObject(engine("NativeShareEnd")).getString("result"));
        utils.invokeEnd("Ping", "pong");
        // invokeEnd's answer is delayed 500 ms: nothing at 400 ms, delivered by 500 ms.
        idleFor(400);
        assertEquals("", engine("NativeInvokeEnd"));
        idleFor(100);
        assertEquals("Ping,pong", engine("NativeInvokeEnd"));
    }

    @Test
    public void rechargeParseMapsTheEngineKeysAndKeepsWhatWasReadBeforeAnError() {
        MQRecharge recharge = MQRecharge.parse("{\"PlayerVipLevel\":5,\"MothCard\":1,\"Price\":6.5,\"OrderID\":\"o\"}");
        // PlayerVipLevel maps to vipLevel, and MothCard, spelt as the engine sends it, to
        // monthCard.
        assertEquals(5, recharge.vipLevel);
        assertTrue(recharge.monthCard);
        assertEquals(6.5, recharge.price, 0);
        // Only 1 sets monthCard; 2 leaves it false.
        assertFalse(MQRecharge.parse("{\"MothCard\":2}").monthCard);

        // CurNum is not a number, so reading fails there: fields read before the error are kept,
        // as productName is, time stays null, and a toast names the failing key.
        recharge = MQRecharge.parse("{\"ProductName\":\"Gem\",\"CurNum\":\"many\",\"Time\":\"t\"}");
        assertEquals("Gem", recharge.productName);
        assertNull(recharge.time);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("CurNum"));
    }

    @Test
    public void aRechargeWithin150msOfTheLastIsDropped() {
        idleFor(200);
        // Calls at 200, 300 and 500 ms: b comes 100 ms after a and is dropped, c comes 200 ms
        // after b and is sent, leaving two pay calls.
        MQHelper.JniRecharge("{\"OrderID\":\"a\",\"Price\":1}");
        idleFor(100);
        MQHelper.JniRecharge("{\"OrderID\":\"b\",\"Price\":1}");
        idleFor(200);
        MQHelper.JniRecharge("{\"OrderID\":\"c\",\"Price\":1}");
        idle();
        assertEquals(2, sdkCalls("pay").size());
        assertTrue(sdkCalls("pay").get(1).contains("cpOrderId=c"));
    }

    @Test
    public void loginBeforeTheSdkIsInitialisedRetriesAndGivesUpAfterFive() {
        MQUtils utils = IBase.getInstance().getMQUtils();
        utils.setSdkInited(false);
        MQHelper.JniLogin();
        // The five retries run out within 6 s, so becoming ready afterwards brings no login.
        idleFor(6000);
        utils.setSdkInited(true);
        idleFor(5000);
        assertEquals(0, sdkCalls("login").size());

        utils.setSdkInited(false);
        MQHelper.JniLogin();
        // Here a retry is still pending at 2.5 s and succeeds within the next second, logging in
        // once.
        idleFor(2500);
        utils.setSdkInited(true);
        idleFor(1000);
        assertEquals(1, sdkCalls("login").size());
    }
}
