/*
 * Robolectric tests of what a start leaves behind: the GUID, the crash handler and crash service,
 * the values the engine gets, the channel init, the screen orientation, config lookups and the
 * .mqcfg flags. relaunch swaps the shared controller and activity for a freshly set-up MQActivity,
 * so a test can change a file or setting and then watch the next start.
 */
package com.garririx.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Environment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

/** JOBS 1, 2, 21 and 22: the app and the game screen starting, the config and the .mqcfg flags. */
public class StartJobsTest extends AppTest {

    private void relaunch() {
        close();
        controller = Robolectric.buildActivity(MQActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void appStartKeepsOneGuidAndStartsCrashReporting() {
        Application app = RuntimeEnvironment.getApplication();
        // Read before app.onCreate, so the equal later reads show that a restart keeps this GUID.
        String guid = MQUtils.getGuid(app);
        app.onCreate();
        // 36 is a UUID's hyphenated text form: 32 hex digits and 4 dashes.
        assertEquals(36, guid.length());
        assertEquals(guid, MQUtils.getGuid(app));
        assertEquals(guid, MQUtils.readFile(new File(Environment.getExternalStorageDirectory(), ".mquid2").getPath()));
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof MQCrash);
        assertEquals(MQCrashService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(8, new File(app.getFilesDir(), "dexLib/dexClass").length());
    }

    @Test
    public void aStartInTheBackgroundThatMayNotStartTheServiceStillInstallsTheCrashHandler() {
        // Cleared first, so the assertion can only pass if init itself installs MQCrash.
        Thread.setDefaultUncaughtExceptionHandler(null);
        // Throws as Android 8 and later do for startService from the background; if init let it
        // escape, the test would fail.
        MQCrash.getInstance().init(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public ComponentName startService(Intent service) {
                throw new IllegalStateException("Not allowed to start service " + service + ": app is in background");
            }
        });
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof MQCrash);
    }

    @Test
    public void gameScreenStartHandsTheDeviceToTheEngineAndInitsTheChannel() {
        assertEquals("com.sd2.aligames", engine("PackageName"));
        assertEquals("2.0.2.9", engine("ClientVersion"));
        assertEquals("JiuYouUC", engine("PartnerID"));
        assertEquals("UC", engine("Channel"));
        boolean inited = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(MQUtils.TAG)) {
            // One matching log line is enough; |= keeps the flag true once found.
            inited |= item.msg.equals("listener: opt=1, data=null");
        }
        assertTrue(inited);
        // The manifest's Screen is P, which gives sensor portrait; the config test shows L giving
        // sensor landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void aChannelTheEngineKnowsIsKept() {
        close();
        // Set before the start, Own replaces the default UC.
        MQHelper.NativeSetConfigItems("Channel=Own");
        relaunch();
        assertEquals("Own", engine("Channel"));
    }

    @Test
    public void configPrefersTheDownloadedFileThenTheManifestThenTheDefault() throws Exception {
        File cfg = new File(MQUtils.getWritablePath(activity), "Download/android.cfg");
        assertEquals("P", MQUtils.getConfig(activity, "Screen"));
        assertEquals("def", MQUtils.getConfig(activity, "Nothing", "def"));
        // With the manifest meta-data gone, even a known key like Screen falls back to the
        // default.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = null;
        assertEquals("a manifest without meta-data", "def", MQUtils.getConfig(activity, "Screen", "def"));
        // The file is written after the meta-data was cleared, so L here comes from the downloaded
        // file alone.
        write(cfg, "{\"Screen\":\"L\"}");
        try {
            assertEquals("L", MQUtils.getConfig(activity, "Screen"));
            relaunch();
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        } finally {
            cfg.delete();
        }
    }

    @Test
    public void mqcfgFlagsAndTheHotUpdateLibraryAreTakenAtStart() throws Exception {
        assertFalse(MQHelper.DEBUG || MQHelper.STATUSINFO || MQHelper.SHOWERROR || MQHelper.TESTSERVER);
        File update = new File(activity.getFilesDir(), "Download/2.0.2.9.so");
        File loaded = new File(activity.getApplicationInfo().dataDir, "2.0.2.9.so");
        update.getParentFile().mkdirs();
        Files.copy(new File(System.getProperty("java.library.path"), "libcocos2dlua.so").toPath(), update.toPath());
        mqcfg("{\"Debug\":\"1\",\"StatusInfo\":\"1\",\"ShowError\":\"1\",\"TestServer\":\"1\"}");
        relaunch();
        assertTrue(MQHelper.DEBUG && MQHelper.STATUSINFO && MQHelper.SHOWERROR && MQHelper.TESTSERVER);
        assertTrue(loaded.exists());

        // With the update and .mqcfg gone, the next start removes the earlier copy and resets the
        // flags.
        update.delete();
        new File(Environment.getExternalStorageDirectory(), ".mqcfg").delete();
        relaunch();
        assertFalse(loaded.exists());
        assertFalse(MQHelper.TESTSERVER);
    }
}
